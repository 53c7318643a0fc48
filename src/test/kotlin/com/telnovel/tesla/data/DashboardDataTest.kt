/*
 * Checks two dashboard data sources. One is weather, read from a base URL set through a system
 * property. The other is the rule that picks Bluetooth or GPS speed by sample age. stop() clears
 * the property so it cannot leak into other tests.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.StubBackend

/** The dashboard's live data sources against the stand-in backend on 127.0.0.1. */
class DashboardDataTest {
    private val backend = StubBackend.start()

    @After
    fun stop() {
        System.clearProperty("maodou.api.baseUrl")
        backend.close()
    }

    @Test
    fun weatherIsReadFromTheForecastService() = runBlocking {
        // The provider reads its base URL from this property, so it is set before the provider is
        // built.
        System.setProperty("maodou.api.baseUrl", backend.url)
        val observation = OpenMeteoDashboardWeatherProvider().currentObservation(MapCoordinate(31.23456, 121.47, CoordinateSystem.WGS84))
        // The returned latitude is rounded to three decimals: 31.23456 becomes 31.235.
        assertEquals(31.235, observation.coordinate.latitude, 0.0)
        assertNotNull(observation.weather.temperatureCelsius)
        // A GCJ02 coordinate makes the call fail.
        assertTrue(runCatching { OpenMeteoDashboardWeatherProvider().currentObservation(MapCoordinate(31.2, 121.4, CoordinateSystem.GCJ02)) }.isFailure)
    }

    @Test
    fun bluetoothSpeedIsShownOnlyFromFreshSamples() {
        val state = DashboardSpeedSourceState()
        // The connection is marked up at time 10 000 ms.
        state.updateConnection(true, 10_000L)
        // A sample in D captured 6 s ago is past its 2 s limit: the phone's GPS speed stays.
        state.updateSample(4_000L, "D", true, 10_000L)
        assertEquals(DashboardSpeedSource.GPS, state.selectedSource(hasBluetoothSpeed = true, hasGpsSpeed = true))
        // A sample captured 100 ms before now is inside the limit, so Bluetooth is chosen.
        state.updateSample(9_900L, "D", true, 10_000L)
        assertEquals(DashboardSpeedSource.BLUETOOTH, state.selectedSource(hasBluetoothSpeed = true, hasGpsSpeed = true))
    }
}
