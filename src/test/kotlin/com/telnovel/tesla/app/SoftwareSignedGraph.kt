package com.telnovel.tesla.app

import android.app.Application
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.telnovel.tesla.data.AndroidDashboardPhoneBatteryProvider
import com.telnovel.tesla.data.AndroidDashboardStationaryDetector
import com.telnovel.tesla.data.AndroidSystemMapGeocoder
import com.telnovel.tesla.data.DashboardRoutePlanner
import com.telnovel.tesla.data.DeviceLocationRepository
import com.telnovel.tesla.data.LiveThemeDataRepository
import com.telnovel.tesla.data.NetworkTeslaAccountRepository
import com.telnovel.tesla.data.OpenMeteoDashboardWeatherProvider
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.HttpTransport
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.network.softwareCredential
import com.telnovel.tesla.vehicleble.TestAndroidKeyStore
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend
import stubs.backend.TeslaAccount

/**
 * The device key and the Tesla client of the MainViewModel tests (VehicleControlsTest, VehiclePairingTest,
 * ChargingTripsAppTest, PushWearTest, AccountProfilesTest): the device key's signature algorithm is hidden, so the key
 * stands in the test key store and the Tesla client signs with the same key in software against [backend].
 */
internal class SoftwareSignedGraph(
    val backend: StubBackend,
    transport: HttpTransport = UrlConnectionHttpTransport(),
    baseUrl: String = backend.url.trimEnd('/'),
) {
    val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val credential = softwareCredential(keyPair)
    val client = SignedTeslaApiClient(ApiEnvironment(baseUrl, baseUrl), AndroidInstallationRequestSigner(credential), transport,
        appSigningSecret = TeslaHomeRealtime.APP_SIGNING_SECRET)

    /** A car account at the stand-in, linked to this installation's key. */
    fun linkAccount(id: String = "smu_test", selectedVin: String? = backend.store.vin) = TeslaAccount(id, "subject", "owner@example.com").also {
        it.selectedVin = selectedVin
        backend.store.teslaAccounts[it.id] = it
        backend.store.deviceLinks[credential.keyId] = it.id
    }

    /** The device key stands in the test key store for [environment], and consent is given, as after an earlier start. */
    fun seedDeviceKey(application: Application, environment: String = "production") {
        TestAndroidKeyStore.install()
        TestAndroidKeyStore.seed("maodou.device-auth.v2.$environment", keyPair)
        AndroidLegalConsentStore(application).recordAcceptance()
    }

    fun accountRepository() = NetworkTeslaAccountRepository(client, credential.publicIdentity())
}

/**
 * The stand-in backend, with the app pointed at it and this installation's signing key made in the device key store, as
 * after an earlier start (the MainActivity tests: AppShellTest, OtherVehicleAppTest, ProfileSettingsTest).
 */
internal fun startStandInWithDeviceKey(application: Application): StubBackend = StubBackend.start(0).also { backend ->
    System.setProperty("maodou.api.baseUrl", backend.url)
    TestAndroidKeyStore.install()
    KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
        val alias = "maodou.device-auth.v2." + ApiServerSelection.environmentName(application)
        initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).build())
    }.generateKeyPair()
}

/** Runs the main looper in 10 ms steps until [condition] holds, at most [tries] times; then fails with [timedOut]. */
internal fun awaitLooper(tries: Int = 300, timedOut: () -> String = { "timed out" }, condition: () -> Boolean) {
    repeat(tries) {
        if (condition()) return
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
    assertTrue(timedOut(), condition())
}

/**
 * The live dashboard feed as MainAppGraph builds it, for the graphs that have none (the device key's algorithm is hidden):
 * on the Baidu navigation stand-in with [mapKey], its Tesla reads going to [client].
 */
internal fun liveDashboardFeed(application: Application, locationRepository: DeviceLocationRepository, mapKey: String, client: TeslaApiExecutor? = null) =
    LiveThemeDataRepository(locationRepository,
        DashboardRoutePlanner(BaiduDashboardRouteEngine(application) { mapKey }, diagnostics = AndroidNavigationDiagnostics),
        OpenMeteoDashboardWeatherProvider(), AndroidSystemMapGeocoder(application), AndroidDashboardPhoneBatteryProvider(application),
        AndroidDashboardStationaryDetector(application), DashboardThemeDataSubscriptions.coordinator.activeRequirements,
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate), client)
