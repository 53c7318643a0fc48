/*
 * Checks the plate policy's two paths: normalizing and validating a typed number for a plate
 * style, and decoding a stored JSON record that must already hold the normalized form. Robolectric
 * supplies a Context so the returned string resource can be resolved.
 */
package com.telnovel.tesla.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.telnovel.tesla.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GenericVehicleLicensePlatePolicyTest {
    @Test
    fun mainlandPlateIsNormalizedAndAWrongOneNamesItsStyle() {
        // Spaces and the middle dot are dropped and the lowercase letter is raised: " 粤 b·12345 "
        // becomes "粤B12345".
        assertEquals("粤B12345", GenericVehicleLicensePlatePolicy.normalizedNumber(" 粤 b·12345 ", "cn-blue"))
        assertNull(GenericVehicleLicensePlatePolicy.validationMessage("粤 b·12345", "cn-blue"))
        // The number is one character shorter than the valid one above, so a message id comes back
        // instead of null.
        val message = GenericVehicleLicensePlatePolicy.validationMessage("粤B1234", "cn-blue")
        assertEquals(R.string.generic_plate_invalid_blue, message)
        val context = ApplicationProvider.getApplicationContext<Context>()
        assert(context.getString(message!!).isNotBlank())
    }

    @Test
    fun storedRecordWithAnUnnormalizedNumberIsRefused() {
        val revision = "123e4567-e89b-12d3-a456-426614174000"
        val good = """{"revision":"$revision","style":"cn-blue","number":"粤B12345","schemaVersion":1}"""
        val bad = """{"revision":"$revision","style":"cn-blue","number":"粤b12345","schemaVersion":1}"""
        assertEquals("粤B12345", GenericVehicleLicensePlatePolicy.decodeRecord(good, emptySet()).configuration?.number)
        // Decoding does not repair: a lowercase letter in a stored number makes the whole
        // configuration null.
        assertNull(GenericVehicleLicensePlatePolicy.decodeRecord(bad, emptySet()).configuration)
    }
}
