/*
 * Drives the page-background settings screen in a Robolectric activity. pick writes the given
 * bytes to a cache file, presses the album control, answers the launched picker with that file's
 * Uri, and then steps frames until the caller's condition holds. The screen and the assertions
 * share one settings repository: the screen renders its flow and writes through update, while the
 * tests poll the same flow. A second repository over the same context then shows what actually
 * reached storage. One test feeds a real PNG and expects the custom option to be saved with a
 * non-empty file; the other feeds text bytes and expects the failure text and an unchanged
 * selection.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.data.SharedPreferencesLocalSettingsRepository
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The home page background from the user's own photo, kept in the app's files and the settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class PageBackgroundTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Passed to the screen as both its state source (settings flow) and its writer (update), so
     * the done conditions below can read the result the screen produced.
     */
    private val settings = SharedPreferencesLocalSettingsRepository(context)

    // Leave no frame request behind for the next test's compositions.
    @After
    fun stop() = clearComposeFrameRequest()

    /** Picks the file in the photo picker of the app's background page, as the user does; the page's texts once [done]. */
    private fun pick(name: String, bytes: ByteArray, done: (List<String>) -> Boolean): List<String> {
        // The picker result has to point at a readable file, so the bytes are written into the
        // cache directory first; a repeated name overwrites the earlier file.
        val file = File(context.cacheDir, name).apply { writeBytes(bytes) }
        rearmComposeDispatcher()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PageBackgroundSettingsScreen(settings.settings.collectAsState().value, settings::update, onBack = {}) }
        clickLabelled(activity, "从相册选择")
        // The album click must have launched an activity for result. Its own intent is answered
        // with RESULT_OK and a data Uri for the file, the shape a system picker reply has.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Checks done up to 100 times and idles one frame only while it is false. The loop
        // therefore never fails by itself; the callers' assertions decide the outcome.
        repeat(100) { if (!done(screenTexts(activity))) idleFrames(1) }
        return screenTexts(activity)
    }

    @Test
    fun pickedPhotoBecomesTheSavedCustomBackground() {
        // A 1200×800 ARGB bitmap compressed as PNG at quality 100 gives bytes of a genuine
        // decodable image.
        val photo = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick("photo.png", photo.toByteArray()) { settings.settings.value.pageBackground.optionId == "custom" }
        // A fresh repository over the same context proves the choice was persisted, not merely
        // emitted by the first repository's in-memory flow.
        val saved = SharedPreferencesLocalSettingsRepository(context).settings.value.pageBackground
        assertEquals("custom", saved.optionId)
        // customUri is a file Uri; its path must name a non-empty copy kept by the app.
        assertTrue(File(Uri.parse(saved.customUri).path!!).length() > 0)
    }

    @Test
    fun unreadablePhotoShowsTheSaveFailureAndKeepsTheStoredSelection() {
        // Plain text bytes cannot be decoded as an image, so saving the picked file fails and the
        // screen shows its failure text.
        val texts = pick("broken.png", "not an image".toByteArray()) { "背景图片保存失败" in it }
        assertTrue(texts.toString(), "背景图片保存失败" in texts)
        // The selection must stay at asset-01 after the failed save.
        assertEquals("asset-01", settings.settings.value.pageBackground.optionId)
    }
}
