/*
 * Saves a colour for a model id and reloads it into a new repository on the same directory. It
 * then checks that an id with a parent-path segment is refused and the state is left alone.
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
class GenericVehiclePaintRepositoryTest {
    @Test
    fun savedColourIsOpaqueAndSurvivesAReloadWhileAForeignModelIsRefused() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val directory = File(context.cacheDir, "paint")
        val repository = GenericVehiclePaintRepository.atDirectory(context, directory)
        // The alpha byte is forced to 0xFF and the colour bytes are kept: 0x80123456 is stored as
        // 0xFF123456.
        repository.save("cw-vehicle-3-1", 0x80123456)
        assertEquals(0xFF123456, repository.state.value.colors["cw-vehicle-3-1"])
        val reloaded = GenericVehiclePaintRepository.atDirectory(context, directory).state.value
        assertEquals(repository.state.value, reloaded)
        // "../model" is refused. The map keeps one entry, the colour saved above.
        assertTrue(runCatching { repository.save("../model", 0xFF000000) }.isFailure)
        assertEquals(1, repository.state.value.colors.size)
    }
}
