package com.telnovel.tesla.vehicleble

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultVehicleBleManager(
    private val transport: TeslaBleTransport,
    private val protocol: TeslaVehicleProtocol,
    private val scope: CoroutineScope,
    private val diagnostic: (String) -> Unit = {},
) : VehicleBleManager, AutoCloseable {
    private val operationMutex = Mutex()

    @Volatile private var infotainmentBootstrapJob: Job? = null
    @Volatile private var keyAuthorizationJob: Job? = null

    @Volatile private var currentProximity = VehicleProximity.UNKNOWN

    @Volatile private var currentKeyAuthorizationState = KeyAuthorizationState.UNKNOWN

    @Volatile private var pendingPairing: PendingPairing? = null

    private fun startInfotainmentSessionLocked(vinValue: String, id: Int) {
        // Only the latest bootstrap is kept. A cancelled job still waiting for the mutex never
        // touches the transport.
        infotainmentBootstrapJob?.cancel()
        infotainmentBootstrapJob = scope.launch {
            // Holding operationMutex keeps the handshake from interleaving with other operations
            // that take the same mutex.
            operationMutex.withLock {
                runCatching {
                    requireCurrentTransport(vinValue, id)
                    protocol.ensureSession(vinValue, DRIVE_STATE_COMMAND, transport)
                    // Re-checked after the suspending handshake, because the transport or id may
                    // have changed meanwhile and a stale session must not be reported ready.
                    requireCurrentTransport(vinValue, id)
                    diagnostic("authorization_infotainment_ready")
                }.onFailure { error ->
                    // Propagate real cancellation; timeouts are reported as failures.
                    if (error is CancellationException && error !is TimeoutCancellationException) throw error
                    // Falls back to the exception's class name when there is no reason code.
                    val reason = (error as? TeslaBleException)?.reasonCode ?: error::class.java.simpleName
                    diagnostic("authorization_infotainment_failed reason=$reason")
                }
            }
        }
    }

    private class PendingPairing(
        val vin: String,
        val id: Int,
        val isCurrent: () -> Boolean,
    ) {
        /**
         * Volatile so a write from one thread is seen by others without locking.
         */
        @Volatile var requestSent: Boolean = false
    }

    private companion object {
        val WAKE_COMMAND = TeslaVehicleCommand("vehicle_security", "wake")
        val DRIVE_STATE_COMMAND = TeslaVehicleCommand("infotainment", "get_drive_state")
        val RECOVERABLE_SESSION_FAULTS = setOf(
            "tesla_protocol_fault_6",
            "tesla_protocol_fault_15",
            "tesla_protocol_fault_17",
            "tesla_protocol_fault_26",
        )
    }
}
