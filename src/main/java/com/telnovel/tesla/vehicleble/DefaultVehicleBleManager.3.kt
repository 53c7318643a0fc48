package com.telnovel.tesla.vehicleble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

class DefaultVehicleBleManager internal constructor(
    private val transport: TeslaBleTransport,
    private val keyStore: VehicleBleKeyStore,
    private val protocol: TeslaVehicleProtocol,
    private val scope: CoroutineScope,
    private val pairingTimeoutMilliseconds: Long,
    private val diagnostic: (String) -> Unit,
) : VehicleBleManager, AutoCloseable {

    private val mutableState = MutableStateFlow<VehiclePairingState>(VehiclePairingState.Idle)
    private val operationMutex = Mutex()

    @Volatile
    private var authorizationVin: String? = null

    private var pairingAttemptSequence: Int = 0

    private var pairingTimeoutJob: Job? = null

    @Volatile
    private var pairingVerificationJob: Job? = null

    @Volatile
    private var pendingPairing: PendingPairing? = null

    @Volatile
    private var selectedVin: String? = null

    // One pairing attempt that is waiting for the vehicle to answer.
    private class PendingPairing(
        val vin: String,
        val id: Int,
        val isCurrent: () -> Boolean,
    ) {
        @Volatile
        var requestSent: Boolean = false
    }

    private suspend fun startPairingLocked(canonicalVin: String, isCurrent: () -> Boolean) {
        requireCurrentAuthorization(isCurrent)
        try {
            requireProtocol()
            val currentPending = pendingPairing
            // A repeat request for the VIN already pending on a current attempt is ignored, so the
            // running attempt and its timeout stay untouched.
            if (currentPending != null && currentPending.vin == canonicalVin && currentPending.isCurrent()) {
                diagnostic("pairing_duplicate_ignored attempt=${pendingPairing?.id}")
                return
            }
            clearPendingPairing()
            // Sessions of a previously selected, different VIN are invalidated before switching.
            selectedVin?.takeIf { it != canonicalVin }?.let { protocol.invalidateSessions(it) }
            selectedVin = canonicalVin
            authorizationVin = canonicalVin
            protocol.invalidateSessions(canonicalVin)
            mutableState.value = VehiclePairingState.Connecting
            val attemptId = pairingAttemptSequence + 1
            pairingAttemptSequence = attemptId
            diagnostic("pairing_start attempt=${attemptId}")
            val key = keyStore.ensureKeyForVin(canonicalVin)
            val publicKey = keyStore.publicKeySec1(canonicalVin)
                ?: throw TeslaBleException("vehicle_public_key_missing", false)
            val request = protocol.buildAddPublicKeyToWhitelist(canonicalVin, publicKey)
            diagnostic(
                "pairing_request_built attempt=${attemptId} bytes=${request.size} " +
                    "publicKeyBytes=${publicKey.size} envelope=legacy_present_key " +
                    "role=driver formFactor=android",
            )
            // The PAIRING status is what confirmPairing requires before it will verify.
            keyStore.updatePairingStatus(canonicalVin, StoredPairingStatus.PAIRING)
            val pending = PendingPairing(canonicalVin, attemptId, isCurrent)
            pendingPairing = pending
            transport.connect(canonicalVin, key.remoteAddress, false)
            requireReadyTransport(canonicalVin)
            requireCurrentAuthorization(isCurrent)
            diagnostic("pairing_transport_ready attempt=$attemptId")
            mutableState.value = VehiclePairingState.WaitingForCardKey
            // Marked before the write, so a reply or failure arriving while the write is in flight
            // already sees the request as sent.
            pending.requestSent = true
            diagnostic("pairing_request_write_start attempt=$attemptId")
            transport.write(request)
            diagnostic("pairing_request_att_acked attempt=$attemptId awaiting=vehicle_response")
            // Fail the attempt if the vehicle has not answered within the pairing timeout.
            pairingTimeoutJob = scope.launch {
                delay(pairingTimeoutMilliseconds)
                operationMutex.withLock {
                    // Identity check so a timeout left over from an older attempt can never fail a
                    // newer one; it runs under operationMutex so it cannot race confirmPairing.
                    if (pendingPairing === pending && pending.isCurrent()) {
                        failPairing(
                            pending,
                            "pairing_vehicle_response_timeout",
                            retryable = true,
                        )
                    }
                }
            }
        } catch (error: Throwable) {
            // On any failure the pending attempt is dropped, but the stored key is reset only
            // while the caller is still current, so a superseded caller cannot undo a newer
            // attempt.
            clearPendingPairing()
            if (isCurrent()) {
                resetPendingKey(canonicalVin)
            }
            acceptOperationFailure(error)
            // The failure is recorded first and then rethrown to the caller.
            throw error
        }
    }

    override suspend fun confirmPairing(vin: String, isCurrent: () -> Boolean) =
        operationMutex.withLock {
            requireCurrentAuthorization(isCurrent)
            diagnostic("pairing_manual_verification_start")
            try {
                val canonicalVin = requireCanonicalVin(vin)
                val stored = keyStore.keyForVin(canonicalVin)
                // Confirmation is only valid after startPairingLocked stored the PAIRING status
                // for this VIN.
                if (stored?.pairingStatus != StoredPairingStatus.PAIRING) {
                    throw TeslaBleException("pairing_request_missing", false)
                }
                requireReadyTransport(canonicalVin)
                clearPendingPairing()
                selectedVin = canonicalVin
                // Cleared in the finally block, so it never outlives this verification, even on
                // failure or cancellation.
                pairingVerificationJob = coroutineContext[Job]
                try {
                    verifyPairingSynchronizationLocked(canonicalVin, isCurrent = isCurrent)
                } finally {
                    pairingVerificationJob = null
                }
            } catch (error: Throwable) {
                acceptOperationFailure(error)
                throw error
            }
        }

}
