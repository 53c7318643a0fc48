package com.telnovel.tesla.data

import android.content.Context
import com.telnovel.tesla.model.PresentationSource
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads each brand's drive archive from the store; an archive that does not parse is unavailable.
 */
class OtherVehicleDrivingRepository(
    private val store: OtherVehicleDriveStore,
    private val now: () -> Instant = Instant::now,
) {
    constructor(context: Context, environment: String) :
        this(PreferencesOtherVehicleDriveStore(context, environment))

    fun observeArchive(brand: String): Flow<OtherVehicleDriveArchive?> =
        flow { emit(archive(brand)) }.flowOn(Dispatchers.IO)

    fun observeStatistics(brand: String, calendarChanges: Flow<Unit>): Flow<OtherVehicleDrivingStatistics?> =
        calendarChanges
            .map { projectOtherVehicleDrivingStatistics(archive(brand), now(), ZoneId.systemDefault()) }
            .flowOn(Dispatchers.IO)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val recordingAllowed = MutableStateFlow(true)
    private val lock = Any()

    /** Recording goes on in the background only while background navigation follows the session. */
    fun setNavigationContext(applicationForeground: Boolean, currentNavigationSession: String?, backgroundFollowActive: Boolean) {
        recordingAllowed.value = applicationForeground || (currentNavigationSession != null && backgroundFollowActive)
    }

    /** Records one drive of [brand] from the live dashboard speed until closed, then stores it. */
    fun observeDashboard(brand: String): AutoCloseable {
        val job = scope.launch {
            val source = OtherVehicleDrivingRuntime.themeData ?: return@launch
            var startDate: Instant? = null
            var last: Pair<Instant, Double>? = null
            var distance = 0.0
            var moving = 0.0
            var top = 0.0
            try {
                combine(source, recordingAllowed) { snapshot, allowed -> snapshot.takeIf { allowed } }.collect { snapshot ->
                    val at = snapshot?.speedUpdatedAt
                    val speed = snapshot?.speedKilometersPerHour
                    if (snapshot?.presentationSource != PresentationSource.LIVE || at == null || speed == null || speed < 0.0) {
                        last = null
                        return@collect
                    }
                    if (startDate == null) startDate = at
                    top = maxOf(top, speed)
                    last?.let { (previousAt, previousSpeed) ->
                        val seconds = Duration.between(previousAt, at).toMillis() / 1_000.0
                        if (seconds <= 0.0) return@collect
                        if (seconds <= 10.0) {
                            distance += (previousSpeed + speed) / 2.0 * seconds / 3_600.0
                            if (speed >= 3.0) moving += seconds
                        }
                    }
                    last = at to speed
                }
            } finally {
                val start = startDate
                if (start != null && distance > 0.0) {
                    withContext(NonCancellable + Dispatchers.IO) {
                        append(brand, OtherVehicleDrive(start, distance, moving, top))
                    }
                }
            }
        }
        return AutoCloseable { job.cancel() }
    }

    private fun append(brand: String, drive: OtherVehicleDrive) = synchronized(lock) {
        val array = runCatching { JSONArray(store.read(brand) ?: "[]") }.getOrElse { JSONArray() }
        array.put(
            JSONObject()
                .put("startDate", drive.startDate.toString())
                .put("distanceKilometers", drive.distanceKilometers)
                .put("movingDurationSeconds", drive.movingDurationSeconds)
                .put("topSpeedKilometersPerHour", drive.topSpeedKilometersPerHour),
        )
        store.write(brand, array.toString())
    }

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
