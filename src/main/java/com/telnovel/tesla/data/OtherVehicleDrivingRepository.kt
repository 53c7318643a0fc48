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
