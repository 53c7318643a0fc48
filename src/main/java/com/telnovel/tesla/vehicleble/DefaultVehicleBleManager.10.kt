package com.telnovel.tesla.vehicleble

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

class DefaultVehicleBleManager(
    context: Context,
) : VehicleBleManager, AutoCloseable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutableState = MutableStateFlow<VehiclePairingState>(VehiclePairingState.Idle)
    private val transport: TeslaBleTransport
    private val protocol: TeslaVehicleProtocol
    private val keyStore = VehicleBleKeyStore(context)
    private val diagnostic: (String) -> Unit = defaultVehicleBleDiagnostic(context.applicationContext)
    @Volatile private var authorizationVin: String? = null
    @Volatile private var authenticatedConnectionAttemptId: Int? = null
    @Volatile private var selectedVin: String? = null
    @Volatile private var strategy: TeslaBleRecoveryStrategy
    private var sessionRecoveryJob: Job? = null

    private suspend fun sendDriveRequest(
        vin: String,
        request: ByteArray,
    ): TeslaVehicleCommandResponse = coroutineScope {
        // Started UNDISPATCHED so the response wait is already registered before the write job
        // runs, and a fast reply is not missed.
        val responseJob = async(start = CoroutineStart.UNDISPATCHED) { awaitDriveResponse(request) }
        val writeJob = async { writeDriveRequest(request) }
        try {
            // Either the response arrives first, or the write completes and the response is awaited.
            select<TeslaVehicleCommandResponse> {
                responseJob.onAwait { it }
                writeJob.onAwait {
                    responseJob.await()
                }
            }
        } catch (failure: Throwable) {
            // On any failure, pending drive-state requests and buffered bytes are dropped so a
            // late reply cannot match a later request.
            protocol.clearPendingRequests(vin, DRIVE_STATE_COMMAND)
            transport.clearReceiveBuffer()
            // Cancellation keeps the session; only real failures force a new one.
            if (failure !is CancellationException) {
                protocol.invalidateSession(vin, DRIVE_STATE_COMMAND)
            }
            throw failure
        } finally {
            // Cancels whichever job lost the select so neither outlives this call.
            responseJob.cancel()
            writeJob.cancel()
        }
    }

    private fun acceptOperationFailure(
        failure: Throwable,
    ) {
        val diagnostic = diagnostic
        val bleFailure = failure as? TeslaBleException
        diagnostic("ble_operation_failed reason=${bleFailure?.reasonCode ?: failure.javaClass.simpleName}")
        // TimeoutCancellationException is a CancellationException, so only plain cancellation
        // propagates; a timeout becomes a retryable Failed state.
        if (failure is CancellationException && failure !is TimeoutCancellationException) {
            throw failure
        }
        mutableState.value = VehiclePairingState.Failed(
            reason = bleFailure?.reasonCode
                ?: when (failure) {
                    is TimeoutCancellationException -> "ble_response_timeout"
                    else -> "ble_operation_failed"
                },
            retryable = bleFailure?.retryable ?: (failure is TimeoutCancellationException),
        )
    }

    private fun scheduleSessionRecovery(
        vin: String,
        failure: Throwable,
    ) {
        if (failure is CancellationException && failure !is TimeoutCancellationException) return
        // An authorization for this VIN drives its own connection, so no recovery runs alongside
        // it.
        if (authorizationVin == vin) return
        val bleFailure = failure as? TeslaBleException
        if (bleFailure != null && !bleFailure.retryable) return
        // Only one recovery loop at a time.
        if (sessionRecoveryJob?.isActive == true) return
        sessionRecoveryJob = scope.launch {
            // Keep reconnecting while this paired vehicle stays selected and no authorization is running.
            while (selectedVin == vin && authorizationVin != vin && storedKey(vin)?.pairingStatus == StoredPairingStatus.PAIRED) {
                // The delay is at least 100 ms, even if the strategy gives zero or a negative
                // value.
                delay(strategy.recoveryReconnectDelayMilliseconds.coerceAtLeast(100))
                if (authorizationVin == vin) return@launch
                // Stops once this VIN is Connected on the link attempt that was authenticated.
                val connectedCurrentSession = mutableState.value == VehiclePairingState.Connected(vin) &&
                    transport.state.value.phase == TeslaBleLinkPhase.READY &&
                    authenticatedConnectionAttemptId == transport.state.value.connectionAttemptId
                if (connectedCurrentSession) return@launch
                val result = runCatching {
                    recoverConnection(
                        vin = vin,
                        level = VehicleBleRecoveryLevel.RECONNECT,
                    )
                }
                // A successful reconnect ends the loop.
                val failure = result.exceptionOrNull() ?: return@launch
                acceptOperationFailure(failure)
                if (failure is TeslaBleException && !failure.retryable) return@launch
            }
        }
    }

    private suspend fun establishConnectedSessionLocked(
        vin: String,
        waitForInfotainment: Boolean = true,
        isCurrent: () -> Boolean = { true },
    ) {
        requireCurrentAuthorization(isCurrent)
        val attemptId = transport.state.value.connectionAttemptId
        // Sessions from an earlier connection attempt are not valid on the new link.
        if (authenticatedConnectionAttemptId != attemptId) {
            protocol.invalidateSessions(vin)
        }
        protocol.ensureSession(
            vin = vin,
            command = WAKE_COMMAND,
            transport = transport,
        )
        if (waitForInfotainment) {
            protocol.ensureSession(
                vin = vin,
                command = DRIVE_STATE_COMMAND,
                transport = transport,
            )
        }
        // The ensureSession calls suspend, so the link and authorization are checked again before
        // this attempt is recorded as authenticated.
        requireCurrentTransport(vin, attemptId)
        requireCurrentAuthorization(isCurrent)
        authenticatedConnectionAttemptId = attemptId
        keyStore.updatePairingStatus(
            vin = vin,
            status = StoredPairingStatus.PAIRED,
            remoteAddress = transport.state.value.remoteAddress,
        )
        enableNormalReconnect(vin, attemptId)
        mutableState.value = VehiclePairingState.Connected(vin)
        // Without the wait, the infotainment session is started only after Connected is published.
        if (!waitForInfotainment) {
            startInfotainmentSessionLocked(vin, attemptId)
        }
    }

    private fun requireCurrentTransport(
        vin: String,
        connectionAttemptId: Int,
    ) {
        if (
            selectedVin != vin ||
            transport.state.value.phase != TeslaBleLinkPhase.READY ||
            transport.state.value.vin != vin ||
            transport.state.value.connectionAttemptId != connectionAttemptId
        ) {
            throw TeslaBleException("ble_write_channel_not_ready", retryable = true)
        }
    }

    private fun requireCurrentAuthorization(
        isCurrent: () -> Boolean,
    ) {
        // Thrown as a plain CancellationException so failure handling rethrows it instead of
        // reporting Failed or scheduling recovery.
        if (!isCurrent()) throw CancellationException("stale vehicle authorization")
    }

    private fun enableNormalReconnect(
        vin: String,
        connectionAttemptId: Int,
    ) {
        // Only the authorization for this VIN hands over to automatic reconnect and clears the
        // marker.
        if (authorizationVin != vin) return
        transport.enableAutomaticReconnect(vin, connectionAttemptId)
        authorizationVin = null
    }

    private companion object {
        val WAKE_COMMAND = TeslaVehicleCommand("vehicle_security", "wake")
        val DRIVE_STATE_COMMAND = TeslaVehicleCommand("infotainment", "get_drive_state")
    }
}
