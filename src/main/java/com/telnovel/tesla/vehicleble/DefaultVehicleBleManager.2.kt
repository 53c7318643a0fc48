package com.telnovel.tesla.vehicleble

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows one part of DefaultVehicleBleManager: the authorization and pairing entry points,
// and the locked step that connects to a vehicle. Members it relies on from the rest of the class:
// override val state: StateFlow<VehiclePairingState>
// private fun refreshStrategy(vin: String)
// private suspend fun startPairingLocked(canonicalVin: String, isCurrent: () -> Boolean)
// private fun clearPendingPairing()
// private fun acceptOperationFailure(error: Throwable)
// private fun scheduleSessionRecovery(vin: String, error: Throwable)
// private suspend fun establishConnectedSessionLocked(vin: String, waitForInfotainment: Boolean, isCurrent: () -> Boolean)
// private fun requireCurrentAuthorization(isCurrent: () -> Boolean)
class DefaultVehicleBleManager(
    private val transport: TeslaBleTransport,
    private val keyStore: VehicleBleKeyStore,
    private val protocol: TeslaVehicleProtocol,
    /** Receives diagnostic text lines; no-op by default. */
    private val diagnostic: (String) -> Unit = { _ -> },
) : VehicleBleManager, AutoCloseable {
    @Volatile private var automaticConnectionJob: Job? = null
    @Volatile private var selectedVin: String? = null
    @Volatile private var authorizationVin: String? = null
    private var sessionRecoveryJob: Job? = null
    @Volatile private var strategy = TeslaBleRecoveryStrategy()

    private val mutableState = MutableStateFlow<VehiclePairingState>(VehiclePairingState.Idle)
    private val operationMutex = Mutex()

    @Volatile private var authenticatedConnectionAttemptId: Int? = null

    override suspend fun startAuthorizationConnection(vin: String, isCurrent: () -> Boolean) {
        requireCurrentAuthorization(isCurrent)
        // Cancel background work before queueing on the mutex, so this call does not wait behind
        // it.
        automaticConnectionJob?.cancel()
        sessionRecoveryJob?.cancel()
        startConnection(vin, waitForInfotainment = false, isCurrent = isCurrent)
    }

    private suspend fun startConnection(
        vin: String,
        waitForInfotainment: Boolean,
        isCurrent: () -> Boolean = { true },
    ) {
        operationMutex.withLock {
            requireCurrentAuthorization(isCurrent)
            val canonicalVin = requireCanonicalVin(vin)
            // An automatic connection steps aside while an authorization connection is recorded
            // for this VIN, so it never replaces that link.
            if (
                waitForInfotainment &&
                authorizationVin == canonicalVin
            ) {
                return
            }
            // Skip reconnecting only when the link is ready for this VIN and its attempt id
            // matches the authenticated one; a reconnect under a new attempt id still needs a
            // session.
            val hasCurrentAuthenticatedSession =
                selectedVin == canonicalVin &&
                    mutableState.value == VehiclePairingState.Connected(canonicalVin) &&
                    transport.state.value.phase == TeslaBleLinkPhase.READY &&
                    transport.state.value.vin == canonicalVin &&
                    authenticatedConnectionAttemptId == transport.state.value.connectionAttemptId
            if (hasCurrentAuthenticatedSession) return

            val recoveryJob = sessionRecoveryJob
            // Cancel pending recovery unless this call runs inside that recovery job, which would
            // otherwise cancel itself.
            if (recoveryJob !== coroutineContext[Job]) recoveryJob?.cancel()
            // Only automatic connections register as cancellable, so authorization and pairing can
            // preempt them.
            val currentJob = if (waitForInfotainment) coroutineContext[Job] else null
            if (currentJob != null) automaticConnectionJob = currentJob
            authorizationVin = if (waitForInfotainment) null else canonicalVin
            try {
                connectVehicleLocked(canonicalVin, waitForInfotainment, isCurrent)
            } finally {
                // Clear only if unchanged; a newer automatic job may have replaced this one.
                if (automaticConnectionJob === currentJob) automaticConnectionJob = null
            }
        }
    }

    private suspend fun connectVehicleLocked(
        canonicalVin: String,
        waitForInfotainment: Boolean,
        isCurrent: () -> Boolean,
    ) {
        val storedStatus: Any = keyStore.keyForVin(canonicalVin)?.pairingStatus ?: "NONE"
        diagnostic("connection_start storedStatus=$storedStatus")
        clearPendingPairing()
        val oldVin = selectedVin
        if (oldVin != null && oldVin != canonicalVin) {
            protocol.invalidateSessions(oldVin)
        }
        if (selectedVin != canonicalVin) {
            selectedVin = canonicalVin
            strategy = TeslaBleRecoveryStrategy()
            transport.updateRecoveryStrategy(strategy)
            refreshStrategy(canonicalVin)
        }
        // Sessions are invalidated even for the same VIN, so every new link builds fresh sessions.
        protocol.invalidateSessions(canonicalVin)
        mutableState.value = VehiclePairingState.Connecting
        // A failed transport connect is recorded but schedules no session recovery.
        runCatching {
            val address = keyStore.keyForVin(canonicalVin)?.remoteAddress
            transport.connect(canonicalVin, address, waitForInfotainment)
        }.onFailure { acceptOperationFailure(it) }.getOrThrow()
        val key = keyStore.keyForVin(canonicalVin)
        try {
            requireCurrentAuthorization(isCurrent)
            // Without a paired key the link stays up but no session is established.
            if (key?.pairingStatus != StoredPairingStatus.PAIRED) {
                mutableState.value = VehiclePairingState.Idle
                return
            }
            establishConnectedSessionLocked(canonicalVin, waitForInfotainment, isCurrent)
        } catch (error: Throwable) {
            acceptOperationFailure(error)
            scheduleSessionRecovery(canonicalVin, error)
            throw error
        }
    }

    override suspend fun startPairing(vin: String, isCurrent: () -> Boolean) {
        requireCurrentAuthorization(isCurrent)
        val canonicalVin = requireCanonicalVin(vin)
        automaticConnectionJob?.cancel()
        sessionRecoveryJob?.cancel()
        operationMutex.withLock {
            startPairingLocked(canonicalVin, isCurrent)
        }
    }

}
