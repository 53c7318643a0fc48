/*
 * Moves an OBD adapter connection through its phases and publishes each step as an ObdState. The
 * transport reports scan results, link states and raw bytes here. Bytes go to an ELM327 session,
 * which writes commands back through sendCommand and then reports readiness and readings. One
 * scheduler timer at a time guards scanning, connecting and initializing. halt cancels that timer
 * and tears down the session and transport before every scan, connect, stop or failure. Events go
 * to a bounded log that diagnosticReport includes.
 */
package com.telnovel.tesla.data.obd

import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class ObdSessionRepository(
    private val transport: ObdTransport,
    private val scheduler: ObdScheduler,
    private val rememberedDevices: ObdRememberedDeviceStore,
    private val permissionsGranted: () -> Boolean,
    private val wallClock: () -> Instant = { Instant.now() }
) : ObdRepository, ObdTransport.Listener, ObdElm327Session.Listener {
    private val mutableState = MutableStateFlow(ObdState())
    override val state: StateFlow<ObdState> = mutableState.asStateFlow()
    private val events = ArrayDeque<JSONObject>()
    // The session reports back to this class and logs through record, so its events share the same
    // bounded log.
    private val session = ObdElm327Session(scheduler, this, ::record, wallClock)
    private var brand: String? = null
    private var foreground = false
    private var legalAccepted = false
    // Holds the single pending timeout. restartTimer and halt replace or cancel it.
    private var timer: ObdCancellation? = null

    init {
        // Registering in init routes transport callbacks here from construction on.
        transport.listener = this
    }

    private fun update(change: (ObdState) -> ObdState) {
        mutableState.value = change(mutableState.value)
    }

    private fun record(event: String, fields: Map<String, Any?>) {
        events.addLast(JSONObject().put("event", event).put("uptimeMs", scheduler.nowMilliseconds())
            .put("fields", JSONObject(fields.mapValues { it.value?.toString() })))
        // Only the newest 500 events are kept, and the oldest are dropped first.
        while (events.size > 500) events.removeFirst()
    }

    private fun restartTimer(delayMilliseconds: Long, action: () -> Unit) {
        timer?.cancel()
        timer = scheduler.schedule(delayMilliseconds, action)
    }

    override fun setContext(brand: String?, foreground: Boolean, legalAccepted: Boolean) {
        val changed = brand != this.brand
        this.brand = brand
        this.foreground = foreground
        this.legalAccepted = legalAccepted
        // Stops when the context no longer allows a connection. It also stops when the brand
        // changes while a connection is tied to a brand. A brand change during connecting, when
        // connectionBrand is still null, does not stop it.
        if (brand == null || !foreground || !legalAccepted || (changed && mutableState.value.connectionBrand != null)) stop()
    }

    override fun restoreConnectionWhenActive() {
        val brand = brand ?: return
        val phase = mutableState.value.phase
        if (!foreground || !legalAccepted || !permissionsGranted()) return
        // Reconnects only from idle or failed, so an active scan or connection is never
        // interrupted.
        if (phase != ObdPhase.IDLE && phase != ObdPhase.FAILED) return
        val identifier = rememberedDevices.deviceForBrand(brand) ?: return
        // Only the identifier is remembered, so the device name is empty.
        connectDevice(ObdDevice(identifier, ""))
    }

    override fun startScan() {
        halt()
        // halt runs first, so even a denied scan ends any earlier connection.
        if (!permissionsGranted()) return update { it.copy(phase = ObdPhase.FAILED, statusCode = "bluetooth_denied") }
        update { it.copy(phase = ObdPhase.SCANNING, statusCode = "scanning", devices = emptyList(), selectedDevice = null) }
        record("scan_started", emptyMap())
        // After 12 s still scanning, the scan ends as idle. The status is no_devices when nothing
        // was found, else scan_finished.
        restartTimer(12_000L) {
            if (mutableState.value.phase == ObdPhase.SCANNING) {
                transport.disconnect()
                update { it.copy(phase = ObdPhase.IDLE, statusCode = if (it.devices.isEmpty()) "no_devices" else "scan_finished") }
            }
        }
        transport.startScan()
    }

    override fun connectDevice(device: ObdDevice) {
        halt()
        // The snapshot and connectionBrand are cleared so the previous connection's readings are
        // not shown.
        update { it.copy(phase = ObdPhase.CONNECTING, statusCode = "connecting", selectedDevice = device,
            snapshot = ObdSnapshot(), connectionBrand = null) }
        record("connect", mapOf("device" to device.identifier))
        // Connecting gets 20 s. After that the phase fails with connection_timeout unless the
        // transport has moved it on.
        restartTimer(20_000L) {
            if (mutableState.value.phase == ObdPhase.CONNECTING) fail("connection_timeout")
        }
        transport.connectDevice(device)
    }

    override fun leaveSettings() {
        if (mutableState.value.phase == ObdPhase.SCANNING) stop()
    }

    override fun stop() {
        // The phase is captured before halt. Stopping from idle or failed leaves the state alone,
        // so a failure code stays visible.
        val wasActive = mutableState.value.phase != ObdPhase.IDLE && mutableState.value.phase != ObdPhase.FAILED
        halt()
        if (wasActive) update { it.copy(phase = ObdPhase.IDLE, statusCode = "stopped", snapshot = ObdSnapshot(), connectionBrand = null) }
    }

    private fun halt() {
        timer?.cancel()
        timer = null
        session.stop()
        // Order: cancel the timer, stop the session, then disconnect the transport.
        transport.disconnect()
    }

    private fun fail(code: String) {
        record("failure", mapOf("code" to code))
        halt()
        update { it.copy(phase = ObdPhase.FAILED, statusCode = code, snapshot = ObdSnapshot(), connectionBrand = null) }
    }

    override fun diagnosticReport(): String {
        val current = mutableState.value
        return JSONObject()
            .put("phase", current.phase.name)
            .put("statusCode", current.statusCode)
            .put("device", current.selectedDevice?.identifierSuffix)
            .put("session", JSONObject(session.diagnosticSummary().mapValues { it.value?.toString() }))
            .put("events", JSONArray(events.toList()))
            .toString()
    }

    // FAILED is ignored once idle or failed, so a failure is not recorded twice. INITIALIZING is
    // accepted only from CONNECTING. It sets a 60 s timeout and starts the session with a fresh
    // random id. Any other phase only updates the status code while scanning or connecting.
    override fun onState(phase: ObdPhase, code: String) {
        val current = mutableState.value.phase
        when (phase) {
            ObdPhase.FAILED -> if (current != ObdPhase.IDLE && current != ObdPhase.FAILED) fail(code)
            ObdPhase.INITIALIZING -> if (current == ObdPhase.CONNECTING) {
                update { it.copy(phase = ObdPhase.INITIALIZING, statusCode = code) }
                restartTimer(60_000L) {
                    if (mutableState.value.phase == ObdPhase.INITIALIZING) fail("timeout")
                }
                session.start(UUID.randomUUID().toString())
            }
            else -> if (current == ObdPhase.SCANNING || current == ObdPhase.CONNECTING) update { it.copy(statusCode = code) }
        }
    }

    override fun onDevice(device: ObdDevice) {
        if (mutableState.value.phase != ObdPhase.SCANNING) return
        // A device already listed is replaced by identifier and moved to the end.
        update { state -> state.copy(devices = state.devices.filterNot { it.identifier == device.identifier } + device) }
    }

    override fun onData(data: ByteArray) = session.receiveData(data)

    override fun sendCommand(command: String) = transport.writeData(command.toByteArray(Charsets.US_ASCII))

    override fun onReady(speedSupported: Boolean, rpmSupported: Boolean) {
        // Readiness clears the initialization timeout. It remembers the device for the brand,
        // which restoreConnectionWhenActive later reads.
        timer?.cancel()
        timer = null
        val device = mutableState.value.selectedDevice
        brand?.let { brand -> device?.let { rememberedDevices.remember(brand, it.identifier) } }
        update { it.copy(phase = ObdPhase.READING, statusCode = "reading", speedSupported = speedSupported,
            rpmSupported = rpmSupported, connectionBrand = brand) }
    }

    override fun onReading(pid: Int, value: Double, requestedAtUptimeMilliseconds: Long) {
        val now = wallClock()
        update { state ->
            val snapshot = if (pid == 13) {
                state.snapshot.copy(speedKilometersPerHour = value, speedUpdatedAt = now,
                    speedSampleUptimeMilliseconds = requestedAtUptimeMilliseconds)
            } else {
                state.snapshot.copy(engineRPM = value, engineRPMUpdatedAt = now,
                    engineRPMSampleUptimeMilliseconds = requestedAtUptimeMilliseconds)
            }
            // The new snapshot is passed through expire with the scheduler's current uptime before
            // it is published.
            state.copy(snapshot = snapshot.expire(scheduler.nowMilliseconds()))
        }
    }

    override fun onFailure(code: String) = fail(code)
}
