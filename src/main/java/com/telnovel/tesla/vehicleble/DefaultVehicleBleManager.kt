/*
 * Connects to a vehicle over BLE with a stored key, pairs new keys, sends authenticated commands
 * and recovers broken sessions. Two collectors started in init pass every transport link update to
 * acceptTransportState and every incoming frame to acceptUnsolicitedFrame, which turn them into
 * the public pairing state and launch follow-up work. Public operations take operationMutex;
 * methods ending in Locked expect the caller to hold it. Launched jobs take the lock again and
 * re-check selectedVin, authorizationVin and the link's connectionAttemptId before acting.
 * authenticatedConnectionAttemptId ties a verified protocol session to one physical connection, so
 * a reconnect forces new sessions.
 */
package com.telnovel.tesla.vehicleble

import com.telnovel.tesla.model.VehicleDriveSnapshot
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * Builds the manager on a transport, a key store and a protocol; by default the protocol is built
 * from the same key store. Background work runs on a SupervisorJob scope, so one failed child does
 * not cancel the others. strategyLoader fetches a recovery strategy asynchronously,
 * cachedStrategyLoader returns one at once, and pairingSessionDelayMilliseconds gives the pause
 * before the second verification attempt after the vehicle approves pairing.
 */
class DefaultVehicleBleManager internal constructor(
    internal val transport: TeslaBleTransport,
    private val keyStore: VehicleBleKeyStore,
    internal val protocol: TeslaVehicleProtocol = KotlinTeslaVehicleProtocol(keyStore),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val pairingTimeoutMilliseconds: Long = 60_000L,
    private val diagnostic: (String) -> Unit = {},
    private val strategyLoader: suspend (String) -> TeslaBleRecoveryStrategy? = { null },
    private val cachedStrategyLoader: (String) -> TeslaBleRecoveryStrategy? = { null },
    private val pairingSessionDelayMilliseconds: () -> Long = { PAIRING_SESSION_DELAY_MILLIS },
) : VehicleBleManager, AutoCloseable {
    // Starts Idle. acceptTransportState overwrites it on each link update, and operations set
    // Connecting, WaitingForCardKey, Confirming, Connected or Failed as they progress.
    private val mutableState = MutableStateFlow<VehiclePairingState>(VehiclePairingState.Idle)
    override val state: StateFlow<VehiclePairingState> = mutableState.asStateFlow()
    // Passes the transport's link state straight through, with no mapping.
    override val linkState: StateFlow<TeslaBleLinkState> = transport.state
    // Stays NOT_DETERMINED until the first link update, then mirrors the transport's availability.
    private val mutableAvailability = MutableStateFlow(BluetoothAvailability.NOT_DETERMINED)
    override val availability: StateFlow<BluetoothAvailability> = mutableAvailability.asStateFlow()
    // Serializes connection, pairing, command and recovery work. Kotlin's Mutex is not reentrant,
    // so code already inside withLock must call the Locked helpers and not the public methods that
    // lock.
    private val operationMutex = Mutex()
    // Job running pairing verification. cancel() cancels it, and so does acceptTransportState when
    // the link leaves READY.
    @Volatile
    private var pairingVerificationJob: Job? = null
    // Stops verifyPairingSynchronizationLocked from running twice at once for the same VIN; its
    // finally block clears it.
    private var pairingVerificationVin: String? = null
    // Job of a background startConnection call (waitForInfotainment true). startPairing and
    // startAuthorizationConnection cancel it, so a user-driven operation replaces a background
    // connect.
    @Volatile
    private var automaticConnectionJob: Job? = null
    // Pairing attempt waiting for the vehicle's answer. The timeout, frame and link handlers
    // compare it by identity, so a late callback cannot act on a newer attempt.
    @Volatile
    private var pendingPairing: PendingPairing? = null
    // Delayed job that fails the current attempt when the vehicle does not answer;
    // clearPendingPairing cancels it.
    private var pairingTimeoutJob: Job? = null
    // Goes up by one per pairing start and serves as the attempt id in diagnostics; the first
    // attempt is 1.
    private var pairingAttemptSequence = 0
    // VIN whose connection belongs to an authorization or pairing flow. While it matches,
    // automatic session setup in acceptTransportState, recoverConnection and
    // scheduleSessionRecovery stand aside. enableNormalReconnect clears it once a session is
    // verified.
    @Volatile
    private var authorizationVin: String? = null
    // Job of the readDriveState call in flight. recoverConnection cancels it so the poll does not
    // hold up the mutex.
    @Volatile
    private var activeDriveRequest: Job? = null
    // Background reconnect loop started by scheduleSessionRecovery. Connection and pairing starts
    // cancel it, and so does cancel().
    private var sessionRecoveryJob: Job? = null
    // Vehicle the manager is working with; null after cancel(). Background work compares against
    // it to drop work for a vehicle that was deselected.
    @Volatile
    private var selectedVin: String? = null
    // Job that sets up the infotainment session after Connected is published. It is cancelled when
    // the link leaves READY, when a new one starts, and on cancel().
    @Volatile
    private var infotainmentBootstrapJob: Job? = null
    // connectionAttemptId of the transport connection on which a session was last verified. A
    // different current id means the sessions belong to an older connection. Example: verified on
    // attempt 4, link reconnects as attempt 5, so sendCommand calls
    // establishConnectedSessionLocked before sending.
    @Volatile
    private var authenticatedConnectionAttemptId: Int? = null
    // Recovery timings in use. Default values apply until a loader supplies one, and they reset to
    // defaults when another vehicle is selected.
    @Volatile
    private var strategy = TeslaBleRecoveryStrategy()
    // Background load started by refreshStrategy; a newer refresh cancels it.
    private var strategyRefreshJob: Job? = null

    // The link-state collector starts through the dispatcher. The frame collector starts
    // UNDISPATCHED, so it subscribes to incomingFrames on the constructing thread before the
    // constructor returns, instead of waiting to be dispatched.
    init {
        scope.launch {
            transport.state.collect(::acceptTransportState)
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            transport.incomingFrames.collect(::acceptUnsolicitedFrame)
        }
    }


    override fun refreshAvailability() {
        transport.refreshAvailability()
    }

    // Coming to the foreground also reloads the recovery strategy for the selected vehicle. Going
    // to the background only informs the transport.
    override fun setForeground(foreground: Boolean) {
        transport.setForeground(foreground)
        transport.refreshAvailability()
        if (foreground) selectedVin?.let(::refreshStrategy)
    }

    // Only the selected vehicle has a loaded strategy; any other VIN gets default values.
    override fun recoveryStrategy(vin: String): TeslaBleRecoveryStrategy =
        if (selectedVin == vin) strategy else TeslaBleRecoveryStrategy()

    // Applies a cached strategy at once, then loads a fresh one in the background. The earlier
    // refresh is cancelled first, so only the latest call's load can apply.
    private fun refreshStrategy(vin: String) {
        strategyRefreshJob?.cancel()
        cachedStrategyLoader(vin)?.let {
            strategy = it
            transport.updateRecoveryStrategy(it)
        }
        strategyRefreshJob = scope.launch {
            // Loader errors other than cancellation become null, and a null result keeps the
            // current strategy.
            val loaded = runCatching { strategyLoader(vin) }
                .getOrElse { if (it is CancellationException) throw it else null }
                ?: return@launch
            // The result is dropped if the selection changed while loading, so a strategy for a
            // deselected vehicle is not applied.
            if (selectedVin != vin) return@launch
            strategy = loaded
            transport.updateRecoveryStrategy(loaded)
            diagnostic(
                "request_strategy id=${loaded.strategyId} source=${loaded.source} " +
                    "normalMs=${loaded.normalPollDelayMilliseconds} " +
                    "slowMs=${loaded.slowPollDelayMilliseconds} " +
                    "gateMs=${loaded.andGateTimeoutMilliseconds}",
            )
        }
    }

    // Returns null when no key exists, when the VIN fails canonical validation and when the store
    // throws.
    override fun storedKey(vin: String): StoredVehicleKey? =
        runCatching { keyStore.keyForVin(vin.requireCanonicalVin()) }.getOrNull()

    override fun selectedPairedVin(): String? = keyStore.selectedPairedVin()

    override fun selectPairedVin(vin: String?) {
        keyStore.selectPairedVin(vin)
    }

    // coroutineScope gives this call its own Job. The private overload records that Job as
    // automaticConnectionJob, so other operations can cancel it.
    override suspend fun startConnection(vin: String) {
        coroutineScope { startConnection(vin, true) }
    }

    // Cancels any background connect and recovery before queuing for the mutex, so the
    // authorization flow does not wait behind them. It connects without waiting for the
    // infotainment session.
    override suspend fun startAuthorizationConnection(vin: String, isCurrent: () -> Boolean) {
        requireCurrentAuthorization(isCurrent)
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
            // A background connect does not interrupt an authorization flow that already targets
            // this VIN.
            if (
                waitForInfotainment &&
                authorizationVin == canonicalVin
            ) {
                return
            }
            // All five conditions together mean the session verified on the current physical
            // connection is still live, so nothing needs doing.
            val hasCurrentAuthenticatedSession =
                selectedVin == canonicalVin &&
                    mutableState.value == VehiclePairingState.Connected(canonicalVin) &&
                    transport.state.value.phase == TeslaBleLinkPhase.READY &&
                    transport.state.value.vin == canonicalVin &&
                    authenticatedConnectionAttemptId == transport.state.value.connectionAttemptId
            if (hasCurrentAuthenticatedSession) return

            // Skips the cancel when the caller's own Job is the recovery job, so a call made from
            // inside that job does not cancel itself.
            val recoveryJob = sessionRecoveryJob
            if (recoveryJob !== coroutineContext[Job]) recoveryJob?.cancel()
            // Only background connects register as automaticConnectionJob. The finally block
            // clears it only if no newer connect replaced it.
            val currentJob = if (waitForInfotainment) coroutineContext[Job] else null
            if (currentJob != null) automaticConnectionJob = currentJob
            // An authorization connect marks the VIN so automatic session setup stands aside; a
            // background connect clears the mark.
            authorizationVin = if (waitForInfotainment) null else canonicalVin
            try {
                connectVehicleLocked(canonicalVin, waitForInfotainment, isCurrent)
            } finally {
                if (automaticConnectionJob === currentJob) automaticConnectionJob = null
            }
        }
    }

    private suspend fun connectVehicleLocked(
        canonicalVin: String,
        waitForInfotainment: Boolean,
        isCurrent: () -> Boolean,
    ) {
        // Logs the stored pairing status, or NONE when the VIN has no key.
        val storedStatus: Any = keyStore.keyForVin(canonicalVin)?.pairingStatus ?: "NONE"
        diagnostic("connection_start storedStatus=$storedStatus")
        // Abandons any pending pairing attempt together with its timeout.
        clearPendingPairing()
        val oldVin = selectedVin
        // Switching vehicles drops the previous vehicle's sessions.
        if (oldVin != null && oldVin != canonicalVin) {
            protocol.invalidateSessions(oldVin)
        }
        // A newly selected vehicle starts on default timings, pushed to the transport, until its
        // own strategy loads.
        if (selectedVin != canonicalVin) {
            selectedVin = canonicalVin
            strategy = TeslaBleRecoveryStrategy()
            transport.updateRecoveryStrategy(strategy)
            refreshStrategy(canonicalVin)
        }
        // Sessions for the target vehicle are dropped on every connect, so each connect does a
        // fresh handshake.
        protocol.invalidateSessions(canonicalVin)
        mutableState.value = VehiclePairingState.Connecting
        // A connect failure goes through acceptOperationFailure and is rethrown; no background
        // recovery is scheduled for it.
        runCatching {
            val address = keyStore.keyForVin(canonicalVin)?.remoteAddress
            transport.connect(canonicalVin, address, waitForInfotainment)
        }.onFailure { acceptOperationFailure(it) }.getOrThrow()
        val key = keyStore.keyForVin(canonicalVin)
        try {
            requireCurrentAuthorization(isCurrent)
            // Only a PAIRED key goes on to a session. A missing, PAIRING or UNPAIRED key leaves
            // the state Idle with the link up.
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
        // Background connects and recovery are cancelled before waiting for the lock, as in
        // startAuthorizationConnection.
        automaticConnectionJob?.cancel()
        sessionRecoveryJob?.cancel()
        operationMutex.withLock {
            startPairingLocked(canonicalVin, isCurrent)
        }
    }

    private suspend fun startPairingLocked(canonicalVin: String, isCurrent: () -> Boolean) {
        requireCurrentAuthorization(isCurrent)
        try {
            requireProtocol()
            val currentPending = pendingPairing
            // A repeat request for the same VIN while its attempt is still current is ignored, so
            // a double tap does not send two whitelist requests.
            if (currentPending != null && currentPending.vin == canonicalVin && currentPending.isCurrent()) {
                diagnostic("pairing_duplicate_ignored attempt=${pendingPairing?.id}")
                return
            }
            clearPendingPairing()
            selectedVin?.takeIf { it != canonicalVin }?.let { protocol.invalidateSessions(it) }
            selectedVin = canonicalVin
            // Pairing claims the VIN as authorizationVin, so automatic session setup in
            // acceptTransportState does not run against a key that is still pairing.
            authorizationVin = canonicalVin
            protocol.invalidateSessions(canonicalVin)
            mutableState.value = VehiclePairingState.Connecting
            val attemptId = pairingAttemptSequence + 1
            pairingAttemptSequence = attemptId
            diagnostic("pairing_start attempt=${attemptId}")
            // The key is made sure to exist. Its SEC1 public key must then be readable, or the
            // attempt fails as non-retryable.
            val key = keyStore.ensureKeyForVin(canonicalVin)
            val publicKey = keyStore.publicKeySec1(canonicalVin)
                ?: throw TeslaBleException("vehicle_public_key_missing", false)
            val request = protocol.buildAddPublicKeyToWhitelist(canonicalVin, publicKey)
            diagnostic(
                "pairing_request_built attempt=${attemptId} bytes=${request.size} " +
                    "publicKeyBytes=${publicKey.size} envelope=legacy_present_key " +
                    "role=driver formFactor=android",
            )
            // Marking the key PAIRING before connecting lets confirmPairing and resetPendingKey
            // recognize an unfinished attempt.
            keyStore.updatePairingStatus(canonicalVin, StoredPairingStatus.PAIRING)
            // The attempt is published before connecting with requestSent false. Link drops and
            // incoming frames are ignored for it until the request is written.
            val pending = PendingPairing(canonicalVin, attemptId, isCurrent)
            pendingPairing = pending
            transport.connect(canonicalVin, key.remoteAddress, false)
            // The connect must end READY to this same VIN, or the attempt fails as retryable.
            requireReadyTransport(canonicalVin)
            requireCurrentAuthorization(isCurrent)
            diagnostic("pairing_transport_ready attempt=$attemptId")
            mutableState.value = VehiclePairingState.WaitingForCardKey
            // requestSent is set before the write, so a response frame that arrives right after
            // the write is accepted by acceptUnsolicitedFrame.
            pending.requestSent = true
            diagnostic("pairing_request_write_start attempt=$attemptId")
            transport.write(request)
            diagnostic("pairing_request_att_acked attempt=$attemptId awaiting=vehicle_response")
            // Fail the attempt if the vehicle has not answered within the pairing timeout.
            pairingTimeoutJob = scope.launch {
                delay(pairingTimeoutMilliseconds)
                // The timeout acts only if this same attempt is still pending and current. Any
                // other outcome cancels this job through clearPendingPairing.
                operationMutex.withLock {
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
            // On any failure the attempt is cleared. A PAIRING key is rolled back to UNPAIRED only
            // while the caller is still current, so a stale flow does not undo a newer one.
            clearPendingPairing()
            if (isCurrent()) {
                resetPendingKey(canonicalVin)
            }
            acceptOperationFailure(error)
            throw error
        }
    }

    // Manual confirmation needs a key still marked PAIRING and a ready link to this VIN. It then
    // runs the same verification loop, with the default 750 ms pause before the second attempt.
    override suspend fun confirmPairing(vin: String, isCurrent: () -> Boolean) =
        operationMutex.withLock {
            requireCurrentAuthorization(isCurrent)
            diagnostic("pairing_manual_verification_start")
            try {
                val canonicalVin = requireCanonicalVin(vin)
                val stored = keyStore.keyForVin(canonicalVin)
                if (stored?.pairingStatus != StoredPairingStatus.PAIRING) {
                    throw TeslaBleException("pairing_request_missing", false)
                }
                requireReadyTransport(canonicalVin)
                clearPendingPairing()
                selectedVin = canonicalVin
                // Recording the job lets cancel() and link loss cancel the verification.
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

    override suspend fun sendCommand(
        vin: String,
        command: TeslaVehicleCommand,
    ): TeslaVehicleCommandResponse = operationMutex.withLock {
        val canonicalVin = requireCanonicalVin(vin)
        requireProtocol()
        val key = keyStore.keyForVin(canonicalVin)
        // Only PAIRED keys may send commands; this check is non-retryable, while link checks below
        // are retryable.
        if (key?.pairingStatus != StoredPairingStatus.PAIRED) {
            throw TeslaBleException("vehicle_key_not_authorized", retryable = false)
        }
            if (transport.state.value.phase != TeslaBleLinkPhase.READY) {
                throw TeslaBleException("ble_write_channel_not_ready", retryable = true)
            }
            if (transport.state.value.vin != canonicalVin) {
                throw TeslaBleException("ble_vehicle_mismatch", retryable = true)
            }
        // A session from an older connection is rebuilt first. The default waitForInfotainment
        // builds both the security and the infotainment sessions.
        val authenticatedAttemptId = authenticatedConnectionAttemptId
            val sessionConnectionId = transport.state.value.connectionAttemptId
        if (authenticatedAttemptId != sessionConnectionId) {
            establishConnectedSessionLocked(canonicalVin)
        }
        val response = sendCommandOnce(canonicalVin, command)
        when {
            // A busy vehicle gets one retry after a pause, except for drive-state polls.
            response is TeslaVehicleCommandResponse.Rejected &&
                response.reasonCode == "vcsec_busy" -> {
                // The second response is returned as it is, even if the vehicle is still busy.
                // Example: a busy wake waits 1000 ms and is sent once more.
                if (command != DRIVE_STATE_COMMAND) {
                    delay(VCSEC_BUSY_RETRY_DELAY_MILLIS)
                    sendCommandOnce(canonicalVin, command)
                } else {
                    response
                }
            }
            // Session faults: drop the session and retry once.
            response is TeslaVehicleCommandResponse.Rejected &&
                response.reasonCode in RECOVERABLE_SESSION_FAULTS -> {
                // Only the session this command uses is dropped. sendCommandOnce then makes the
                // handshake again before the single retry.
                protocol.invalidateSession(canonicalVin, command)
                sendCommandOnce(canonicalVin, command)
            }
            else -> response
        }
    }

    override suspend fun readDriveState(vin: String): VehicleDriveSnapshot {
        val startedAt = System.nanoTime()
        // Registers the caller's job so recoverConnection can cancel a poll that holds the mutex.
        // The finally block clears it only if no newer poll replaced it.
        val request = coroutineContext[Job]
        activeDriveRequest = request
        return try {
            val response = sendCommand(vin, DRIVE_STATE_COMMAND)
            when (response) {
                is TeslaVehicleCommandResponse.DriveState -> {
                    val snapshot = response.snapshot
                    val route = snapshot.navigationRoute
                    diagnostic(
                        "drive_sample rttMs=${(System.nanoTime() - startedAt) / 1_000_000} " +
                            "routeActive=${route?.active == true} " +
                            "arrivalBattery=${route?.arrivalBatteryPercent ?: "missing"}",
                    )
                    response.snapshot
                }
                is TeslaVehicleCommandResponse.Rejected ->
                    throw TeslaBleException(response.reasonCode, retryable = true)
                else -> throw TeslaBleException("ble_drive_state_missing", retryable = true)
            }
        } finally {
            if (activeDriveRequest === request) activeDriveRequest = null
        }
    }

    override suspend fun recoverConnection(vin: String, level: VehicleBleRecoveryLevel) {
        val canonicalVin = vin.requireCanonicalVin()
        // Recovery applies only to the selected, paired vehicle outside an authorization flow. It
        // is checked again under the lock, because state may change while waiting.
        if (selectedVin != canonicalVin || authorizationVin == canonicalVin) return
        val key = storedKey(canonicalVin)
        if (key?.pairingStatus != StoredPairingStatus.PAIRED) return
        // Cancelling the poll in flight frees the mutex sooner.
        activeDriveRequest?.cancel()
        try {
            operationMutex.withLock {
                if (selectedVin != canonicalVin || authorizationVin == canonicalVin) return
                diagnostic("data_recovery level=$level")
                // Clears the receive buffer so stale frames are not decoded as answers to the
                // recovery traffic.
                transport.clearReceiveBuffer()
                when {
                    // SOFT_PROBE on a ready link keeps the connection: it sends a wake, then
                    // builds a fresh infotainment session, all within the watchdog idle timeout.
                    // Timeouts and errors are swallowed; only outer cancellation escapes.
                    level == VehicleBleRecoveryLevel.SOFT_PROBE &&
                        transport.state.value.phase == TeslaBleLinkPhase.READY -> {
                        runCatching {
                            withTimeout(strategy.watchdogIdleTimeoutMilliseconds) {
                                // A failed or timed-out wake is tolerated, and the infotainment
                                // session is still rebuilt.
                                runCatching { sendCommandOnce(canonicalVin, WAKE_COMMAND) }
                                    .onFailure { error ->
                                        if (error is CancellationException && error !is kotlinx.coroutines.TimeoutCancellationException) {
                                            throw error
                                        }
                                    }
                                protocol.invalidateSession(canonicalVin, DRIVE_STATE_COMMAND)
                                protocol.ensureSession(canonicalVin, DRIVE_STATE_COMMAND, transport)
                            }
                        }.onFailure { error ->
                            if (error is CancellationException && error !is TimeoutCancellationException) {
                                throw error
                            }
                        }
                    }
                    else -> {
                        // Any other case tears the link down and reconnects. RECONNECT first waits
                        // the strategy delay, REBUILD passes no stored address, and every level
                        // except REBUILD reuses the stored address.
                        protocol.invalidateSessions(canonicalVin)
                        mutableState.value = VehiclePairingState.Connecting
                        transport.disconnect()
                        if (level == VehicleBleRecoveryLevel.RECONNECT) {
                            delay(strategy.recoveryReconnectDelayMilliseconds)
                        }
                        // Skipped if the vehicle was deselected during the delay.
                        if (selectedVin == canonicalVin) {
                            transport.connect(
                                vin = canonicalVin,
                                preferredRemoteAddress = if (level == VehicleBleRecoveryLevel.REBUILD) {
                                    null
                                } else {
                                    storedKey(canonicalVin)?.remoteAddress
                                }
                            )
                            establishConnectedSessionLocked(canonicalVin)
                        }
                    }
                }
            }
        } finally {
            // Restart the connection in the background if recovery left the link disconnected.
            if (selectedVin == canonicalVin &&
                transport.state.value.phase == TeslaBleLinkPhase.DISCONNECTED
            ) {
                // Runs as a separate startConnection outside this call and its lock. Its failures
                // other than cancellation are dropped.
                scope.launch {
                    runCatching { startConnection(canonicalVin) }
                        .onFailure { error -> if (error is CancellationException) throw error }
                }
            }
        }
    }

    override suspend fun cancel() {
        diagnostic("pairing_cancel")
        // Clearing the selection before taking the lock makes the background selectedVin checks
        // fail at once. The listed jobs are cancelled so the mutex frees up.
        val vin = selectedVin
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
            // If another vehicle was selected while waiting for the lock, its pending attempt,
            // sessions and state are left alone.
            if (selectedVin != null) return@withLock
            try {
                clearPendingPairing()
                vin?.let(protocol::invalidateSessions)
                mutableState.value = VehiclePairingState.Idle
            } catch (throwable: Throwable) {
                acceptOperationFailure(throwable)
                throw throwable
            }
        }
    }

    override suspend fun removeLocalKey(vin: String, isCurrent: () -> Boolean) {
        val canonical = vin.requireCanonicalVin()
        requireCurrentAuthorization(isCurrent)
        // Deselecting through cancel() first stops the running jobs for this vehicle before its
        // key is deleted.
        if (selectedVin == canonical) cancel()
        operationMutex.withLock {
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

    // Cancelling the scope stops both collectors and all launched jobs. The transport is closed
    // only if it implements AutoCloseable.
    override fun close() {
        scope.cancel()
        (transport as? AutoCloseable)?.close()
    }

    // Maps a transport link update onto the pairing state and starts the follow-up work it needs.
    private fun acceptTransportState(link: TeslaBleLinkState) {
        diagnostic(
            "link_state phase=${link.phase} availability=${link.availability} retry=${link.reconnectAttempt} reason=${link.failureCode ?: "none"}",
        )
        // Availability is mirrored on every update, whatever the phase.
        mutableAvailability.value = link.availability
        val linkPending = pendingPairing
        // Availability takes precedence over phase: any availability other than READY reports
        // Unavailable.
        if (link.availability != BluetoothAvailability.READY) {
            mutableState.value = VehiclePairingState.Unavailable(link.availability)
        } else if (
            link.phase == TeslaBleLinkPhase.SCANNING ||
                link.phase == TeslaBleLinkPhase.CONNECTING ||
                link.phase == TeslaBleLinkPhase.DISCOVERING_GATT
        ) {
            mutableState.value = if (selectedVin == null) {
                VehiclePairingState.Idle
            } else {
                VehiclePairingState.Connecting
            }
        } else if (link.phase == TeslaBleLinkPhase.FAILED) {
            // A failed or dropped link invalidates the selected vehicle's sessions, since they
            // cannot outlive the connection.
            selectedVin?.let(protocol::invalidateSessions)
            mutableState.value = VehiclePairingState.Failed(
                link.failureCode ?: "ble_transport_failed",
                link.retryable,
            )
        } else if (link.phase == TeslaBleLinkPhase.DISCONNECTED) {
            selectedVin?.let(protocol::invalidateSessions)
            mutableState.value =
                if (selectedVin == null) VehiclePairingState.Idle else VehiclePairingState.Connecting
        } else if (link.phase == TeslaBleLinkPhase.READY) {
            val vin = selectedVin
            // No automatic session when nothing is selected, or during authorization, which
            // verifies its own session.
            if (vin == null || authorizationVin == vin) return
            val currentKey = keyStore.keyForVin(vin)
            if (currentKey?.pairingStatus == StoredPairingStatus.PAIRED) {
                // Session setup needs the mutex, so it runs in a launched job. That job re-checks
                // under the lock: same VIN, no authorization, link READY to it, no pairing, key
                // PAIRED, and no session already verified on this connection.
                scope.launch {
                    operationMutex.withLock {
                        if (
                            selectedVin != vin ||
                            authorizationVin == vin ||
                            transport.state.value.phase != TeslaBleLinkPhase.READY ||
                            transport.state.value.vin != vin ||
                            pendingPairing != null
                        ) {
                            return@withLock
                        }
                        val verifiedKey = keyStore.keyForVin(vin)
                        if (verifiedKey?.pairingStatus != StoredPairingStatus.PAIRED) return@withLock
                        if (
                            mutableState.value == VehiclePairingState.Connected(vin) &&
                            authenticatedConnectionAttemptId == transport.state.value.connectionAttemptId
                        ) {
                            return@withLock
                        }
                        runCatching { establishConnectedSessionLocked(vin) }
                            .onFailure {
                                acceptOperationFailure(it)
                                scheduleSessionRecovery(vin, it)
                            }
                    }
                }
            } else if (pendingPairing == null && mutableState.value == VehiclePairingState.Connecting) {
                mutableState.value = VehiclePairingState.Failed(
                    "pairing_connection_interrupted",
                    retryable = true,
                )
            }
        } else if (mutableState.value is VehiclePairingState.Unavailable) {
            // Other phases only clear a stale Unavailable once Bluetooth is back.
            mutableState.value = VehiclePairingState.Idle
        }
        // Whenever the link is not fully ready, infotainment setup and verification are cancelled.
        // Verification also reports Failed unless availability is the cause, since Unavailable is
        // already shown.
        if (link.availability != BluetoothAvailability.READY || link.phase != TeslaBleLinkPhase.READY) {
            infotainmentBootstrapJob?.cancel()
            val verificationJob = pairingVerificationJob
            if (verificationJob != null) {
                verificationJob.cancel()
                if (link.availability == BluetoothAvailability.READY) {
                    mutableState.value = VehiclePairingState.Failed(
                        link.failureCode ?: "ble_disconnected",
                        retryable = true,
                    )
                }
            }
        }
        // A pairing request already sent to a vehicle that is no longer reachable is abandoned.
        if (linkPending == null || !linkPending.requestSent) return
        // The link is still ready to the same vehicle, so the attempt stays alive.
        if (
            link.availability == BluetoothAvailability.READY &&
            link.phase == TeslaBleLinkPhase.READY &&
            link.vin == linkPending.vin
        ) {
            return
        }
        scope.launch {
            operationMutex.withLock {
                // Cleanup runs under the lock and only for the same attempt object, so a newer
                // attempt started meanwhile is untouched. Unavailable is kept and not overwritten
                // with Failed.
                if (pendingPairing !== linkPending) return@withLock
                clearPendingPairing()
                if (linkPending.isCurrent()) resetPendingKey(linkPending.vin)
                if (mutableState.value !is VehiclePairingState.Unavailable) {
                    mutableState.value = VehiclePairingState.Failed(
                        link.failureCode ?: "ble_disconnected",
                        retryable = true,
                    )
                }
            }
        }
    }

    // Runs in the frame collector for every incoming frame. Only frames that arrive after a
    // pairing request was written are decoded as pairing responses.
    private fun acceptUnsolicitedFrame(payload: ByteArray) {
        if (!protocol.isAvailable) return
        val pairing = pendingPairing?.takeIf(PendingPairing::requestSent) ?: return
        // A frame that fails to decode is logged and dropped; the attempt carries on.
        val response = runCatching { protocol.decodePairingResponse(payload) }.getOrElse {
            diagnostic("pairing_response_decode_failed attempt=${pairing.id} error=${it::class.java.simpleName}")
            return
        }
        if (response == TeslaPairingResponse.Ignore) {
            diagnostic("pairing_vehicle_response attempt=${pairing.id} bytes=${payload.size} result=ignored")
            return
        }
        // Handling is launched so the frame collector does not wait for the mutex.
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
                    runCatching {
                        when (response) {
                            TeslaPairingResponse.Ignore -> Unit
                            is TeslaPairingResponse.Waiting -> {
                                // A Waiting answer that needs a new request ends the attempt as
                                // retryable; otherwise the user is still asked for the card key.
                                if (response.requiresNewRequest) {
                                    failPairing(pairing, response.messageCode, retryable = true)
                                } else {
                                    mutableState.value = VehiclePairingState.WaitingForCardKey
                                }
                            }

                            TeslaPairingResponse.Success -> {
                                // Approval clears the attempt and its timeout before verification,
                                // so the timeout cannot fire during it. The first session attempt
                                // is immediate; pairingSessionDelayMilliseconds is the pause
                                // before the second.
                                clearPendingPairing()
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

    // Also cancels the timeout job, so the timeout cannot fail an attempt that ended another way.
    private fun clearPendingPairing() {
        pendingPairing = null
        pairingTimeoutJob?.cancel()
        pairingTimeoutJob = null
    }

    // Ends an attempt: clears it, rolls a PAIRING key back to UNPAIRED, and publishes Failed with
    // the given reason.
    private fun failPairing(
        pairing: PendingPairing,
        reasonCode: String,
        retryable: Boolean,
    ) {
        diagnostic("pairing_failed attempt=${pairing.id} reason=$reasonCode retryable=$retryable")
        clearPendingPairing()
        resetPendingKey(pairing.vin)
        mutableState.value = VehiclePairingState.Failed(
            reasonCode = reasonCode,
            retryable = retryable,
        )
    }

    // Changes only a key still marked PAIRING, so a key that reached PAIRED or was removed stays
    // as it is.
    private fun resetPendingKey(vin: String) {
        val key = keyStore.keyForVin(vin)
        if (key != null && key.vin == vin && key.pairingStatus == StoredPairingStatus.PAIRING) {
            keyStore.updatePairingStatus(vin, StoredPairingStatus.UNPAIRED)
        }
    }

    // Both checks fail as retryable, because the link may become ready to the right vehicle on a
    // later try.
    private fun requireReadyTransport(vin: String) {
        val readyState = transport.state.value
        if (readyState.phase != TeslaBleLinkPhase.READY) {
            throw TeslaBleException("pairing_transport_not_ready", retryable = true)
        }
        if (readyState.vin != vin) {
            throw TeslaBleException("ble_vehicle_mismatch", retryable = true)
        }
    }

    // Unavailable protocol support is non-retryable.
    private fun requireProtocol() {
        if (!protocol.isAvailable) {
            throw TeslaBleException("tesla_vehicle_protocol_unavailable", retryable = false)
        }
    }

    private suspend fun verifyPairingSynchronizationLocked(
        vin: String,
        firstRetryDelayMilliseconds: Long = PAIRING_SYNC_RETRY_DELAY_MILLIS,
        isCurrent: () -> Boolean
    ) {
        // A second call for the same VIN while one is running returns at once without changing
        // state.
        if (pairingVerificationVin == vin) return
        pairingVerificationVin = vin
        mutableState.value = VehiclePairingState.Confirming
        var lastError: Throwable? = null
        var verified = false
        var connectionAttemptId = 0
        try {
            for (attempt in 0 until PAIRING_SYNC_ATTEMPTS) {
                requireCurrentAuthorization(isCurrent)
                diagnostic("pairing_session_verification attempt=${attempt + 1} domain=vcsec")
                // The id read at the start of the successful attempt is the one later marked as
                // authenticated.
                connectionAttemptId = transport.state.value.connectionAttemptId
                protocol.invalidateSession(vin, WAKE_COMMAND)
                val result = runCatching {
                    // Checking the link before and after the handshake rejects a session that
                    // finished on a connection replaced during the handshake.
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
                    // A timeout counts as a failed attempt; any other cancellation aborts the
                    // loop.
                    if (throwable is CancellationException &&
                        throwable !is TimeoutCancellationException
                    ) {
                        throw throwable
                    }
                }
                if (verified) break
                // Three attempts give at most two pauses. After a vehicle approval they are 2500
                // ms then 750 ms by default; after confirmPairing, 750 ms twice. A negative first
                // delay becomes 0.
                if (attempt + 1 < PAIRING_SYNC_ATTEMPTS) {
                    delay(if (attempt == 0) firstRetryDelayMilliseconds.coerceAtLeast(0L) else PAIRING_SYNC_RETRY_DELAY_MILLIS)
                }
            }

            if (verified) {
                requireCurrentAuthorization(isCurrent)
                diagnostic("pairing_session_verified")
                // Success marks the key PAIRED with the link's address and binds the session to
                // this connection id. It then hands reconnection back to the transport and starts
                // the infotainment session in the background.
                keyStore.updatePairingStatus(
                    vin = vin,
                    status = StoredPairingStatus.PAIRED,
                    remoteAddress = transport.state.value.remoteAddress
                )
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
            // Example: a last error with reason ble_write_channel_not_ready publishes
            // pairing_security_sync_pending_ble_write_channel_not_ready. A non-BLE error publishes
            // pairing_security_sync_pending_verification_failed.
            val reasonCode = (lastError as? TeslaBleException)?.reasonCode ?: "verification_failed"
            mutableState.value = VehiclePairingState.Failed(
                reasonCode = "pairing_security_sync_pending_$reasonCode",
                retryable = true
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
        // The session must exist first, because the authenticated payload is built from it.
        protocol.ensureSession(vin, command, transport)
        val payload = protocol.buildAuthenticatedCommand(vin, command)

        // Drive state requests take their own request path.
        if (command == DRIVE_STATE_COMMAND) {
            return sendDriveRequest(vin, payload)
        }

        // Start listening before writing.
        return coroutineScope {
            // UNDISPATCHED starts collecting incomingFrames before the write, so a fast reply is
            // not missed.
            val response = async(start = CoroutineStart.UNDISPATCHED) {
                sendCommandResponse(command)
            }
            try {
                transport.write(payload)
                response.await()
            } catch (throwable: Throwable) {
                // On failure the listener is cancelled, the protocol's pending requests for the
                // command are dropped and any partial frame is cleared before the error
                // propagates.
                response.cancel()
                protocol.clearPendingRequests(vin, command)
                // Drop any partially received response.
                transport.clearReceiveBuffer()

                if (command != DRIVE_STATE_COMMAND ||
                    (throwable !is TimeoutCancellationException && throwable !is CancellationException)
                ) {
                    protocol.invalidateSession(vin, command)
                }
                throw throwable
            }
        }
    }

    // Drive-state and wake commands wait a shorter time for their response.
    private suspend fun sendCommandResponse(command: TeslaVehicleCommand): TeslaVehicleCommandResponse = withTimeout(
        if (command == DRIVE_STATE_COMMAND || command == WAKE_COMMAND) DRIVE_RESPONSE_TIMEOUT_MILLIS else COMMAND_RESPONSE_TIMEOUT_MILLIS,
    ) {
        // Frames that decode as Ignore are skipped, and the first other result ends the wait.
        // Example: a wake waits at most 3000 ms, other commands at most 10000 ms.
        var decoded: TeslaVehicleCommandResponse = TeslaVehicleCommandResponse.Ignore
        transport.incomingFrames.first { bytes ->
            decoded = protocol.decodeCommandResponse(bytes)
            decoded !is TeslaVehicleCommandResponse.Ignore
        }
        decoded
    }

    private suspend fun sendDriveRequest(
        vin: String,
        request: ByteArray,
    ): TeslaVehicleCommandResponse = coroutineScope {
        // The response listener starts undispatched before the write, and the write runs as its
        // own child.
        val responseJob = async(start = CoroutineStart.UNDISPATCHED) { awaitDriveResponse(request) }
        val writeJob = async { writeRequest(request) }
        try {
            // Either the response arrives first, or the write completes and the response is awaited.
            select<TeslaVehicleCommandResponse> {
                responseJob.onAwait { it }
                // If the write finishes first, the response gets a further 3000 ms counted from
                // that moment.
                writeJob.onAwait {
                    withTimeout(DRIVE_RESPONSE_TIMEOUT_MILLIS) { responseJob.await() }
                }
            }
        } catch (failure: Throwable) {
            protocol.clearPendingRequests(vin, DRIVE_STATE_COMMAND)
            transport.clearReceiveBuffer()
            // Cancellation, including a timeout because it is a CancellationException, keeps the
            // session; any other failure invalidates it.
            if (failure !is CancellationException) {
                protocol.invalidateSession(vin, DRIVE_STATE_COMMAND)
            }
            throw failure
        } finally {
            // Both children are cancelled on every exit, so neither outlives the request.
            responseJob.cancel()
            writeJob.cancel()
        }
    }

    private fun acceptOperationFailure(
        failure: Throwable,
    ) {
        val diagnostic = diagnostic
        val bleFailure = failure as? TeslaBleException
        // Every failure is logged, cancellation included, before the cancellation check.
        diagnostic("ble_operation_failed reason=${bleFailure?.reasonCode ?: failure.javaClass.simpleName}")
        // Real cancellation is rethrown without touching state. A timeout becomes a retryable
        // Failed with reason ble_response_timeout.
        if (failure is CancellationException && failure !is TimeoutCancellationException) {
            throw failure
        }
        mutableState.value = VehiclePairingState.Failed(
            reasonCode = bleFailure?.reasonCode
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
        // No recovery for real cancellation, during authorization, for non-retryable failures, or
        // while a recovery job is already active.
        if (failure is CancellationException && failure !is TimeoutCancellationException) return
        if (authorizationVin == vin) return
        val bleFailure = failure as? TeslaBleException
        if (bleFailure != null && !bleFailure.retryable) return
        if (sessionRecoveryJob?.isActive == true) return
        sessionRecoveryJob = scope.launch {
            // Keep reconnecting while this paired vehicle stays selected and no authorization is running.
            while (selectedVin == vin && authorizationVin != vin && storedKey(vin)?.pairingStatus == StoredPairingStatus.PAIRED) {
                // Waits at least 100 ms per round: a strategy delay of 0 becomes 100 ms.
                delay(strategy.recoveryReconnectDelayMilliseconds.coerceAtLeast(100))
                if (authorizationVin == vin) return@launch
                // Stops once a session verified on the current connection is live.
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
                // A successful recovery ends the loop. A failure is reported and the loop goes on
                // unless the failure is non-retryable.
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
        // Sessions from an older connection are discarded before the handshake.
        if (authenticatedConnectionAttemptId != attemptId) {
            protocol.invalidateSessions(vin)
        }
        // The security session is always built. The infotainment session is built here only when
        // waitForInfotainment is set; otherwise a launched job builds it after Connected.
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
        // Re-checks the link and the caller after the handshakes, so a connection replaced during
        // them is not marked authenticated.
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
        if (!waitForInfotainment) {
            startInfotainmentSessionLocked(vin, attemptId)
        }
    }

    // Fails as retryable if the selection or link changed since the attempt id was captured.
    // Example: id 7 captured, link reconnected as 8.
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

    // Throws CancellationException, not a BLE error. acceptOperationFailure rethrows it without
    // publishing Failed, scheduleSessionRecovery ignores it, and the verification loop aborts on
    // it.
    private fun requireCurrentAuthorization(
        isCurrent: () -> Boolean,
    ) {
        if (!isCurrent()) throw CancellationException("stale vehicle authorization")
    }

    // Acts only while an authorization flow holds this VIN. It hands reconnection to the transport
    // for this connection id and clears authorizationVin, which turns automatic session setup back
    // on.
    private fun enableNormalReconnect(
        vin: String,
        connectionAttemptId: Int,
    ) {
        if (authorizationVin != vin) return
        transport.enableAutomaticReconnect(vin, connectionAttemptId)
        authorizationVin = null
    }

    // Called with the lock held, so the launched job waits until the caller releases it. The
    // transport checks then drop the work if the link changed meanwhile, and failures are only
    // logged, leaving Connected in place.
    private fun startInfotainmentSessionLocked(vinValue: String, id: Int) {
        infotainmentBootstrapJob?.cancel()
        infotainmentBootstrapJob = scope.launch {
            operationMutex.withLock {
                runCatching {
                    requireCurrentTransport(vinValue, id)
                    protocol.ensureSession(vinValue, DRIVE_STATE_COMMAND, transport)
                    requireCurrentTransport(vinValue, id)
                    diagnostic("authorization_infotainment_ready")
                }.onFailure { error ->
                    // Propagate real cancellation; timeouts are reported as failures.
                    if (error is CancellationException && error !is TimeoutCancellationException) throw error
                    val reason = (error as? TeslaBleException)?.reasonCode ?: error::class.java.simpleName
                    diagnostic("authorization_infotainment_failed reason=$reason")
                }
            }
        }
    }

    // Handlers compare instances with ===, so each start creates a new object. isCurrent is the
    // caller's staleness check and is evaluated again at each step.
    private class PendingPairing(
        val vin: String,
        val id: Int,
        val isCurrent: () -> Boolean,
    ) {
        /**
         * Written under the lock and read by the frame collector without it, hence volatile.
         */
        @Volatile
        var requestSent = false
    }


    internal companion object {
        /**
         * Three verification attempts, with two pauses between them.
         */
        const val PAIRING_SYNC_ATTEMPTS = 3
        const val PAIRING_SYNC_RETRY_DELAY_MILLIS = 750L
        const val VCSEC_BUSY_RETRY_DELAY_MILLIS = 1_000L
        /**
         * Default pause before the second verification attempt after the vehicle approves pairing.
         */
        const val PAIRING_SESSION_DELAY_MILLIS = 2_500L
        const val COMMAND_RESPONSE_TIMEOUT_MILLIS = 10_000L
        /**
         * Applies to wake and drive-state responses, and to the extra wait after a drive request's
         * write completes.
         */
        const val DRIVE_RESPONSE_TIMEOUT_MILLIS = 3_000L
        val WAKE_COMMAND = TeslaVehicleCommand("vehicle_security", "wake")
        val DRIVE_STATE_COMMAND =
            TeslaVehicleCommand("infotainment", "get_drive_state")
        /**
         * Rejection codes that trigger one session reset and one retry in sendCommand.
         */
        val RECOVERABLE_SESSION_FAULTS = setOf(
            "tesla_protocol_fault_6",
            "tesla_protocol_fault_15",
            "tesla_protocol_fault_17",
            "tesla_protocol_fault_26",
        )
    }
}
