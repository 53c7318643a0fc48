package com.telnovel.tesla.vehicleble

import android.content.Context
import com.telnovel.tesla.model.VehicleDriveSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

/** App-side BLE command, link, and non-volatile session orchestration. */
class DefaultVehicleBleManager(
    context: Context,
    transport: TeslaBleTransport? = null,
    private val diagnostic: (String) -> Unit = {},
) : VehicleBleManager, AutoCloseable {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val operationMutex = Mutex()
    private val _state = MutableStateFlow(VehiclePairingState())

    override val state: StateFlow<VehiclePairingState> = _state

    private val transport = transport ?: AndroidTeslaBleTransport(appContext, diagnostic)
    private val keyStore = AndroidVehicleBleKeyStore(appContext)
    internal val protocol =
        TeslaVehicleProtocol(
            transport = this.transport,
            keyStore = keyStore,
            diagnostic = diagnostic,
        )
    private var lastFobInputClearAtMs = 0L

    @Volatile private var authenticatedConnectionAttemptId: Int? = null
    @Volatile private var activeDriveRequest: Job? = null

    init {
        scope.launch {
            // When the transport reports no VIN, the last protocolState is kept rather than
            // cleared.
            this@DefaultVehicleBleManager.transport.state.collect { transportState ->
                _state.update { current ->
                    current.copy(
                        transport = transportState,
                        protocolState = transportState.vin?.let(protocol::state)
                            ?: current.protocolState,
                        feature = transportState.feature,
                    )
                }
            }
        }
    }

    override suspend fun connect(
        vin: String?,
        forceReauthentication: Boolean,
        onConnected: (() -> Unit)?,
    ) {
        operationMutex.withLock {
            // A null VIN returns without connecting. A non-null VIN must be canonical and have a
            // saved key that is PAIRED.
            val targetVin = vin?.let(::requireCanonicalVin) ?: return
            val targetKey = requireSavedKey(targetVin)
            if (targetKey.pairingStatus != StoredPairingStatus.PAIRED) {
                throw TeslaBleException("vehicle_key_not_authorized", retryable = false)
            }
            val currentTransport = transport.state.value
            // CONNECTING counts as connected here, so an in-progress link to the same VIN is not
            // restarted unless reauthentication is forced.
            val connectedPhase =
                currentTransport.phase == TeslaBleLinkPhase.READY ||
                    currentTransport.phase == TeslaBleLinkPhase.CONNECTING ||
                    currentTransport.phase == TeslaBleLinkPhase.CONNECTED ||
                    currentTransport.phase == TeslaBleLinkPhase.SERVICE_DISCOVERED
            if (
                forceReauthentication || !connectedPhase || currentTransport.vin != targetVin
            ) {
                establishConnectedSessionLocked(targetVin, force = forceReauthentication, onConnected)
            }
        }
    }

    override suspend fun sendCommand(
        vin: String,
        command: TeslaVehicleCommand,
    ): TeslaVehicleCommandResponse = operationMutex.withLock {
        val canonicalVin = requireCanonicalVin(vin)
        requireProtocol()
        val key = keyStore.keyForVin(canonicalVin)
        if (key?.pairingStatus != StoredPairingStatus.PAIRED) {
            throw TeslaBleException("vehicle_key_not_authorized", retryable = false)
        }
            // Commands need READY, which is stricter than the phases connect accepts.
            if (transport.state.value.phase != TeslaBleLinkPhase.READY) {
                throw TeslaBleException("ble_write_channel_not_ready", retryable = true)
            }
            if (transport.state.value.vin != canonicalVin) {
                throw TeslaBleException("ble_vehicle_mismatch", retryable = true)
            }
        // A reconnect gives the transport a new connectionAttemptId, so a session authenticated on
        // an earlier link no longer matches and is re-established before sending.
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
                // Drive-state polls are not retried here. Their busy rejection reaches
                // readDriveState, which throws it as retryable.
                if (command != DRIVE_STATE_COMMAND) {
                    delay(1_000)
                    sendCommandOnce(canonicalVin, command)
                } else {
                    response
                }
            }
            // Session faults: drop the session and retry once.
            response is TeslaVehicleCommandResponse.Rejected &&
                response.reasonCode in RECOVERABLE_SESSION_FAULTS -> {
                // Only one retry is made. A second rejection is returned to the caller as is.
                protocol.invalidateSession(canonicalVin, command)
                sendCommandOnce(canonicalVin, command)
            }
            else -> response
        }
    }

    override suspend fun readDriveState(vin: String): VehicleDriveSnapshot? {
        val startedAt = System.nanoTime()
        // This records the calling coroutine's Job, which is null if the context has none.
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
            // Clear the field only if it still holds this request, so an overlapping later request
            // keeps its entry.
            if (activeDriveRequest === request) activeDriveRequest = null
        }
    }

    private companion object {
        val RECOVERABLE_SESSION_FAULTS = setOf(
            "tesla_protocol_fault_6",
            "tesla_protocol_fault_15",
            "tesla_protocol_fault_17",
            "tesla_protocol_fault_26",
        )

        val DRIVE_STATE_COMMAND = TeslaVehicleCommand("infotainment", "get_drive_state")
    }
}
