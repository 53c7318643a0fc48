/*
 * Robolectric tests for the today-trip home widget and for saving and sharing a trip image. The
 * widget test links a car account at a stub backend and lets TodayTripWidgetUpdates fetch today's
 * summary on an IO scope. It polls the widget store until that summary lands, then renders the
 * widget and compares its distance text with WidgetStrings. The image test registers an in-memory
 * media-store provider so that what saveTripImage inserts, writes and updates can be inspected. It
 * then checks that shareTripImage starts a chooser whose stream comes from the app's file
 * provider.
 */
package com.telnovel.tesla.app

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import java.io.ByteArrayOutputStream
import org.robolectric.Robolectric
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.R
import com.telnovel.tesla.data.NetworkTripHistoryRepository
import com.telnovel.tesla.data.linkCarAccount
import com.telnovel.tesla.data.SharedPreferencesLocalSettingsRepository
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.softwareCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TripShareWidgetTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun todayWidgetShowsTheDistanceReadFromTheStandIn() = StubBackend.start().use { backend ->
        val credential = softwareCredential()
        val environment = backend.url.trimEnd('/').let { ApiEnvironment(it, it) }
        val client = SignedTeslaApiClient(environment, AndroidInstallationRequestSigner(credential), UrlConnectionHttpTransport(), appSigningSecret = "test-secret")
        // runBlocking waits for the account link, so the session exists before the widget scope
        // below refers to it.
        val session = runBlocking { linkCarAccount(client, credential, ApiServerSelection.environmentName(application)) }
        AndroidLegalConsentStore(application).recordAcceptance()
        val repository = NetworkTripHistoryRepository(client)
        val manager = shadowOf(AppWidgetManager.getInstance(application))
        // createWidget returns an id whose remote views are read back later through getViewFor.
        val id = manager.createWidget(TodayTripWidget::class.java, R.layout.today_trip_widget_small)
        val updates = TodayTripWidgetUpdates(application, CoroutineScope(Dispatchers.IO), repository)
        // The scope's second argument joins an issuer with the session's account subject by a bar.
        updates.select(TodayTripWidgetScope(session, "issuer|" + session.accountSubject, "1"))
        // The summary is fetched on the IO scope passed to the updates, so the test polls the
        // store for it below instead of reading it right away.
        updates.refresh()
        val today = TodayTripWidgetDate.current()
        // The expected distance is read straight from the same repository, for today's date and
        // zone.
        val expected = runBlocking { repository.daySummary(session, today.date, today.zone) }.summary.distanceKilometers
        var summary: TodayTripWidgetSummary? = null
        // Up to 100 tries 50 ms apart, about 5 s in all; once a summary is found, the remaining
        // tries do nothing.
        repeat(100) { if (summary == null) { Thread.sleep(50); summary = TodayTripWidgetStore.readSummary(application, today) } }
        assertEquals(expected, summary!!.distanceKm)
        TodayTripWidget.updateAll(application)
        val shown = manager.getViewFor(id).findViewById<TextView>(R.id.today_trip_widget_distance)!!.text.toString()
        // The expected text uses whatever speed unit the stored settings hold, so the test does
        // not depend on one unit.
        assertEquals(WidgetStrings(application, SharedPreferencesLocalSettingsRepository(application).settings.value.speedUnit, summary).distance(expected), shown)
    }

    /** The host's media store: one gallery entry a row, the bytes written to it kept in memory. */
    class GalleryProvider : ContentProvider() {
        /**
         * Every inserted row, in order; update always changes the last one.
         */
        val rows = mutableListOf<ContentValues>()
        /**
         * One buffer is shared by every inserted URI, so all bytes written by the app collect
         * here.
         */
        val bytes = ByteArrayOutputStream()
        override fun onCreate() = true
        /**
         * The new row's URI ends in its 1-based index: the first insert on a collection URI gives
         * that URI followed by /1.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, (rows.size + 1).toString()).also {
            rows += ContentValues(values)
            // Registering the stream with the shadow resolver makes an output stream opened on
            // that URI write into bytes.
            shadowOf(context!!.contentResolver).registerOutputStream(it, bytes)
        }
        /**
         * Merges into the last row whatever the URI or selection, and reports one row changed.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int { rows.last().putAll(values); return 1 }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri) = "image/png"
    }

    @Test
    fun tripImageIsSavedToTheGalleryAndHandedToTheShareSheet() = runBlocking {
        // Registered under the MediaStore authority, so the media-store URIs the app uses resolve
        // to this provider.
        val gallery = Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
        val image = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888)
        val toasts = mutableListOf<String>()
        var saved = false
        // saving starts true and must be false once the save is done.
        val saving = mutableStateOf(true)
        saveTripImage(application, { toasts += it }, { saved = true }, image, saving)
        // Exactly one toast, "已保存到相册", is expected.
        assertEquals(listOf("已保存到相册"), toasts)
        assertTrue(saved && !saving.value)
        val entry = gallery.rows.single()
        assertTrue(entry.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("maodou-trip-\\d+\\.png")))
        // The final IS_PENDING value, after the provider's update merges into the row, must be 0.
        assertEquals(0, entry.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        assertTrue(gallery.bytes.size() > 0)
        var opened = false
        val sharing = mutableStateOf(true)
        forgetFileProviderRoots()
        shareTripImage(application, image, "行程报告", { opened = true }, { toasts += it }, sharing)
        // Idling the main looper lets any posted work run before the started activity is read.
        ShadowLooper.idleMainLooper()
        val chooser = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image reaches the share sheet through the app's acceleration-share file provider
        // authority.
        assertEquals("com.telnovel.tesla.acceleration-share", stream.authority)
        assertTrue(opened && !sharing.value)
    }
}
