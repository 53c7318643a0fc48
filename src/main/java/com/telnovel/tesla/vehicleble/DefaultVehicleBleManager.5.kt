package com.telnovel.tesla.vehicleble

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow

class DefaultVehicleBleManager(private val context: Context, private val store: VehicleCredentialStore, private val factory: VehicleCredentialFactory? = null, private val factoryProvider: (() -> VehicleCredentialFactory?)? = null, transportFactory: VehicleBleTransportFactory = VehicleBleTransportFactory { callback -> AndroidBleTransport(context, callback) }, protocolFactory: (VehicleCredentialStore, TeslaBleTransport, VehicleDiagnosticSink?) -> TeslaVehicleProtocol = ::AndroidTeslaBleVehicleProtocol, private val diagnosticSink: VehicleDiagnosticSink? = null, private val controlDataDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate) : VehicleBleManager, AutoCloseable {
    @Volatile
    private var activeDriveRequest: Job? = null

    @Volatile
    private var authorizationVin: String? = null

    @Volatile
    private var selectedVin: String? = null

    private val transport: TeslaBleTransport = transportFactory.create { request ->
        handleCredentialRequest(request)
    }
    private val protocol: TeslaVehicleProtocol = protocolFactory(store, transport, diagnosticSink)
    private val scope: CoroutineScope
    private val diagnostic: (String) -> Unit
    private val mutableState: MutableStateFlow<VehiclePairingState>
    private val operationMutex: Mutex = Mutex()

    @Volatile
    private var strategy: TeslaBleRecoveryStrategy

    override suspend fun recoverConnection(vin: String, level: VehicleBleRecoveryLevel) {
        val canonicalVin = vin.requireCanonicalVin()
        // Recovery applies only to the selected VIN, and is skipped while that same VIN is the
        // authorizationVin.
        if (selectedVin != canonicalVin || authorizationVin == canonicalVin) return
        val key = storedKey(canonicalVin)
        if (key?.pairingStatus != StoredPairingStatus.PAIRED) return
        // Any running drive request is cancelled before waiting on the lock.
        activeDriveRequest?.cancel()
        try {
            operationMutex.withLock {
                // Checked again under the lock, because selection or authorization can change
                // while waiting for it.
                if (selectedVin != canonicalVin || authorizationVin == canonicalVin) return
                diagnostic("data_recovery level=$level")
                transport.clearReceiveBuffer()
                when {
                    // A soft probe is tried only on a READY link; every other level or phase takes
                    // the full reconnect path below.
                    level == VehicleBleRecoveryLevel.SOFT_PROBE &&
                        transport.state.value.phase == TeslaBleLinkPhase.READY -> {
                        runCatching {
                            withTimeout(strategy.watchdogIdleTimeoutMilliseconds) {
                                // A failed or timed-out wake is ignored so the session is still
                                // rebuilt; only non-timeout cancellation propagates.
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
                        protocol.invalidateSessions(canonicalVin)
                        mutableState.value = VehiclePairingState.Connecting
                        transport.disconnect()
                        if (level == VehicleBleRecoveryLevel.RECONNECT) {
                            delay(strategy.recoveryReconnectDelayMilliseconds)
                        }
                        // Rechecked after the disconnect and optional delay, since another VIN may
                        // have been selected meanwhile.
                        if (selectedVin == canonicalVin) {
                            transport.connect(
                                vin = canonicalVin,
                                remoteAddress = if (level == VehicleBleRecoveryLevel.REBUILD) {
                                    // REBUILD connects without the stored remote address; other
                                    // levels reuse it.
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
                // Runs even when recovery threw. Non-cancellation failures of this restart are
                // discarded.
                scope.launch {
                    runCatching { startConnection(canonicalVin) }
                        .onFailure { error -> if (error is CancellationException) throw error }
                }
            }
        }
    }
}
