package com.telnovel.tesla.vehicleble

import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

internal class DefaultVehicleBleManager(
    private val transport: TeslaBleTransport,
    private val keyStore: VehicleBleKeyStore,
    private val protocol: TeslaVehicleProtocol,
    private val scope: CoroutineScope,
    private val diagnostic: (String) -> Unit
) : VehicleBleManager, AutoCloseable {
    private val mutableState = MutableStateFlow<VehiclePairingState>(VehiclePairingState.Idle)
    private var pairingVerificationVin: String? = null
    @Volatile private var authenticatedConnectionAttemptId: Int? = null

    /**
     * Tries the vehicle-security session handshake up to three times; on success stores the
     * pairing and connects, otherwise resets the pending key and reports a retryable failure.
     */
    private suspend fun verifyPairingSynchronizationLocked(
        vin: String,
        firstRetryDelayMilliseconds: Long = 750L,
        isCurrent: () -> Boolean
    ) {
        // Re-entry guard: a second call for the same VIN while verification runs returns at once;
        // the finally block clears the marker on every exit.
        if (pairingVerificationVin == vin) return
        pairingVerificationVin = vin
        mutableState.value = VehiclePairingState.Confirming
        var lastError: Throwable? = null
        var verified = false
        var connectionAttemptId = 0
        try {
            for (attempt in 0 until 3) {
                requireCurrentAuthorization(isCurrent)
                diagnostic("pairing_session_verification attempt=${attempt + 1} domain=vcsec")
                connectionAttemptId = transport.state.value.connectionAttemptId
                protocol.invalidateSession(vin, WAKE_COMMAND)
                val result = runCatching {
                    // Checking the transport before and after the handshake fails the attempt if
                    // the link reconnected meanwhile.
                    requireCurrentTransport(vin, connectionAttemptId)
                    protocol.ensureSession(vin, WAKE_COMMAND, transport)
                    requireCurrentTransport(vin, connectionAttemptId)
                }
                result.onSuccess {
                    verified = true
                }.onFailure { throwable ->
                    lastError = throwable
                    val reason = (throwable as? TeslaBleException)?.reasonCode
                        ?: throwable.javaClass.simpleName
                    diagnostic("pairing_session_verification_failed reason=$reason")
                    // TimeoutCancellationException is a CancellationException, so timeouts are let
                    // through as a failed attempt and retried; other cancellation stops
                    // verification.
                    if (throwable is CancellationException &&
                        throwable !is TimeoutCancellationException
                    ) {
                        throw throwable
                    }
                }
                if (verified) break
                if (attempt + 1 < 3) {
                    // At most two waits: with defaults, 750 ms then 750 ms. A negative first delay
                    // is clamped to 0.
                    delay(if (attempt == 0) firstRetryDelayMilliseconds.coerceAtLeast(0L) else 750L)
                }
            }

            if (verified) {
                // Authorization is re-checked so a stale caller never persists PAIRED.
                requireCurrentAuthorization(isCurrent)
                diagnostic("pairing_session_verified")
                keyStore.updatePairingStatus(
                    vin = vin,
                    status = StoredPairingStatus.PAIRED,
                    deviceAddress = transport.state.value.remoteAddress
                )
                // Recorded before normal reconnect is enabled and Connected is published.
                authenticatedConnectionAttemptId = connectionAttemptId
                enableNormalReconnect(vin, connectionAttemptId)
                mutableState.value = VehiclePairingState.Connected(vin)
                startInfotainmentSessionLocked(vin, connectionAttemptId)
                pairingVerificationVin = null
                return
            }

            // All attempts failed: reset the pending key and report a retryable failure.
            requireCurrentAuthorization(isCurrent)
            resetPendingKey(vin)
            val reasonCode = (lastError as? TeslaBleException)?.reasonCode ?: "verification_failed"
            mutableState.value = VehiclePairingState.Failed(
                message = "pairing_security_sync_pending_$reasonCode",
                canRetry = true
            )
        } finally {
            pairingVerificationVin = null
        }
    }

    @Suppress("ReturnCount")
    private suspend fun sendCommandOnce(
        vin: String,
        command: TeslaVehicleCommand
    ): TeslaVehicleCommandResponse {
        protocol.ensureSession(vin, command, transport)
        val payload = protocol.buildAuthenticatedCommand(vin, command)

        // Drive state requests take their own request path.
        if (command == DRIVE_STATE_COMMAND) {
            return sendDriveRequest(vin, payload)
        }

        // Start listening before writing.
        return coroutineScope {
            // UNDISPATCHED runs sendCommandResponse to its first suspension immediately, so a
            // reply arriving right after the write is not missed.
            val response = async(start = CoroutineStart.UNDISPATCHED) {
                sendCommandResponse(command)
            }
            try {
                transport.write(payload)
                response.await()
            } catch (throwable: Throwable) {
                response.cancel()
                protocol.clearPendingRequests(vin, command)
                // Drop any partially received response.
                transport.clearReceiveBuffer()

                // For commands reaching this point, any failure, cancellation included,
                // invalidates the session.
                if (command != DRIVE_STATE_COMMAND ||
                    (throwable !is TimeoutCancellationException && throwable !is CancellationException)
                ) {
                    protocol.invalidateSession(vin, command)
                }
                throw throwable
            }
        }
    }

    companion object {
        private val WAKE_COMMAND = TeslaVehicleCommand(
            domain = "vehicle_security",
            type = "wake"
        )
        private val DRIVE_STATE_COMMAND = TeslaVehicleCommand(
            domain = "infotainment",
            type = "get_drive_state"
        )
    }
}
