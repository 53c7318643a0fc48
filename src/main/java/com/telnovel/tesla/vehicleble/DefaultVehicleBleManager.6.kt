package com.telnovel.tesla.vehicleble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultVehicleBleManager(
    private val transport: TeslaBleTransport,
    private val keyStore: VehicleBleKeyStore,
    private val protocol: TeslaVehicleProtocol,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val diagnostic: (String) -> Unit = {},
) : VehicleBleManager, AutoCloseable {
    private val mutableState = MutableStateFlow<VehiclePairingState>(VehiclePairingState.Idle)
    private val operationMutex = Mutex()

    @Volatile private var selectedVin: String? = null
    @Volatile private var authorizationVin: String? = null
    @Volatile private var automaticConnectionJob: Job? = null
    @Volatile private var pairingVerificationJob: Job? = null
    @Volatile private var infotainmentBootstrapJob: Job? = null
    private var sessionRecoveryJob: Job? = null
    private var strategyRefreshJob: Job? = null
    @Volatile private var activeDriveRequest: Job? = null

    override suspend fun cancel() {
        diagnostic("pairing_cancel")
        val vin = selectedVin
        // The selection is cleared and jobs cancelled before taking the lock, so a running
        // operation that holds the mutex is cancelled rather than waited on.
        selectedVin = null
        authorizationVin = null
        automaticConnectionJob?.cancel()
        pairingVerificationJob?.cancel()
        infotainmentBootstrapJob?.cancel()
        sessionRecoveryJob?.cancel()
        strategyRefreshJob?.cancel()
        activeDriveRequest?.cancel()
        transport.disconnect()
        operationMutex.withLock {
            // A vehicle selected meanwhile keeps its pending key and pairing state.
            vin?.takeUnless { it == selectedVin }?.let { resetPendingKey(it) }
            // A vehicle selected while waiting for the lock now owns the pairing state, so leave
            // it untouched.
            if (selectedVin != null) return@withLock
            try {
                clearPendingPairing()
                vin?.let(protocol::invalidateSessions)
                mutableState.value = VehiclePairingState.Idle
            } catch (throwable: Throwable) {
                // Record the failure, then rethrow so the caller still sees it.
                acceptOperationFailure(throwable)
                throw throwable
            }
        }
    }

    override suspend fun removeLocalKey(vin: String, isCurrent: () -> Boolean) {
        val canonical = vin.requireCanonicalVin()
        requireCurrentAuthorization(isCurrent)
        // cancel() takes operationMutex itself and Mutex is not reentrant, so it must run before
        // the withLock below.
        if (selectedVin == canonical) cancel()
        operationMutex.withLock {
            // Checked again under the lock, because authorization may lapse while waiting for the
            // mutex.
            requireCurrentAuthorization(isCurrent)
            try {
                clearPendingPairing()
                protocol.invalidateSessions(canonical)
                keyStore.remove(canonical)
                mutableState.value = VehiclePairingState.Idle
            } catch (throwable: Throwable) {
                acceptOperationFailure(throwable)
                throw throwable
            }
        }
    }

    override fun close() {
        // The transport is closed only if it implements AutoCloseable.
        scope.cancel()
        (transport as? AutoCloseable)?.close()
    }
}
