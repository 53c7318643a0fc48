/*
 * Checks VehicleBrandRepository's bundled catalog, its selection as read by a new instance, and a
 * one-time upgrade decision taken from the first launch call.
 */
package com.telnovel.tesla.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VehicleBrandSelectionTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun bundledBrandCatalogShowsLogosAndKeepsTheChosenBrand() {
        val repository = VehicleBrandRepository(application)
        val brands = repository.state.value.brands
        // The brand constant used below must be listed first.
        assertEquals(TeslaVehicleBrand, brands.first().name)
        // Each logo is loaded in turn inside all, which stops at the first null.
        assertTrue(brands.all { runBlocking { repository.logo(it) } != null })
        assertNull(repository.selection.value)
        repository.select(TeslaVehicleBrand, "model3")
        // A new repository must read back a selection equal to one built from the brand alone.
        assertEquals(VehicleBrandSelection(TeslaVehicleBrand), VehicleBrandRepository(application).selection.value)
        // An unknown model for the second brand makes select throw.
        assertNotNull(runCatching { repository.select(brands[1].name, "no-such-model") }.exceptionOrNull())
    }

    @Test
    fun teslaUpgradeIsDecidedOnceOnFirstLaunch() {
        val repository = VehicleBrandRepository(application, storageScope = "upgrade")
        repository.initializeLaunch(hadPriorConsent = true)
        // Only the first call counts: prior consent on it leaves an upgrade pending, even though
        // the second call passes false.
        repository.initializeLaunch(hadPriorConsent = false)
        assertTrue(repository.hasPendingTeslaUpgrade())
        // Authorizing the pending upgrade makes the brand constant the selection.
        repository.resolveTeslaUpgrade(authorized = true)
        assertEquals(VehicleBrandSelection(TeslaVehicleBrand), repository.selection.value)
    }
}
