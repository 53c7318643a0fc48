package com.telnovel.tesla.vehicleble

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class DefaultVehicleBleManager(
    internal val transport: TeslaBleTransport,
    private val keyStore: VehicleBleKeyStore,
    internal val protocol: TeslaVehicleProtocol = KotlinTeslaVehicleProtocol(keyStore),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val pairingTimeoutMilliseconds: Long = 60_000L,
    private val diagnostic: (String) -> Unit = {},
    private val strategyLoader: suspend (String) -> TeslaBleRecoveryStrategy = {
        TeslaBleStrategyStore(AppScope.context).strategy(it).strategy
    },
    private val cachedStrategyLoader: (String) -> TeslaBleRecoveryStrategy? = {
        TeslaBleStrategyStore(AppScope.context).cachedStrategy(it)
    },
    private val pairingSessionDelayMilliseconds: () -> Long = {
        DiagnosticOverrides.pairingSessionDelayMilliseconds() ?: PAIRING_SESSION_DELAY_MILLIS
    },
) : VehicleBleManager, AutoCloseable {
    private val mutableState = MutableStateFlow<VehiclePairingState>(VehiclePairingState.Idle)
    override val state: StateFlow<VehiclePairingState> = mutableState.asStateFlow()
    override val linkState: StateFlow<TeslaBleLinkState> = transport.state
    private val mutableAvailability = MutableStateFlow(BluetoothAvailability.NOT_DETERMINED)
    override val availability: StateFlow<BluetoothAvailability> = mutableAvailability.asStateFlow()
    private val operationMutex = Mutex()
    @Volatile
    private var pairingVerificationJob: Job? = null
    private var pairingVerificationVin: String? = null
    @Volatile
    private var automaticConnectionJob: Job? = null
    @Volatile
    private var pendingPairing: PendingPairing? = null
    private var pairingTimeoutJob: Job? = null
    private var pairingAttemptSequence = 0
    @Volatile
    private var authorizationVin: String? = null
    @Volatile
    private var activeDriveRequest: Job? = null
    private var sessionRecoveryJob: Job? = null
    @Volatile
    private var selectedVin: String? = null
    @Volatile
    private var infotainmentBootstrapJob: Job? = null
    @Volatile
    private var authenticatedConnectionAttemptId: Int? = null
    @Volatile
    private var strategy = TeslaBleRecoveryStrategy()
    private var strategyRefreshJob: Job? = null

    init {
        // Transport state is collected for the manager's lifetime; it ends only when scope is
        // cancelled.
        scope.launch {
            transport.state.collect(::acceptTransportState)
        }
        // UNDISPATCHED runs this coroutine in the constructing thread up to its first suspension,
        // so the frame collector is subscribed before init returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            transport.incomingFrames.collect(::acceptUnsolicitedFrame)
        }
    }


    override fun refreshAvailability() {
        transport.refreshAvailability()
    }

    override fun setForeground(foreground: Boolean) {
        transport.setForeground(foreground)
        transport.refreshAvailability()
        // Strategies refresh only when coming to the foreground, and only once a VIN is selected.
        if (foreground) selectedVin?.let(::refreshStrategy)
    }

    // Only the selected VIN gets the loaded strategy; any other VIN gets defaults.
    override fun recoveryStrategy(vin: String): TeslaBleRecoveryStrategy =
        if (selectedVin == vin) strategy else TeslaBleRecoveryStrategy()

    private fun refreshStrategy(vin: String) {
        // A newer refresh replaces an older one, so a slow earlier load cannot overwrite a later
        // result.
        strategyRefreshJob?.cancel()
        // The cached strategy is applied at once, so the transport has something to use while the
        // fresh load runs.
        cachedStrategyLoader(vin)?.let {
            strategy = it
            transport.updateRecoveryStrategy(it)
        }
        strategyRefreshJob = scope.launch {
            // Cancellation is rethrown so the job still stops when cancelled; any other failure or
            // a null result keeps the current strategy.
            val loaded = runCatching { strategyLoader(vin) }
                .getOrElse { if (it is CancellationException) throw it else null }
                ?: return@launch
            // The selection may have changed during the load, and a result for a VIN that is no
            // longer selected is dropped.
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

    // A VIN that fails canonical validation, or a key store failure, gives null instead of
    // throwing.
    override fun storedKey(vin: String): StoredVehicleKey? =
        runCatching { keyStore.keyForVin(vin.requireCanonicalVin()) }.getOrNull()

    override fun selectedPairedVin(): String? = keyStore.selectedPairedVin()

    override fun selectPairedVin(vin: String?) {
        keyStore.selectPairedVin(vin)
    }

    override suspend fun startConnection(vin: String) {
        // coroutineScope keeps this call suspended until every child launched in it has finished.
        coroutineScope { startConnection(vin, true) }
    }

    private class PendingPairing(
        val vin: String,
        val id: Int,
        val isCurrent: () -> Boolean,
    ) {
        /**
         * Volatile because this flag is written and read from different threads.
         */
        @Volatile
        var requestSent = false
    }


    private companion object {
        const val PAIRING_SYNC_ATTEMPTS = 3
        const val PAIRING_SYNC_RETRY_DELAY_MILLIS = 750L
        const val VCSEC_BUSY_RETRY_DELAY_MILLIS = 1_000L
        const val PAIRING_SESSION_DELAY_MILLIS = 2_500L
        const val COMMAND_RESPONSE_TIMEOUT_MILLIS = 10_000L
        const val DRIVE_RESPONSE_TIMEOUT_MILLIS = 3_000L
        val WAKE_COMMAND = TeslaVehicleCommand("vehicle_security", "wake")
        val DRIVE_STATE_COMMAND =
            TeslaVehicleCommand("infotainment", "get_drive_state")
        val RECOVERABLE_SESSION_FAULTS = setOf(
            "tesla_protocol_fault_6",
            "tesla_protocol_fault_15",
            "tesla_protocol_fault_17",
            "tesla_protocol_fault_26",
        )
    }
}
