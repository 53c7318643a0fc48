/*
 * Turns realtime JSON text for one vehicle into lists of HomeRealtimeEvent, keeping the last
 * accepted sequence number between calls. A ready message must come before any change message: it
 * sets the sequence and asks for a snapshot. Later changes numbered at or below the stored
 * sequence are ignored. A gap in the numbering or an explicit snapshotRequired flag puts
 * SnapshotRequired ahead of the event.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.decodeFleetGearObservation
import com.telnovel.tesla.data.decodeTeslaDashboardMedia
import org.json.JSONException
import org.json.JSONObject

internal class HomeRealtimeProtocol(private val vin: String) {
    /**
     * Null until a ready message arrives. Every ready message overwrites it, even with a lower
     * number.
     */
    private var lastSequence: Long? = null

    @Throws(JSONException::class)
    fun consume(text: String): List<HomeRealtimeEvent> {
        val root = JSONObject(text)
        require(root.optInt("protocolVersion", -1) == 1) { "realtime_protocol_version" }
        val type = root.optString("type")
        // Heartbeat and authorization messages return before the vin and sequence checks, so they
        // need neither field.
        if (type == "heartbeat") return listOf(HomeRealtimeEvent.Ignored)
        if (type == "authorization.invalid") return listOf(HomeRealtimeEvent.AuthorizationInvalid)
        require(type in setOf("ready", "vehicle.changed", "charging.changed")) { "realtime_type" }
        // The vin match ignores case. A mismatch throws IllegalArgumentException, like the other
        // require checks.
        require(root.optString("vin").equals(vin, true)) { "realtime_vin" }
        val sequence = root.optLong("sequence", -1L)
        require(sequence >= 0L) { "realtime_sequence" }
        if (type == "ready") {
            lastSequence = sequence
            return listOf(HomeRealtimeEvent.Ready, HomeRealtimeEvent.SnapshotRequired)
        }
        val previous = lastSequence ?: throw IllegalArgumentException("realtime_ready_required")
        // Duplicates and stale replays are dropped without changing lastSequence. For example,
        // with previous 7, a sequence of 7 or 5 is ignored.
        if (sequence <= previous) return listOf(HomeRealtimeEvent.Ignored)
        // A skipped sequence number means updates were missed and a fresh snapshot is needed.
        val gap = sequence != previous + 1
        lastSequence = sequence
        val event = if (type == "vehicle.changed") {
            val fleetGear = decodeFleetGearObservation(
                root.optJSONObject("patch")?.opt("gear"),
                root.opt("timestamp"),
                root.opt("gearObservedAt")
            )
            val fleetMedia = if (root.optString("field") == "MediaNowPlayingTitle") {
                // Media is kept only when it decodes and carries a capture time.
                decodeTeslaDashboardMedia(root.optJSONObject("media"))?.takeIf { it.capturedAt != null }
            } else {
                null
            }
            HomeRealtimeEvent.VehicleChanged(
                field = root.optString("field"),
                hasBattery = root.optJSONObject("battery") != null,
                signalPatch = if (root.optString("field") == "LightsTurnSignal") {
                    decodeHomeSignalPatch(root.optJSONObject("patch"))
                } else {
                    emptyMap()
                },
                batteryStatus = decodeHomeBatteryStatus(root, vin),
                presentationPatch = decodeHomeVehiclePresentationPatch(root.optJSONObject("patch")),
                fleetGear = fleetGear,
                fleetMedia = fleetMedia
            )
        } else {
            HomeRealtimeEvent.ChargingChanged
        }
        // For example, with previous 4 and sequence 6 there is a gap, so the snapshot request
        // comes first and the event follows.
        return if (gap || root.optBoolean("snapshotRequired", false)) {
            listOf(HomeRealtimeEvent.SnapshotRequired, event)
        } else {
            listOf(event)
        }
    }
}
