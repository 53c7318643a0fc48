/*
 * Turns ThemeDataSnapshot values into the version-2 JSON payload a web dashboard reads, and serves
 * the PNG images that payload points to. Work is tied to a Session named by a host session id:
 * reset swaps in a fresh Session, and payload or imageBytes calls carrying a stale id get an empty
 * object or null. encode walks the snapshot and calls reference for each image field; reference
 * loads, recolors, PNG-encodes and caches the bitmap under a key of its source and treatment.
 * Entries used in neither this nor the previous encode are evicted at the end. Both public readers
 * lock the Session, so encoding and image reads don't interleave.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.core.content.res.ResourcesCompat
import com.telnovel.tesla.model.DashboardWeatherCondition
import com.telnovel.tesla.model.NavigationSnapshot
import com.telnovel.tesla.model.NavigationTrafficSection
import com.telnovel.tesla.model.NavigationTrafficSnapshot
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.forecastFor
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

internal const val WebV2Origin = "https://app-origin.example"
internal const val WebV2EntryUrl = "$WebV2Origin/bundle/index.html"

/** Maps a maneuver name or numeric code to its numeric maneuver type; unknown names map to 0. */
internal fun webV2ManeuverType(type: String): Int = when (val number = type.toIntOrNull()) {
    // Non-numeric names are matched after hyphens become underscores, so "turn-left" and
    // "turn_left" both give 3, while a numeric string such as "12" passes through unchanged.
    null -> when (type.replace('-', '_')) {
        "straight" -> 2
        "turn_left" -> 3
        "turn_right" -> 4
        "slight_left" -> 5
        "slight_right" -> 6
        "sharp_left" -> 7
        "sharp_right" -> 8
        "uturn", "u_turn" -> 9
        "keep_left" -> 10
        "keep_right" -> 11
        "roundabout" -> 12
        "roundabout_enter" -> 12
        "roundabout_exit" -> 13
        "slow" -> 14
        "ramp" -> 15
        "tunnel" -> 16
        "toll_gate" -> 17
        "ferry" -> 18
        "ferry_leave" -> 19
        "service_area" -> 20
        "fork_middle" -> 21
        "waypoint" -> 22
        "destination" -> 23
        "fork_left" -> 24
        "fork_right" -> 25
        "middle_road" -> 26
        "dedicated_left" -> 27
        "dedicated_right" -> 28
        "left_road" -> 29
        "right_road" -> 30
        "main_road" -> 31
        "side_road" -> 32
        "exit" -> 33
        "complex_intersection" -> 35
        "continue" -> 36
        "main_road_keep_left" -> 37
        "main_road_keep_right" -> 38
        else -> 0
    }
    else -> number
}

class WebV2Resources(
    private val bitmapLoader: (String?, String?) -> Bitmap?,
) {
    constructor(context: Context) : this({ asset, filePath -> decodeWebV2Image(context, asset, filePath) })

    /**
     * A cached PNG: id is the random UUID that appears in its URL and that imageBytes searches
     * for, and reference is the JSON handed to the page.
     */
    private data class Image(val id: String, val reference: JSONObject, val bytes: ByteArray)

    /**
     * images maps cache keys to PNGs in insertion order; current collects keys touched by the
     * running encode and previous holds those of the last one, and together they decide eviction;
     * trafficSections memoizes the last encoded section list.
     */
    private class Session(val id: String) {
        val images = LinkedHashMap<String, Image>()
        var previous = emptySet<String>()
        val current = mutableSetOf<String>()
        var trafficSections: Pair<List<NavigationTrafficSection>, JSONArray>? = null
    }

    /**
     * Volatile so a reset on one thread is seen by payload and imageBytes on another; both compare
     * against it before taking the lock and again inside it.
     */
    @Volatile
    private var session = Session("")

    /**
     * Replacing the Session drops every cached image at once, and requests carrying the old id
     * stop getting data.
     */
    fun reset(sessionId: String) {
        session = Session(sessionId)
    }

    /**
     * Looks a PNG up by its UUID id, not by cache key, in the current session; gives null if the
     * session was reset before or while the lock was taken, or if the image was evicted.
     */
    fun imageBytes(requestSession: String, id: String): ByteArray? {
        val active = session.takeIf { it.id == requestSession } ?: return null
        return synchronized(active) {
            if (active !== session) return@synchronized null
            active.images.values.firstOrNull { it.id == id }?.bytes
        }
    }

    /**
     * Returns the image's JSON reference, or JSONObject.NULL when neither source is given or any
     * load, size or encoding step fails.
     */
    private fun reference(
        session: Session,
        asset: String?,
        filePath: String? = null,
        treatment: String = "plain",
    ): Any {
        if (asset.isNullOrBlank() && filePath.isNullOrBlank()) return JSONObject.NULL
        val file = filePath?.let(::File)
        // The key joins asset, path, the file's modification time and length, and treatment, so a
        // file rewritten in place gets a fresh entry; for a missing file both values read as 0.
        val key = listOf(asset, filePath, file?.lastModified(), file?.length(), treatment)
            .joinToString("|")
        // Marked as used before the cache lookup, so a cache hit survives the eviction at the end
        // of encode.
        session.current += key
        session.images[key]?.let { return it.reference }
        // Once 64 images are cached, new keys give null until eviction frees room, while already
        // cached keys still resolve above.
        if (session.images.size >= MAX_IMAGES_PER_SESSION) return JSONObject.NULL
        val source = bitmapLoader(asset, filePath) ?: return JSONObject.NULL
        // Empty sources and any side over 2048 px are recycled and rejected before further work.
        if (source.width !in 1..2048 || source.height !in 1..2048) {
            source.recycle()
            return JSONObject.NULL
        }
        // Color treatments:
        //   plain — original pixels;
        //   white — pure white over the source alpha;
        //   lane  — white with an opacity derived from luminance and alpha,
        //           clamped to [0.6, 1.0].
        val bitmap = when (treatment) {
            "white" -> {
                // SRC_IN with white keeps only the source's alpha and replaces its color, so any
                // icon becomes a white silhouette of the same shape.
                val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
                Canvas(output).drawBitmap(source, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                })
                source.recycle()
                output
            }
            "lane" -> {
                // Opacity works out to luminance times alpha plus 0.1, clamped to 0.6..1.0, using
                // the Rec. 709 luminance weights; e.g. opaque white gives 1.1 clamped to 1.0 and
                // output alpha 255, opaque black gives 0.6 and alpha 153, a fully transparent
                // pixel stays 0.
                val pixels = IntArray(source.width * source.height)
                source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
                for (index in pixels.indices) {
                    val pixel = pixels[index]
                    // ushr keeps the alpha byte unsigned; a plain shr would sign-extend it for
                    // alpha of 128 or more and give a negative value.
                    val alpha = (pixel ushr 24) / 255.0
                    val red = (pixel ushr 16) and 255
                    val green = (pixel ushr 8) and 255
                    val blue = pixel and 255
                    val luminance = (red * 0.2126 + green * 0.7152 + blue * 0.0722) / 255.0
                    val opacity = ((luminance * alpha - 0.5) * 0.4 / 0.4 + 0.6)
                        .coerceIn(0.6, 1.0)
                    val output = (alpha * opacity * 255.0).roundToInt().coerceIn(0, 255)
                    // Packs the computed alpha into the top byte with red, green and blue all at
                    // 255.
                    pixels[index] = (output shl 24) or 0xFFFFFF
                }
                Bitmap.createBitmap(pixels, source.width, source.height, Bitmap.Config.ARGB_8888)
                    .also { source.recycle() }
            }
            else -> source
        }
        val width = bitmap.width
        val height = bitmap.height
        // The bitmap is recycled in finally whether compress succeeds, returns false or throws; a
        // false return makes reference give null.
        val png = try {
            ByteArrayOutputStream().use {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) {
                    return JSONObject.NULL
                }
                it.toByteArray()
            }
        } finally {
            bitmap.recycle()
        }
        // A single PNG over 8,388,608 bytes (8 MiB) is rejected, and so is one that would push the
        // session's cached total over 33,554,432 bytes (32 MiB).
        if (png.size > 8_388_608) return JSONObject.NULL
        val totalBytes = session.images.values.sumOf { it.bytes.size.toLong() } +
            png.size.toLong()
        if (totalBytes > 33_554_432L) return JSONObject.NULL
        // The URL carries the session id and a random UUID, and imageBytes later finds the image
        // by this same id.
        val id = UUID.randomUUID().toString()
        val obj = JSONObject()
            .put("id", id)
            .put("session", session.id)
            .put("url", "https://maodou-dashboard.local/images/${session.id}/$id.png")
            .put("mime", "image/png")
            .put("width", width)
            .put("height", height)
        session.images[key] = Image(id, obj, png)
        return obj
    }

    /**
     * Returns an empty JSONObject when sessionId isn't the current session, or when a reset
     * replaced it before the lock or while encoding ran.
     */
    fun payload(
        snapshot: ThemeDataSnapshot,
        sessionId: String,
        speedUnit: SpeedUnitPreference,
        locale: Locale = Locale.getDefault(),
    ): JSONObject {
        val active = session.takeIf { it.id == sessionId } ?: return JSONObject()
        return synchronized(active) {
            if (active !== session) return@synchronized JSONObject()
            encode(active, snapshot, speedUnit, locale).takeIf { active === session } ?: JSONObject()
        }
    }

    /**
     * Runs under the session lock from payload: it clears and refills current, adds to images and
     * trafficSections, and evicts at the end.
     */
    private fun encode(
        session: Session,
        snapshot: ThemeDataSnapshot,
        speedUnit: SpeedUnitPreference,
        locale: Locale,
    ): JSONObject {
        // Clearing current starts a fresh record of the keys this encode touches.
        session.current.clear()
        val demo = snapshot.presentationSource != PresentationSource.LIVE
        // Age of the speed reading in seconds; negative when its timestamp lies in the future.
        val freshness = snapshot.speedUpdatedAt?.let { (Instant.now().toEpochMilli() - it.toEpochMilli()) / 1000.0 }
        // Speed from a LIVE source counts only if finite and between -1 and 3 seconds old, e.g.
        // 2.5 s passes and 3.2 s doesn't; other sources skip the age check. An unavailable speed
        // is sent as null.
        val speedAvailable = snapshot.speedKilometersPerHour?.isFinite() == true &&
            (demo || freshness != null && freshness in -1.0..3.0)
        // Guidance is terminal when the map reports it ended or recovering; no map at all counts
        // as not terminal.
        val guidanceTerminal = snapshot.navigationMap?.let {
            it.guidanceEnded || it.guidanceRecovering
        } == true
        // Maneuver, lane guidance, junction image and traffic are only sent while guidance is
        // visible.
        val guidanceVisible = snapshot.navigationActive && !snapshot.navigationWaitingForFreshGps && !guidanceTerminal
        // The map's maneuver takes precedence over the general one.
        val maneuver = (snapshot.mapManeuver ?: snapshot.maneuver).takeIf { guidanceVisible }
        val maneuverPayload = maneuver?.let {
            // Artwork tries the asset and file first, then fallbackAssetName, both painted white;
            // no artwork or two failed loads give null.
            val artwork = it.artwork?.let { image ->
                reference(
                    session,
                    image.assetName,
                    image.filePath,
                    treatment = "white",
                ).takeIf { resource ->
                    resource != JSONObject.NULL
                } ?: reference(
                    session,
                    image.fallbackAssetName,
                    treatment = "white",
                )
            } ?: JSONObject.NULL
            // Below 30 m the distance text is the localized "now" label, and a trimmed non-blank
            // road name replaces the instruction text.
            JSONObject().put("type", webV2ManeuverType(it.type))
                .put("index", it.stepIndex ?: 0)
                .put("meters", finite(it.remainingMeters))
                .put("distanceText", if (it.remainingMeters < 30.0) webV2Labels(locale).getString("now") else navigationManeuverDistanceText(it.remainingMeters, speedUnit))
                .put("instruction", it.roadName?.trim()?.takeIf(String::isNotEmpty) ?: it.instruction)
                .put("icon", artwork)
        }
        val laneGuidance = snapshot.laneGuidance.takeIf { guidanceVisible }
        val laneGuidancePayload = laneGuidance?.let {
            val images = if (it.imageFilePaths.isNotEmpty()) {
                it.imageFilePaths.map { file -> reference(session, null, file, treatment = "lane") }
            } else {
                it.imageAssetNames.map { asset -> reference(session, asset, treatment = "lane") }
            }
            // Lane guidance is all-or-nothing: an empty list or any failed lane image makes the
            // field null. File paths take precedence over asset names.
            if (images.isEmpty() || images.any { resource -> resource == JSONObject.NULL }) {
                null
            } else {
                // separatorImage may still be null on its own without dropping the lanes.
                JSONObject()
                    .put("images", JSONArray(images))
                    .put("recommendedIndexes", JSONArray(it.recommendedIndexes))
                    .put("separatorImage", reference(session, it.separatorAssetName))
            }
        }
        // Route steps are sent even when guidance isn't visible, but not once it is terminal;
        // missing text becomes empty strings and non-finite numbers become null.
        val steps = JSONArray()
        (snapshot.navigationMap?.matchedRoute?.takeIf { !guidanceTerminal }?.steps ?: emptyList()).forEach {
            steps.put(JSONObject()
                .put("index", it.index)
                .put("type", webV2ManeuverType(it.maneuverType ?: ""))
                .put("roadName", it.road ?: "")
                .put("instruction", it.instruction ?: "")
                .put("source", it.source ?: "")
                .put("distanceMeters", finite(it.distanceMeters))
                .put("durationSeconds", finite(it.durationSeconds)))
        }
        // updatedAtEpoch is fractional seconds, e.g. 1,500 ms becomes 1.5, and is null when the
        // time is unknown.
        val roadSpeedLimitInformation = snapshot.roadSpeedLimit?.let {
            JSONObject()
                .put("valid", it.valid)
                .put("source", it.source)
                .put("kilometersPerHour", it.kilometersPerHour ?: JSONObject.NULL)
                .put("updatedAtEpoch", it.updatedAt?.let { updatedAt -> updatedAt.toEpochMilli() / 1_000.0 } ?: JSONObject.NULL)
        }
        // DEMO presentations use the snapshot's demo traffic; every other source uses the map's
        // traffic.
        val navigationTraffic = if (snapshot.presentationSource == PresentationSource.DEMO) {
            snapshot.demoNavigationTraffic
        } else snapshot.navigationMap?.navigationTraffic

        // Battery prefers the exact percent when finite, then batteryPercent, then null.
        // selectedSummarySource is "vehicle" only when the phone session is inactive and the
        // vehicle's is active. The junction image is null unless guidance is visible; currentRoad
        // and nextRoad are always null.
        return JSONObject()
            .put("contractVersion", 2)
            .put("hostSessionID", session.id)
            .put("demoData", demo)
            .put("demo", JSONObject(snapshot.demoMetadata))
            .put("timestamp", snapshot.clock.toEpochMilli() / 1_000.0)
            .put("speedKilometersPerHour", if (speedAvailable) snapshot.speedKilometersPerHour else JSONObject.NULL)
            .put("speedAvailable", speedAvailable)
            .put("speedUpdatedAt", snapshot.speedUpdatedAt?.let { it.toEpochMilli() / 1_000.0 } ?: JSONObject.NULL)
            .put("acceleration", finite(snapshot.accelerationMetersPerSecondSquared))
            .put("speedUnit", if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) "mph" else "km/h")
            .put("distanceUnit", if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) "mi" else "km")
            .put("gear", snapshot.gear ?: JSONObject.NULL)
            .put("batteryPercent", snapshot.batteryPercentExact?.takeIf { value ->
                value.isFinite()
            } ?: snapshot.batteryPercent ?: JSONObject.NULL)
            .put("rangeKilometers", finite(snapshot.rangeKilometers))
            .put("powerKilowatts", finite(snapshot.powerKilowatts))
            .put("engineRPM", finite(snapshot.engineRPM))
            .put("vehicleRPMDisplayEnabled", snapshot.vehicleRPMDisplayEnabled)
            .put("vehicleBatteryDisplayEnabled", snapshot.vehicleBatteryDisplayEnabled)
            .put("vehicleGearDisplayEnabled", snapshot.vehicleGearDisplayEnabled)
            .put("vehicleBrandName", snapshot.vehicleBrandName ?: "")
            .put("vehicleBrandLogo", reference(session, snapshot.vehicleBrandLogoAssetName))
            .put("vehicleBrandSportDecoration", reference(session, snapshot.vehicleBrandSportDecorationAssetName))
            .put("vehicleDataAvailable", snapshot.vehicleDataAvailable)
            .put("vehicleBluetoothConnected", snapshot.vehicleBluetoothConnected)
            .put("tripDistanceKilometers", finite(snapshot.tripDistanceKilometers))
            .put("tripDurationSeconds", finite(snapshot.tripDurationSeconds))
            .put("drivingMode", if (snapshot.navigationActive) "navigation" else "cruise")
            .put("navigationPhase", when {
                snapshot.navigationWaitingForFreshGps -> "waiting"
                snapshot.navigationActive -> "active"
                else -> "inactive"
            })
            .put("navigationActive", snapshot.navigationActive)
            .put("navigationWaitingForFreshGPS", snapshot.navigationWaitingForFreshGps)
            .put("selectedSummarySource", if (!snapshot.navigationSession.active && snapshot.vehicleNavigation.active) "vehicle" else "phone")
            .put("vehicleNavigation", navigation(snapshot.vehicleNavigation))
            .put("phoneNavigation", navigation(snapshot.phoneNavigation))
            .put("maneuver", maneuverPayload ?: JSONObject.NULL)
            .put("junctionImage", if (guidanceVisible) reference(session, snapshot.junctionImageAssetName, snapshot.junctionImageFilePath) else JSONObject.NULL)
            .put("laneGuidance", laneGuidancePayload ?: JSONObject.NULL)
            .put("navigationSteps", steps)
            .put("currentRoad", JSONObject.NULL)
            .put("nextRoad", JSONObject.NULL)
            .put("navigationTraffic", navigationTraffic(session, navigationTraffic.takeIf { guidanceVisible }))
            .put("roadSpeedLimit", roadSpeedLimitInformation ?: JSONObject.NULL)
            .put("intervalSpeed", snapshot.intervalSpeedWebPayload() ?: JSONObject.NULL)
            .put("media", JSONObject().put("title", snapshot.media?.displayTitle ?: "")
                .put("subtitle", snapshot.media?.displayArtist ?: "")
                .put("playing", snapshot.media?.playing ?: false)
                .put("source", snapshot.media?.source ?: "vehicle")
                .put("artwork", reference(session, snapshot.media?.artworkAssetName, snapshot.media?.artworkFilePath)))
            .put("leftTurnSignalActive", snapshot.leftTurnSignalActive ?: JSONObject.NULL)
            .put("rightTurnSignalActive", snapshot.rightTurnSignalActive ?: JSONObject.NULL)
            .put("outsideTemperatureCelsius", finite(snapshot.weather?.temperatureCelsius))
            .put("insideTemperatureCelsius", finite(snapshot.insideTemperatureCelsius))
            .put("latitude", finite(snapshot.currentLocation?.latitude))
            .put("longitude", finite(snapshot.currentLocation?.longitude))
            .put("altitudeMeters", finite(snapshot.altitudeMeters))
            .put("weather", weather(snapshot))
            .put("isNight", snapshot.isNight ?: JSONObject.NULL)
            .put("sunriseEpoch", snapshot.sunriseEpoch ?: JSONObject.NULL)
            .put("sunsetEpoch", snapshot.sunsetEpoch ?: JSONObject.NULL)
            .put("nextSunsetEpoch", snapshot.nextSunsetEpoch ?: JSONObject.NULL)
            .also {
                // Keeps only keys used in this or the previous encode, so an image missing from
                // one frame survives once; toSet copies current because current is cleared at the
                // start of the next encode.
                session.images.keys.retainAll(session.previous + session.current)
                session.previous = session.current.toSet()
            }
    }

    /**
     * Returns null without weather. DEMO and PREVIEW_DEFAULT get the raw condition code and isDay;
     * other sources get the mapped condition, atmosphere fields and, with a known UTC offset, a
     * daily forecast.
     */
    private fun weather(snapshot: ThemeDataSnapshot): Any {
        val value = snapshot.weather ?: return JSONObject.NULL
        val payload = JSONObject().put("temperatureCelsius", finite(value.temperatureCelsius))
            .put("conditionCode", value.conditionCode ?: JSONObject.NULL)
            .put("updatedAtEpoch", value.updatedAt?.epochSecond ?: JSONObject.NULL)
        // isDay is the inverse of isNight, and null when isNight is unknown.
        if (
            snapshot.presentationSource == PresentationSource.DEMO ||
            snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT
        ) {
            // Demo and default-preview payloads carry no real-weather fields.
            return payload
                .put("condition", value.conditionCode ?: JSONObject.NULL)
                .put("isDay", value.isNight?.let(Boolean::not) ?: JSONObject.NULL)
        }
        val atmosphere = value.atmosphere
        // Condition codes that fromKey doesn't recognize are sent as null.
        val condition = value.conditionCode?.let(DashboardWeatherCondition::fromKey)
        // available is true only for a finite temperature; without utcOffsetSeconds neither
        // dailyForecast nor utcOffsetSeconds is emitted.
        return payload
            .put("available", value.temperatureCelsius?.isFinite() == true)
            .put("condition", condition?.webValue ?: JSONObject.NULL)
            .put("timestamp", atmosphere?.timestamp?.toEpochMilli()?.let { it / 1_000.0 } ?: JSONObject.NULL)
            .put("temperatureObservedAt", value.updatedAt?.toEpochMilli()?.let { it / 1_000.0 } ?: JSONObject.NULL)
            .put("temperatureLatitude", finite(value.observationCoordinate?.latitude))
            .put("temperatureLongitude", finite(value.observationCoordinate?.longitude))
            .put("timeOfDay", finite(atmosphere?.timeOfDay))
            .put("sunElevation", finite(atmosphere?.sunElevation))
            .put("nightAmount", finite(atmosphere?.nightAmount))
            .put("cloudCoverage", finite(atmosphere?.cloudCoverage))
            .put("cloudDensity", finite(atmosphere?.cloudDensity))
            .put("precipitationIntensity", finite(atmosphere?.precipitationIntensity))
            .put("snowfallIntensity", finite(atmosphere?.snowfallIntensity))
            .put("thunderIntensity", finite(atmosphere?.thunderIntensity))
            .put("humidity", finite(atmosphere?.humidity))
            .put("pressure", finite(atmosphere?.pressure))
            .put("windSpeed", finite(atmosphere?.windSpeed))
            .put("windDirection", finite(atmosphere?.windDirection))
            // Daily candidates are emitted with the UTC offset so WebV2 can select the local day.
            .also { output ->
                value.utcOffsetSeconds?.let { offset ->
                    output
                        .put(
                            "dailyForecast",
                            JSONArray().apply {
                                // Forecast days come from forecastFor at the snapshot clock; their
                                // timestamps are whole epoch seconds, unlike the fractional
                                // seconds used elsewhere.
                                value.forecastFor(snapshot.clock).forEach { day ->
                                    put(
                                        JSONObject()
                                            .put("timestamp", day.timestamp.epochSecond)
                                            .put(
                                                "condition",
                                                DashboardWeatherCondition.fromKey(day.conditionCode)
                                                    ?.webValue
                                                    ?: JSONObject.NULL,
                                            )
                                            .put("minimumCelsius", day.minimumCelsius)
                                            .put("maximumCelsius", day.maximumCelsius),
                                    )
                                }
                            },
                        )
                        .put("utcOffsetSeconds", offset)
                }
            }
    }

    /**
     * Null when there is no traffic; otherwise reuses the memoized sections array when the
     * snapshot's list is the same instance (identity, not equality), so an unchanged list isn't
     * re-encoded each frame.
     */
    private fun navigationTraffic(
        session: Session,
        value: NavigationTrafficSnapshot?,
    ) = if (value == null) {
        JSONObject.NULL
    } else {
        val sections = session.trafficSections
            ?.takeIf { (source, _) -> source === value.sections }
            ?.second
            ?: JSONArray().also { output ->
                value.sections.forEach {
                    output.put(
                        JSONObject()
                            .put("startMeters", it.startMeters)
                            .put("endMeters", it.endMeters)
                            .put("condition", it.condition),
                    )
                }
                // Memoizes the list instance together with its encoding for the next call.
                session.trafficSections = value.sections to output
            }
        // coverage is "segment" for segmented traffic and "route" otherwise.
        JSONObject()
            .put("provider", "baidu")
            .put("coverage", if (value.segmented) "segment" else "route")
            .put("totalMeters", value.totalMeters)
            .put("traveledMeters", finite(value.traveledMeters))
            .put("sections", sections)
    }

    /**
     * arrivalBatteryPercent follows the same preference as the top-level battery: exact when
     * finite, then the plain value, then null.
     */
    private fun navigation(value: NavigationSnapshot) = JSONObject()
        .put("active", value.active)
        .put("source", value.source)
        .put("destination", value.destination)
        .put("remainingSeconds", finite(value.remainingSeconds))
        .put("remainingMeters", finite(value.remainingMeters))
        .put("arrivalEpoch", value.arrivalAt?.toEpochMilli()?.let { it / 1_000.0 } ?: JSONObject.NULL)
        .put("arrivalBatteryPercent", value.arrivalBatteryPercentExact?.takeIf { percent ->
            percent.isFinite()
        } ?: value.arrivalBatteryPercent ?: JSONObject.NULL)
        .put("progress", finite(value.progress))

    /**
     * org.json rejects NaN and infinite numbers, so optional doubles go through here; e.g.
     * finite(Double.NaN) and finite(null) both give JSONObject.NULL.
     */
    private fun finite(value: Double?) = value?.takeIf(Double::isFinite) ?: JSONObject.NULL

    private companion object {
        /**
         * Checked before loading a new image, not when reusing a cached one.
         */
        const val MAX_IMAGES_PER_SESSION = 64

        /**
         * Loads a bitmap from a file under the app's cache, files or no-backup directory, or by
         * name from a drawable resource or packaged asset; any exception gives null.
         */
        fun decodeWebV2Image(
            context: Context,
            asset: String?,
            filePath: String?,
        ): Bitmap? = runCatching {
            // An asset given as an absolute path is handled as a file path.
            if (filePath.isNullOrBlank() && asset?.startsWith('/') == true) {
                // Recurses with the asset moved into filePath, so it passes the same directory and
                // size checks as a file.
                return@runCatching decodeWebV2Image(context, null, asset)
            }
            if (!filePath.isNullOrBlank()) {
                // Canonicalizing resolves parent segments and symbolic links before the directory
                // check, so the check sees the real location.
                val source = File(filePath).canonicalFile
                val safeRoots = listOf(
                    context.cacheDir,
                    context.filesDir,
                    context.noBackupFilesDir
                )
                // The trailing separator keeps a sibling directory such as "cache2" from matching
                // the root "cache".
                val inSafeRoot = safeRoots.any { root ->
                    source.path.startsWith(root.canonicalPath + File.separator)
                }
                if (
                    !inSafeRoot ||
                    !source.isFile ||
                    source.length() > 8_388_608L
                ) {
                    return@runCatching null
                }
                // A bounds-only decode reads the dimensions without allocating pixels, so an
                // oversized image is rejected before the full decode.
                val bounds = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeFile(source.path, bounds)
                if (
                    bounds.outWidth !in 1..2048 ||
                    bounds.outHeight !in 1..2048
                ) {
                    return@runCatching null
                }
                val options = BitmapFactory.Options().apply {
                    // inScaled = false turns off density scaling during the decode.
                    inScaled = false
                }
                return@runCatching BitmapFactory.decodeFile(source.path, options)
            }
            if (asset == null) return@runCatching null
            // Asset names are limited to a safe character set without parent segments.
            val safeAsset = asset.takeIf {
                // Whole-string match, e.g. "icons/arrow.png" passes while "a/../b.png" and names
                // with spaces fail.
                it.matches(Regex("^[a-zA-Z0-9_./-]+$")) && !it.contains("..")
            } ?: return@runCatching null
            // Tries navigationGuidanceResource, then navigationHudAssetResource, then a drawable
            // named after the asset with hyphens turned into underscores and the last extension
            // dropped, e.g. "turn-left.png" to "turn_left"; getIdentifier returns 0 when nothing
            // matches.
            val resourceId = navigationGuidanceResource(safeAsset)
                ?: navigationHudAssetResource(safeAsset)
                ?: context.resources.getIdentifier(
                    safeAsset.replace('-', '_').substringBeforeLast('.'),
                    "drawable",
                    context.packageName
                ).takeIf { it != 0 }
            if (resourceId != null) {
                // Drawable resources are rasterized at their intrinsic size.
                val drawable = ResourcesCompat.getDrawable(
                    context.resources,
                    resourceId,
                    context.theme
                ) ?: return@runCatching null
                // A drawable without an intrinsic size reports -1 and fails the range check.
                val width = drawable.intrinsicWidth
                val height = drawable.intrinsicHeight
                if (
                    width !in 1..2048 ||
                    height !in 1..2048
                ) {
                    return@runCatching null
                }
                val generatedBitmap = Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888
                )
                drawable.setBounds(0, 0, generatedBitmap.width, generatedBitmap.height)
                drawable.draw(Canvas(generatedBitmap))
                return@runCatching generatedBitmap
            }
            // Reads the asset in chunks and gives up once the total would pass 8 MiB, so a large
            // asset is never fully buffered.
            val bytes = context.assets.open(safeAsset).use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    if (output.size() + count > 8_388_608) return@runCatching null
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (
                bounds.outWidth !in 1..2048 ||
                bounds.outHeight !in 1..2048
            ) {
                return@runCatching null
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }
}
