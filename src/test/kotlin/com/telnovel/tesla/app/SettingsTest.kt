/*
 * Robolectric tests that write settings and check they hold when read again. A stored language tag
 * has to localize a freshly built MainActivity. A chosen speed unit has to survive new repository
 * instances until the follow-system flag is set again. A push-notification switch is sent to a
 * stub backend only after its current values have been refreshed. The settings tests build each
 * repository over the same application context, so a later instance can only see what an earlier
 * one persisted.
 */
package com.telnovel.tesla.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.MainActivity
import com.telnovel.tesla.data.NetworkPushNotificationPreferencesRepository
import com.telnovel.tesla.data.PushNotificationPreferenceKind
import com.telnovel.tesla.data.PushNotificationPreferencesOwner
import com.telnovel.tesla.data.SharedPreferencesLocalSettingsRepository
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.softwareCredential
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.StubBackend

/** Notification pushes on the stand-in, and the language and speed unit read back at the next start. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun chosenLanguageLocalizesTheRestartedActivity() {
        val settings = SharedPreferencesLocalSettingsRepository(application)
        // The copy keeps every other current setting and changes only the language tag, and it is
        // stored before the activity is created.
        settings.update(settings.settings.value.copy(languageTag = "en"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // create() is enough here: the locale is read from the activity's resource configuration.
        assertEquals("en", activity.resources.configuration.locales[0].language)
    }

    @Test
    fun chosenSpeedUnitOutlastsTheSystemDefaultUntilFollowingAgain() {
        // The lambda fixes Locale.CHINA as the system locale; with no unit chosen yet, kilometers
        // per hour is expected as the default for it.
        val settings = SharedPreferencesLocalSettingsRepository(application) { Locale.CHINA }
        assertEquals(SpeedUnitPreference.KILOMETERS_PER_HOUR, settings.settings.value.speedUnit)
        settings.update(unitSelectionEffect(settings.settings.value, SpeedUnitPreference.MILES_PER_HOUR).updatedSettings)
        // A second repository over the same context acts as the restart. It must read miles per
        // hour with following switched off, even though the system locale still gives kilometers.
        val restarted = SharedPreferencesLocalSettingsRepository(application) { Locale.CHINA }.settings.value
        assertEquals(SpeedUnitPreference.MILES_PER_HOUR, restarted.speedUnit)
        assertFalse(restarted.speedUnitFollowsSystem)
        settings.update(restarted.copy(speedUnitFollowsSystem = true))
        // Once following is back on, a fresh instance reports kilometers per hour again, even
        // though miles per hour was stored before.
        assertEquals(SpeedUnitPreference.KILOMETERS_PER_HOUR, SharedPreferencesLocalSettingsRepository(application) { Locale.CHINA }.settings.value.speedUnit)
    }

    @Test
    fun notificationSwitchIsWrittenOnlyAfterItsValueWasRead() = StubBackend.start().use { backend ->
        val url = backend.url.trimEnd('/')
        val credential = softwareCredential()
        val client = SignedTeslaApiClient(ApiEnvironment(url, url), AndroidInstallationRequestSigner(credential), UrlConnectionHttpTransport(), appSigningSecret = "test-secret")
        val preferences = NetworkPushNotificationPreferencesRepository(client, credential.keyId)
        val owner = PushNotificationPreferencesOwner("production", "https://auth.tesla.com", "subject-3", "1", "VIN")
        // The owner is selected before any update or refresh that names it.
        preferences.selectOwner(owner)
        runBlocking {
            // Before refresh has read the current values, update is expected to return null.
            assertNull(preferences.update(owner, PushNotificationPreferenceKind.TRIP_FINISHED, false))
            preferences.refresh(owner)
            // After refresh, the charging-status switch reads as confirmed on, so the state map
            // was filled from the backend.
            assertEquals(true, preferences.state.value[PushNotificationPreferenceKind.CHARGING_STATUS].confirmedEnabled)
            // The same update now returns false, the value it asked for.
            assertEquals(false, preferences.update(owner, PushNotificationPreferenceKind.TRIP_FINISHED, false))
        }
        // The backend stores the switch under the key id joined to "trip", so the TRIP_FINISHED
        // write must land there as false.
        assertEquals(false, backend.store.pushPreferences["${credential.keyId}:trip"])
    }
}
