/*
 * Covers drive records built from OBD adapter speeds, the drive duration formatter and the weekly
 * statistics projection. The first test wires an in-memory drive store, a simulated ELM327 adapter
 * and a clock that ticks one second per read. It runs the OBD scan and connect on Robolectric's
 * main looper, feeds three speeds, then reads today's statistics. The projection test builds
 * archives by hand and checks week bounds, averages, per-day distances and the null results.
 */
package com.telnovel.tesla.data

import android.os.Handler
import android.os.Looper
import com.telnovel.tesla.app.OtherVehicleDriveDurationFormatter
import com.telnovel.tesla.data.obd.AndroidObdScheduler
import com.telnovel.tesla.data.obd.ObdRememberedDeviceStore
import com.telnovel.tesla.data.obd.ObdSessionRepository
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import obd.Elm327Adapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Robolectric supplies Looper and Handler; tests run with a plain Application.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OtherVehicleDrivingTest {
    private val zone = ZoneId.systemDefault()

    @Test
    fun adapterSpeedsRecordADriveThatTodaysStatisticsCount() = runBlocking {
        val stored = mutableMapOf<String, String>()
        val store = object : OtherVehicleDriveStore {
            override fun read(brand: String) = stored[brand]
            // Returns true whatever value the key held before.
            override fun write(brand: String, value: String) = stored.put(brand, value).let { true }
        }
        val adapter = Elm327Adapter(speedKilometersPerHour = 72)
        val obd = ObdSessionRepository(adapter, AndroidObdScheduler(Handler(Looper.getMainLooper())), object : ObdRememberedDeviceStore {
            override fun deviceForBrand(brand: String): String? = null
            override fun remember(brand: String, identifier: String) {}
        }, { true })
        // Noon today, so the few seconds of ticks stay within today.
        val noon = LocalDate.now(zone).atTime(12, 0).atZone(zone).toInstant()
        var ticks = 0L
        // Each clock read advances one second, so successive samples get distinct times; speeds
        // come from the OBD state's snapshot.
        val driving = OtherVehicleDrivingRepository(store, { noon.plusSeconds(ticks++) }, obd.state.map { it.snapshot.speedKilometersPerHour })
        // Recording starts before the adapter connects, and the 200 ms sleep gives the collector
        // time to subscribe.
        val recording = driving.observeDashboard("BYD")
        Thread.sleep(200)
        obd.setContext("BYD", foreground = true, legalAccepted = true)
        obd.startScan()
        // One simulated second lets the scan find the single adapter that single() expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        obd.connectDevice(obd.state.value.devices.single())
        // Each speed is held for two looper seconds, and the real sleep lets the recording
        // collector catch up.
        for (speed in listOf(72, 60, 90)) {
            adapter.speedKilometersPerHour = speed
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            Thread.sleep(200)
        }
        recording.close()
        // flowOf(Unit) emits one trigger, so first() reads a single projection.
        val today = driving.observeStatistics("BYD", flowOf(Unit)).first()!!.today
        assertEquals(1, today.driveCount)
        // The maximum is the highest of the three speeds fed, 90.
        assertEquals(90.0, today.maximumSpeedKilometersPerHour, 0.0)
        assertEquals(true, today.distanceKilometers > 0.0 && today.movingDurationSeconds > 0.0)
    }

    @Test
    fun driveDurationsPastTheFirstHourRoundToMinutes() {
        val format = OtherVehicleDriveDurationFormatter(Locale.GERMAN)::format
        // 3630 s is 1 h 0 min 30 s, shown rounded up to 1h 1min; 3570 s is under an hour and keeps
        // its seconds.
        assertEquals("1h 1min", format(3630.0))
        assertEquals("59min 30s", format(3570.0))
    }

    @Test
    fun weeksRunMondayToSundayAndTeslaOrInvalidArchivesGiveNothing() {
        // A fixed Wednesday; the drives fall on the Sunday before, the Monday and that Wednesday.
        val wednesday = LocalDate.of(2026, 12, 16)
        fun at(date: LocalDate) = date.atTime(8, 0).atZone(zone).toInstant()
        val drives = listOf(
            OtherVehicleDrive(at(wednesday.minusDays(3)), 50.0, 1800.0, 100.0),
            OtherVehicleDrive(at(wednesday.minusDays(2)), 30.0, 1800.0, 80.0),
            OtherVehicleDrive(at(wednesday), 10.0, 600.0, 40.0),
        )
        val now = wednesday.atTime(20, 0).atZone(zone).toInstant()
        val statistics = projectOtherVehicleDrivingStatistics(OtherVehicleDriveArchive("BYD", drives, true), now, zone)!!
        // The Sunday drive belongs to the previous week, leaving the Monday and Wednesday drives.
        assertEquals(2, statistics.week.driveCount)
        // 40 km over 2400 s is 60 km/h.
        assertEquals(60.0, statistics.week.averageSpeedKilometersPerHour, 1e-9)
        // Seven slots from Monday: 30 km on Monday, 10 km on Wednesday, zero elsewhere.
        assertEquals(listOf(30.0, 0.0, 10.0, 0.0, 0.0, 0.0, 0.0), statistics.weekDays.map { it.distanceKilometers })
        assertEquals(10.0, statistics.today.distanceKilometers, 0.0)
        // The same drives under the other brand string give null.
        assertNull(projectOtherVehicleDrivingStatistics(OtherVehicleDriveArchive("Tesla", drives, true), now, zone))
        // One negative distance makes the whole archive give null rather than dropping that drive.
        val broken = drives + OtherVehicleDrive(at(wednesday), -1.0, 10.0, 10.0)
        assertNull(projectOtherVehicleDrivingStatistics(OtherVehicleDriveArchive("BYD", broken, true), now, zone))
    }
}
