/*
 * Saves a plate, then checks that invalid saves throw without touching the stored state. A second
 * repository on the same directory is also built. Its state is read at once, so it matches the
 * first repository's only if the save reached disk.
 */
package com.telnovel.tesla.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GenericVehicleLicensePlateRepositoryTest {
    @Test
    fun savedPlateIsNormalizedAndReloadedWhileAnInvalidOneIsRefused() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val directory = File(context.cacheDir, "plate")
        val repository = GenericVehicleLicensePlateRepository(context, storageDirectory = directory)
        // The raw input has a lowercase letter and a middle dot. The next assertion expects the
        // stored number in its normalized form.
        repository.save(GenericVehiclePlateConfiguration("cn-blue", "粤b·12345"))
        assertEquals("粤B12345", repository.state.value.configuration?.number)
        val reloaded = GenericVehicleLicensePlateRepository(context, storageDirectory = directory).state.value
        assertEquals(repository.state.value, reloaded)
        // A too-short number and an unknown preset style both make save throw. The final assertion
        // shows that neither failure changed the state.
        assertTrue(runCatching { repository.save(GenericVehiclePlateConfiguration("cn-blue", "粤B1234")) }.isFailure)
        assertTrue(runCatching { repository.save(GenericVehiclePlateConfiguration.preset("unknown")) }.isFailure)
        assertEquals(reloaded, repository.state.value)
    }
}
