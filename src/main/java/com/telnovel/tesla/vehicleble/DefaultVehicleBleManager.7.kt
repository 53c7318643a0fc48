package com.telnovel.tesla.vehicleble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultVehicleBleManager(
    private val transport: TeslaBleTransport,
    private val keyStore: VehicleBleKeyStore,
    private val protocol: TeslaVehicleProtocol,
    private val scope: CoroutineScope,
    private val diagnostic: (String) -> Unit,
) : VehicleBleManager, AutoCloseable {
    private class PendingPairing(
        val vin: String,
        val id: Int,
        val isCurrent: () -> Boolean,
    ) {
        /**
         * Read by link updates that run apart from the code that sends the request.
         */
        @Volatile
        var requestSent: Boolean = false
    }

    @Volatile
    private var authenticatedConnectionAttemptId: Int? = null

    @Volatile
    private var authorizationVin: String? = null

    @Volatile
    private var infotainmentBootstrapJob: Job? = null

    @Volatile
    private var pairingVerificationJob: Job? = null

    @Volatile
    private var pendingPairing: PendingPairing? = null

    @Volatile
    private var selectedVin: String? = null

    private val mutableState =
        MutableStateFlow<VehiclePairingState>(VehiclePairingState.Idle)
    private val mutableAvailability =
        MutableStateFlow(BluetoothAvailability.UNAVAILABLE)
    private val operationMutex = Mutex()

    // Maps a transport link update onto the pairing state and starts the follow-up work it needs.
    private fun acceptTransportState(link: TeslaBleLinkState) {
        diagnostic(
            "link_state phase=${link.phase} availability=${link.availability} retry=${link.reconnectAttempt} reason=${link.failureCode ?: "none"}",
        )
        mutableAvailability.value = link.availability
        // Read before the state changes below, so the abandonment check applies to the pairing
        // that was pending when this update arrived.
        val linkPending = pendingPairing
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
            // Sessions tied to the dropped link are discarded so they are not reused on the next
            // connection.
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
            // Nothing to do without a selected VIN or once that VIN is authorized.
            if (vin == null || authorizationVin == vin) return
            val currentKey = keyStore.keyForVin(vin)
            if (currentKey?.pairingStatus == StoredPairingStatus.PAIRED) {
                scope.launch {
                    operationMutex.withLock {
                        // The mutex may be acquired well after this update, so every condition is
                        // checked again against current state before authenticating.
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
                        // The same connection attempt is already authenticated, so the session is
                        // not set up a second time for one link.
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
            mutableState.value = VehiclePairingState.Idle
        }
        if (link.availability != BluetoothAvailability.READY || link.phase != TeslaBleLinkPhase.READY) {
            infotainmentBootstrapJob?.cancel()
            val verificationJob = pairingVerificationJob
            if (verificationJob != null) {
                verificationJob.cancel()
                // When Bluetooth itself is off, the Unavailable state set above is kept instead of
                // Failed.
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
        // The link is still ready for the same VIN, so the sent request stays valid.
        if (
            link.availability == BluetoothAvailability.READY &&
            link.phase == TeslaBleLinkPhase.READY &&
            link.vin == linkPending.vin
        ) {
            return
        }
        scope.launch {
            operationMutex.withLock {
                // Compared by identity, so a pairing started after this update is left alone.
                if (pendingPairing !== linkPending) return@withLock
                clearPendingPairing()
                // The stored key is reset only while the pairing still reports itself current.
                if (linkPending.isCurrent()) resetPendingKey(linkPending.vin)
                // An Unavailable state is kept, since it already explains the failure.
                if (mutableState.value !is VehiclePairingState.Unavailable) {
                    mutableState.value = VehiclePairingState.Failed(
                        link.failureCode ?: "ble_disconnected",
                        retryable = true,
                    )
                }
            }
        }
    }
}
