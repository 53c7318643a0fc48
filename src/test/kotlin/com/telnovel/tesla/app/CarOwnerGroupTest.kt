/*
 * Runs a CarOwnerGroupRefreshTask against a StubBackend and checks the mutable states it was
 * handed: the load phase reaches READY, a QR bitmap from the remote source is set and two
 * contributors are listed.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CarOwnerGroupTest {
    @Test
    fun remoteConfigurationQrIsDownloadedAndShown() = StubBackend.start(0).use { backend ->
        System.setProperty("maodou.api.baseUrl", backend.url)
        try {
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            // The states start at refreshing, fallback origin, no bitmap and no contributors, so
            // each assertion shows a change the task made.
            val loadPhase = mutableStateOf(CarOwnerGroupLoadPhase.REFRESHING_CONFIGURATION)
            val statusMessage = mutableStateOf<String?>(null)
            val qrBitmap = mutableStateOf<Bitmap?>(null)
            val qrOrigin = mutableStateOf(CarOwnerGroupQrOrigin.PROJECT_FALLBACK)
            val contributors = mutableStateOf(emptyList<String>())
            val task = CarOwnerGroupRefreshTask(
                activity.applicationContext, ApiServerSelection.environmentName(activity),
                AndroidAppConfigRepository(activity.application), loadPhase, statusMessage, qrBitmap,
                qrOrigin, activity.lifecycle, contributors, mutableStateOf(true),
            )
            // withTimeoutOrNull returns null after five seconds instead of throwing, so a stalled
            // task shows up as the failed assertions below.
            runBlocking { withTimeoutOrNull(5_000) { task() } }
            assertEquals(CarOwnerGroupLoadPhase.READY, loadPhase.value)
            assertNotNull(qrBitmap.value)
            assertEquals(CarOwnerGroupQrOrigin.REMOTE, qrOrigin.value)
            assertEquals(2, contributors.value.size)
        } finally {
            // Cleared in finally, so a failure does not leave the override for later tests.
            System.clearProperty("maodou.api.baseUrl")
        }
    }
}
