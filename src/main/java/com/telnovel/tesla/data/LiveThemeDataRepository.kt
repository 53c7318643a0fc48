package com.telnovel.tesla.data

import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.model.NavigationSessionSnapshot
import com.telnovel.tesla.model.NavigationSnapshot
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot

import java.time.Instant

import org.json.JSONObject

/**
 * Both must be non-null and agree on title, artist, source and content identifier; isPlaying and
 * artwork are not compared.
 */
private fun isSameTeslaMediaTrack(incoming: MediaSnapshot?, current: MediaSnapshot?): Boolean =
    incoming != null && current != null &&
        incoming.title == current.title &&
        incoming.artist == current.artist &&
        incoming.source == current.source &&
        incoming.contentItemIdentifier == current.contentItemIdentifier

internal fun decodeDashboardObservation(json: String, expectedVin: String): DashboardObservation {
    val payload = JSONObject(json)
    // require throws IllegalArgumentException when ok is missing or false. A missing dashboard or
    // vin throws JSONException. The VIN is compared ignoring case.
    require(payload.optBoolean("ok", false))
    val dashboard = payload.getJSONObject("dashboard")
    require(dashboard.getString("vin").equals(expectedVin, ignoreCase = true))
    val gear = decodeFleetGearObservation(dashboard.opt("gear"), dashboard.opt("gearUpdatedAt"), dashboard.opt("gearObservedAt"))
    val media = decodeTeslaDashboardMedia(dashboard.optJSONObject("media"))
    // The newer of the gear and media times, or null when neither has one.
    val latest = listOfNotNull(gear?.observedAt, media?.capturedAt).maxOrNull()
    return DashboardObservation(gear, media, latest)
}

internal fun decodeTeslaDashboardMedia(raw: JSONObject?): TeslaDashboardMediaObservation? {
    raw ?: return null
    // A missing or unrecognised status drops the whole media observation.
    when (raw.opt("playbackStatus") as? String) {
        "playing", "paused", "stopped" -> Unit
        else -> return null
    }
    // A blank title falls back to the station name.
    val track = (raw.opt("title") as? String)?.takeIf { it.isNotBlank() } ?: raw.opt("station") as? String ?: ""
    val artist = raw.opt("artist") as? String ?: ""
    // The snapshot is null only when both the title (after the station fallback) and the artist
    // are blank.
    val media = track
        .takeIf { it.isNotBlank() || artist.isNotBlank() }
        ?.let {
            MediaSnapshot(
                title = it,
                artist = artist,
                playing = raw.opt("playbackStatus") == "playing",
                source = raw.opt("source") as? String ?: "",
                contentItemIdentifier = raw.opt("contentItemIdentifier") as? String,
                artworkUrl = (raw.opt("artworkUrl") as? String)?.takeIf { url -> url.isNotBlank() },
            )
        }
    return TeslaDashboardMediaObservation(
        track = media,
        capturedAt = (raw.opt("capturedAt") as? String)?.let { runCatching { Instant.parse(it) }.getOrNull() },
        retainEmptyPlayingMedia = media == null && raw.opt("playbackStatus") == "playing",
    )
}

/**
 * A body that is not valid JSON counts as not denied.
 */
private fun isDashboardVehicleDenied(body: String): Boolean = runCatching {
    JSONObject(body).optString("error") in setOf("tesla_account_vehicle_mismatch", "tesla_selected_vehicle_required")
}.getOrDefault(false)

fun decodeDashboardSignals(json: String, expectedVin: String): Pair<Boolean?, Boolean?> {
    val payload = JSONObject(json)
    require(payload.optBoolean("ok", false))
    val dashboard = payload.getJSONObject("dashboard")
    require(dashboard.getString("vin").equals(expectedVin, ignoreCase = true))
    // Each signal is null unless its field holds a JSON boolean.
    return ((dashboard.opt("leftTurnSignalActive") as? Boolean) to (dashboard.opt("rightTurnSignalActive") as? Boolean))
}

private fun ThemeDataSnapshot.latestMeasurementTimestamp(): Instant? =
    listOfNotNull(speedUpdatedAt, vehicleDriveUpdatedAt, currentLocation?.capturedAt).maxOrNull()

fun emptyLiveSnapshot(now: Instant): ThemeDataSnapshot =
    ThemeDataSnapshot(
        PresentationSource.LIVE,
        false,
        false,
        null, null, null, null, null, null, null, null, null, null,
        emptyNavigation("vehicle"),
        emptyNavigation("phone"),
        NavigationSessionSnapshot(
            active = false,
            waitingForFreshGps = false,
            destinationName = "",
            mapProvider = null,
        ),
        null, null, null, null, null, null, null,
        now,
        null,
    )

private fun emptyNavigation(source: String) = NavigationSnapshot(
    active = false,
    source = source,
    destination = "",
    remainingMeters = null,
    remainingSeconds = null,
    arrivalBatteryPercent = null,
)

/**
 * NAVIGATION alone also keeps current trip state alive.
 */
internal fun needsCurrentTrip(requirements: Set<ThemeDataRequirement>): Boolean =
    ThemeDataRequirement.CURRENT_TRIP in requirements || ThemeDataRequirement.NAVIGATION in requirements
