package com.telnovel.tesla.vehicleble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultVehicleBleManager internal constructor(
    private val transport: TeslaBleTransport,
    private val keyStore: VehicleBleKeyStore,
    private val protocol: TeslaVehicleProtocol,
    private val scope: CoroutineScope,
    private val diagnostic: (String) -> Unit,
    private val pairingSessionDelayMilliseconds: () -> Long,
) : VehicleBleManager, AutoCloseable {
    private class PendingPairing(
        val vin: String,
        val id: Int,
        val isCurrent: () -> Boolean,
    ) {
        @Volatile
        var requestSent: Boolean = false
    }

    private var pairingTimeoutJob: Job? = null

    @Volatile
    private var pairingVerificationJob: Job? = null

    @Volatile
    private var pendingPairing: PendingPairing? = null

    @Volatile
    private var selectedVin: String? = null

    private val mutableState = MutableStateFlow<VehiclePairingState>(VehiclePairingState.Idle)

    private val operationMutex = Mutex()

    private fun acceptUnsolicitedFrame(payload: ByteArray) {
        if (!protocol.isAvailable) return
        // Frames are dropped until the pairing request for the current attempt has gone out, so
        // earlier traffic cannot be read as a reply.
        val pairing = pendingPairing?.takeIf(PendingPairing::requestSent) ?: return
        // A frame that cannot be decoded is logged and dropped, and the pairing state is left as
        // it was.
        val response = runCatching { protocol.decodePairingResponse(payload) }.getOrElse {
            diagnostic("pairing_response_decode_failed attempt=${pairing.id} error=${it::class.java.simpleName}")
            return
        }
        if (response == TeslaPairingResponse.Ignore) {
            diagnostic("pairing_vehicle_response attempt=${pairing.id} bytes=${payload.size} result=ignored")
            return
        }
        // Decoding runs on the caller's thread, but every state change happens under
        // operationMutex. The pending attempt may be replaced or cleared before the lock is taken,
        // so the checks below are repeated inside it.
        scope.launch {
            operationMutex.withLock {
                // Only act if this attempt is still the live one on a ready link to the same vehicle.
                if (pendingPairing === pairing &&
                    pairing.isCurrent() &&
                    selectedVin == pairing.vin &&
                    transport.state.value.phase == TeslaBleLinkPhase.READY &&
                    transport.state.value.vin == pairing.vin
                ) {
                    diagnostic(
                        "pairing_vehicle_response attempt=${pairing.id} bytes=${payload.size} result=${when (response) {
                            TeslaPairingResponse.Ignore -> "ignored"
                            TeslaPairingResponse.Success -> "approved"
                            is TeslaPairingResponse.Waiting -> "waiting reason=${response.messageCode} resend=${response.requiresNewRequest}"
                            is TeslaPairingResponse.Rejected -> "rejected reason=${response.reasonCode} retryable=${response.retryable}"
                        }}",
                    )
                    // Errors from handling go to acceptOperationFailure instead of escaping into
                    // the launched coroutine.
                    runCatching {
                        when (response) {
                            // Ignore was already filtered out above. This branch only keeps the
                            // when exhaustive.
                            TeslaPairingResponse.Ignore -> Unit
                            is TeslaPairingResponse.Waiting -> {
                                // A reply that asks for a new request ends this attempt as a
                                // retryable failure instead of continuing to wait.
                                if (response.requiresNewRequest) {
                                    failPairing(pairing, response.messageCode, retryable = true)
                                } else {
                                    mutableState.value = VehiclePairingState.WaitingForCardKey
                                }
                            }

                            TeslaPairingResponse.Success -> {
                                // Clearing first makes later frames return early, and it cancels
                                // the timeout before the possibly long verification starts.
                                clearPendingPairing()
                                // Publishes this coroutine's job for the duration of verification.
                                // The finally block clears it even when verification throws.
                                currentCoroutineContext()[Job].also { job ->
                                    pairingVerificationJob = job
                                }
                                try {
                                    verifyPairingSynchronizationLocked(
                                        vin = pairing.vin,
                                        firstRetryDelayMilliseconds = pairingSessionDelayMilliseconds(),
                                        isCurrent = pairing.isCurrent,
                                    )
                                } finally {
                                    pairingVerificationJob = null
                                }
                            }

                            is TeslaPairingResponse.Rejected -> failPairing(
                                pairing = pairing,
                                reasonCode = response.reasonCode,
                                retryable = response.retryable,
                            )
                        }
                    }.onFailure { error ->
                        acceptOperationFailure(error)
                    }
                }
            }
        }
    }

    private fun clearPendingPairing() {
        pendingPairing = null
        pairingTimeoutJob?.cancel()
        pairingTimeoutJob = null
    }

    private fun failPairing(
        pairing: PendingPairing,
        reasonCode: String,
        retryable: Boolean,
    ) {
        diagnostic("pairing_failed attempt=${pairing.id} reason=$reasonCode retryable=$retryable")
        clearPendingPairing()
        // Only a key still marked PAIRING for this VIN is set back to UNPAIRED. Keys in any other
        // status are left as they are.
        resetPendingKey(pairing.vin)
        mutableState.value = VehiclePairingState.Failed(
            reasonCode = reasonCode,
            retryable = retryable,
        )
    }

    private fun resetPendingKey(vin: String) {
        val key = keyStore.keyForVin(vin)
        if (key != null && key.vin == vin && key.pairingStatus == StoredPairingStatus.PAIRING) {
            keyStore.updatePairingStatus(vin, StoredPairingStatus.UNPAIRED)
        }
    }

    private fun requireReadyTransport(vin: String) {
        val readyState = transport.state.value
        if (readyState.phase != TeslaBleLinkPhase.READY) {
            throw TeslaBleException("pairing_transport_not_ready", retryable = true)
        }
        if (readyState.vin != vin) {
            throw TeslaBleException("ble_vehicle_mismatch", retryable = true)
        }
    }

    /**
     * Unlike transport errors, this is reported as non-retryable.
     */
    private fun requireProtocol() {
        if (!protocol.isAvailable) {
            throw TeslaBleException("tesla_vehicle_protocol_unavailable", retryable = false)
        }
    }
}
