/*
 * Checks that total mileage comes from the selected car's odometer only when the right scope is
 * granted, and checks the badge levels and milestone text derived from a distance.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.VehicleControlCatalog
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TripMileageTest {
    @Test
    fun totalMileageNeedsTheSelectedCarAndEarnsItsBadge() {
        // The selected VIN is upper case and the catalog's VIN is lower case, yet the next
        // assertion expects a value, so the VIN match ignores case.
        val account = AccountSnapshot(AccountStatus.CONNECTED, null, "LRW3E7FA5NC000001", setOf("vehicle_device_data"), emptySet())
        val catalog = VehicleControlCatalog("lrw3e7fa5nc000001", Instant.now(), emptyList(), state = mapOf("odometerMiles" to 4633.0))
        val kilometers = resolveTripTotalMileageKilometers(account, catalog)
        assertEquals(catalog.odometerKilometers, kilometers)
        // A different selected VIN, or no granted scopes, each give null.
        assertNull(resolveTripTotalMileageKilometers(account.copy(selectedVin = "OTHER"), catalog))
        assertNull(resolveTripTotalMileageKilometers(account.copy(grantedScopes = emptySet()), catalog))
        // 100 km is level 1 and 99.9 km gets no badge, so 100 is the threshold; 7 000 km reaches
        // level 5.
        assertEquals(1, tripMileageBadgeLevel(100.0))
        assertEquals(5, tripMileageBadgeLevel(7_000.0))
        assertNull(tripMileageBadgeLevel(99.9))
        // The expected text reads "equivalent to 3.00 laps of the Earth's equator" for 120 225 km,
        // which is 3 × 40 075 km, shown with two decimals.
        assertEquals("相当于绕地球赤道 3.00 圈", tripMileageMilestoneText(120_225.0))
    }
}
