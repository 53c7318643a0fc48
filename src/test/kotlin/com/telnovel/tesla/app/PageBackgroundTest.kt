package com.telnovel.tesla.app

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.data.SharedPreferencesLocalSettingsRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J6: the home page background from the user's own photo, kept in the app's files and the settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class PageBackgroundTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val settings = SharedPreferencesLocalSettingsRepository(context)
    private val store = PageBackgroundCustomImageStore(context)
    private val selectedId = mutableStateOf("asset-01")
    private val pendingId = mutableStateOf<String?>("asset-02")

    private fun pick(name: String, bytes: ByteArray) = runBlocking {
        val file = File(context.cacheDir, name).apply { writeBytes(bytes) }
        onCustomImagePicked(this, selectedId, pendingId, store, settings::update, settings.settings.value, Uri.fromFile(file))
    }

    @Test
    fun pickedPhotoBecomesTheSavedCustomBackground() {
        val photo = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick("photo.png", photo.toByteArray())
        val saved = SharedPreferencesLocalSettingsRepository(context).settings.value.pageBackground
        assertEquals("custom" to "custom", selectedId.value to saved.optionId)
        assertTrue(File(Uri.parse(saved.customUri).path!!).length() > 0)
        assertNull(pendingId.value)
    }

    @Test
    fun unreadablePhotoPutsTheStoredSelectionBack() {
        pick("broken.png", "not an image".toByteArray())
        assertEquals("asset-01" to "asset-01", selectedId.value to settings.settings.value.pageBackground.optionId)
        assertNull(pendingId.value)
    }
}
