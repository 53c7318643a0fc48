/*
 * Drives the OBD session repository against a simulated ELM327 adapter on Robolectric's main
 * looper. The first test scans, connects, reads speed and RPM, and remembers the adapter per
 * brand. The second reconnects a remembered adapter and fails with a timeout once the vehicle
 * stops answering. Both tests share the in-memory store's remembered map, and simulated time moves
 * only when idle advances the looper.
 */
package com.telnovel.tesla.data.obd

import android.os.Handler
import android.os.Looper
import java.time.Duration
import obd.Elm327Adapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ObdSessionRepositoryTest {
    private val remembered = mutableMapOf<String, String>()
    private val store = object : ObdRememberedDeviceStore {
        override fun deviceForBrand(brand: String) = remembered[brand]
        override fun remember(brand: String, identifier: String) { remembered[brand] = identifier }
    }

    /**
     * Runs the tasks posted to the main looper over the given number of simulated seconds.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun scannedAdapterIsConnectedAndItsSpeedAndRpmAreRead() {
        val adapter = Elm327Adapter(speedKilometersPerHour = 72, engineRpm = 1726.0)
        val repository = ObdSessionRepository(adapter, AndroidObdScheduler(Handler(Looper.getMainLooper())), store, { true })
        // Brand, foreground and legal acceptance are set before any scan or restore.
        repository.setContext("BYD", foreground = true, legalAccepted = true)
        repository.startScan()
        idle(1)
        // single() requires the scan to have found exactly one device.
        repository.connectDevice(repository.state.value.devices.single())
        idle(2)
        val state = repository.state.value
        assertEquals(ObdPhase.READING, state.phase)
        assertEquals(72.0, state.snapshot.speedKilometersPerHour!!, 0.0)
        assertEquals(1726.0, state.snapshot.engineRPM!!, 0.0)
        assertEquals("BYD", state.connectionBrand)
        // Connecting stores the adapter's identifier under the brand.
        assertEquals(adapter.device.identifier, remembered["BYD"])
    }

    @Test
    fun rememberedAdapterReconnectsAndAVehicleThatStopsAnsweringFails() {
        val adapter = Elm327Adapter(speedKilometersPerHour = 30)
        // The adapter is remembered in advance, so restoring connects without a scan.
        remembered["BYD"] = adapter.device.identifier
        val repository = ObdSessionRepository(adapter, AndroidObdScheduler(Handler(Looper.getMainLooper())), store, { true })
        repository.setContext("BYD", foreground = true, legalAccepted = true)
        repository.restoreConnectionWhenActive()
        idle(2)
        assertEquals(ObdPhase.READING, repository.state.value.phase)
        adapter.disconnect()
        // Twenty simulated seconds without replies end in FAILED with status code timeout.
        idle(20)
        assertEquals(ObdPhase.FAILED, repository.state.value.phase)
        assertEquals("timeout", repository.state.value.statusCode)
    }
}
