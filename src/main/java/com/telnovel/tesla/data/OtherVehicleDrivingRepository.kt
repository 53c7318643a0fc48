/*
 * Records drives from a speed flow and keeps them per brand as a JSON array of drive objects in
 * the store. observeDashboard integrates speed over time while recording is allowed. Closing its
 * handle cancels collection and appends the finished drive. Reads parse the whole array. Any parse
 * error yields an unavailable archive with no drives. Writes lock on the store, so one append's
 * read-modify-write finishes before another starts.
 */
package com.telnovel.tesla.data

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.time.Duration
import kotlin.math.max
import com.telnovel.tesla.data.obd.AndroidObdRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * Reads each brand's drive archive from the store; an archive that does not parse is unavailable.
 */
class OtherVehicleDrivingRepository(
    private val store: OtherVehicleDriveStore,
    private val now: () -> Instant = Instant::now,
    private val speeds: Flow<Double?> = emptyFlow(),
) {
    /**
     * On Android, speeds come from the OBD repository's state, as the snapshot's km/h value.
     */
    constructor(context: Context, environment: String) :
        this(
            PreferencesOtherVehicleDriveStore(context, environment),
            speeds = AndroidObdRuntime.repository(context, environment).state.map { it.snapshot.speedKilometersPerHour },
        )

    /**
     * Written by setNavigationContext and read inside the collector on an IO thread, so it is
     * volatile.
     */
    @Volatile
    private var recordingAllowed = true

    /** Recording goes on in the background only while background navigation follows the session. */
    fun setNavigationContext(applicationForeground: Boolean, currentNavigationSession: String?, backgroundFollowActive: Boolean) {
        // In the foreground, recording is always allowed. In the background, it needs both a
        // session and an active follow. A session with follow off blocks it.
        recordingAllowed = applicationForeground || (currentNavigationSession != null && backgroundFollowActive)
    }

    /** Records one drive from the speed readings until closed, then appends it to the brand's archive. */
    fun observeDashboard(brand: String): Closeable {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // These counters belong to this one drive. They are shared only by the collector below and
        // the returned Closeable.
        var start: Instant? = null
        var last: Instant? = null
        var distance = 0.0
        var moving = 0.0
        var top = 0.0
        scope.launch {
            speeds.collect { speed ->
                if (!recordingAllowed) {
                    // Clearing last means the first reading after a blocked stretch measures 0
                    // seconds, so the blocked gap adds no distance.
                    last = null
                    return@collect
                }
                val time = now()
                val previous = last
                // The time mark advances even for invalid readings, so the next valid reading
                // measures only from that point.
                last = time
                if (speed == null || !speed.isFinite() || speed < 0.0) return@collect
                // The drive starts at the first valid reading, even when the speed is 0.
                if (start == null) start = time
                val seconds = previous?.let { Duration.between(it, time).toMillis() / 1000.0 } ?: 0.0
                // Only intervals of up to 10 s at above 0.5 km/h count, and they use the current
                // speed. For example, 72 km/h after 5 s adds 72*5/3600 = 0.1 km and 5 moving
                // seconds. A 12 s gap adds nothing.
                if (speed > 0.5 && seconds in 0.0..10.0) {
                    distance += speed * seconds / 3600.0
                    moving += seconds
                }
                // Every valid reading can raise the top speed, even one from an interval that was
                // not counted.
                top = max(top, speed)
            }
        }
        return Closeable {
            scope.cancel()
            val started = start
            // A drive with no distance, or one that never started, is not stored.
            if (started != null && distance > 0.0) append(brand, OtherVehicleDrive(started, distance, moving, top))
        }
    }

    private fun append(brand: String, drive: OtherVehicleDrive) = synchronized(store) {
        // Stored text that does not parse is treated as an empty array before the new drive is
        // added.
        val array = runCatching { JSONArray(store.read(brand) ?: "[]") }.getOrDefault(JSONArray())
        array.put(
            JSONObject()
                .put("startDate", drive.startDate.toString())
                .put("distanceKilometers", drive.distanceKilometers)
                .put("movingDurationSeconds", drive.movingDurationSeconds)
                .put("topSpeedKilometersPerHour", drive.topSpeedKilometersPerHour),
        )
        // The whole array is written back as one string.
        store.write(brand, array.toString())
    }

    /**
     * Emits one archive read, then completes.
     */
    fun observeArchive(brand: String): Flow<OtherVehicleDriveArchive?> =
        flow { emit(archive(brand)) }.flowOn(Dispatchers.IO)

    /**
     * Statistics are recomputed on each calendarChanges emission, using the current time and the
     * system zone. There is no value until the first emission.
     */
    fun observeStatistics(brand: String, calendarChanges: Flow<Unit>): Flow<OtherVehicleDrivingStatistics?> =
        calendarChanges
            .map { projectOtherVehicleDrivingStatistics(archive(brand), now(), ZoneId.systemDefault()) }
            .flowOn(Dispatchers.IO)

    /**
     * A missing key, a wrong type, or an unparsable start date makes the whole archive
     * unavailable.
     */
    private fun archive(brand: String): OtherVehicleDriveArchive = runCatching {
        val array = JSONArray(store.read(brand) ?: "[]")
        val drives = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            OtherVehicleDrive(
                startDate = Instant.parse(item.getString("startDate")),
                distanceKilometers = item.getDouble("distanceKilometers"),
                movingDurationSeconds = item.getDouble("movingDurationSeconds"),
                topSpeedKilometersPerHour = item.getDouble("topSpeedKilometersPerHour"),
            )
        }
        OtherVehicleDriveArchive(brand, drives, available = true)
    }.getOrElse { OtherVehicleDriveArchive(brand, emptyList(), available = false) }
}
