/*
 * Drives the About page's log upload controller against a local StubBackend. A log source that
 * always returns one small file feeds the controller. The test expects the success message, and
 * exactly one upload recorded by the stub with a value above zero.
 */
package com.telnovel.tesla.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AboutLogUploadTest {
    @Test
    fun recentLogsAreZippedAndSentToTheStandInUploadEndpoint() = StubBackend.start(0).use { backend ->
        System.setProperty("maodou.api.baseUrl", backend.url)
        try {
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            val log = File(activity.cacheDir, "app.log").apply { writeText("trip recorded\n") }
            val source = object : AndroidLogFileSource {
                // Ignores the cutoff and always reports the single file written above.
                override suspend fun collectRecentLogs(cutoff: Instant) = AndroidLogCollection.Available(1, listOf(log))
            }
            lateinit var controller: AboutLogUploadController
            rearmComposeDispatcher()
            activity.setContent { controller = rememberAboutLogUploadController(vin = "VIN 1", logFileSource = source) }
            // Runs the composition so the lateinit controller is assigned before uploadRecentLogs
            // reads it.
            shadowOf(Looper.getMainLooper()).idle()
            controller.uploadRecentLogs()
            // The upload finishes asynchronously, so the test polls for up to 10 s of wall time,
            // idling frames between checks. On timeout, the assertEquals below fails and reports
            // the last state.
            val deadline = System.currentTimeMillis() + 10_000
            while (controller.uiState !is AboutLogUploadUiState.Success && System.currentTimeMillis() < deadline) idleFrames(1, 20)
            assertEquals(AboutLogUploadUiState.Success("日志上传成功"), controller.uiState)
            assertEquals(1, backend.store.uploads.size)
            assertTrue(backend.store.uploads.single() > 0)
        } finally {
            System.clearProperty("maodou.api.baseUrl")
        }
    }
}
