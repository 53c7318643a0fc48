/*
 * Runs MainViewModel against a StubBackend over a graph whose account, navigation, command,
 * vehicle-location and address-search repositories and realtime client all share one
 * SignedTeslaApiClient. That client signs with a fresh P-256 software key, and the same key is
 * seeded into the test key store. start grants location, simulates a GPS fix, links a car account
 * to the key, collects toasts into a list and waits until the account and its selected VIN are
 * restored. Tests search for a place, open its detail, and then either send it to the car, start
 * phone navigation on the live dashboard feed, or offer map apps for the car's position. stop
 * cancels both scopes, retires the profile and closes the backend.
 */
package com.telnovel.tesla.app

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.data.NetworkAddressSearchRepository
import com.telnovel.tesla.data.NetworkTeslaAccountRepository
import com.telnovel.tesla.data.NetworkTeslaNavigationRepository
import com.telnovel.tesla.data.NetworkVehicleLocationRepository
import com.telnovel.tesla.data.RegionalAddressSearchRepository
import com.telnovel.tesla.model.DashboardNavigationPhase
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.network.softwareCredential
import com.telnovel.tesla.ui.parity.IosToastCenter
import com.telnovel.tesla.vehicleble.TestAndroidKeyStore
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import com.telnovel.tesla.data.AndroidDashboardPhoneBatteryProvider
import com.telnovel.tesla.data.AndroidDashboardStationaryDetector
import com.telnovel.tesla.data.AndroidSystemMapGeocoder
import com.telnovel.tesla.data.DashboardRoutePlanner
import com.telnovel.tesla.data.LiveThemeDataRepository
import com.telnovel.tesla.data.NavigationForkRepository
import com.telnovel.tesla.data.OpenMeteoDashboardWeatherProvider
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend
import stubs.backend.TeslaAccount

/**
 * A place sent to the car, phone navigation on the navigation dashboard, the car opened in a map app and the address
 * maps, through MainViewModel against the stand-in backend. The device key stands in the test key store; its signature
 * algorithm is hidden, so the repositories that talk to the stand-in sign with the same key in software (as
 * VehicleControlsTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaceNavigationTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val backend = StubBackend.start()
    /**
     * A new P-256 key pair per test instance. It backs both the software credential and the key
     * store seed, so every signer here uses the same public key.
     */
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val credential = softwareCredential(keyPair)
    /**
     * Drops a trailing slash from the backend URL and uses the result as both API roots.
     */
    private val client = backend.url.trimEnd('/').let {
        SignedTeslaApiClient(ApiEnvironment(it, it), AndroidInstallationRequestSigner(credential), UrlConnectionHttpTransport(),
            appSigningSecret = TeslaHomeRealtime.APP_SIGNING_SECRET)
    }
    /**
     * The account's selected VIN is the backend's vehicle, and the account is linked to this key
     * id. Removing that link later is what makes a send fail.
     */
    private val account = TeslaAccount("smu_test", "subject", "owner@example.com").also {
        it.selectedVin = backend.store.vin
        backend.store.teslaAccounts[it.id] = it
        backend.store.deviceLinks[credential.keyId] = it.id
    }
    private val toasts = mutableListOf<String>()
    /**
     * Unconfined, so each toast is appended during the call that emitted it, and the assertion
     * that follows OpenExternalNavigation needs no looper idling.
     */
    private val toastScope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * SupervisorJob keeps one failing child from cancelling the whole live feed. Main.immediate
     * work runs on the main looper that await and the tests step.
     */
    private val liveScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var graph: MainAppDependencies
    private lateinit var vm: MainViewModel

    @Before
    fun start() {
        System.setProperty("maodou.api.baseUrl", backend.url)
        AndroidLegalConsentStore(application).recordAcceptance()
        // Location permissions and an enabled GPS provider must be in place before fix simulates
        // the first position.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(application.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fix()
        // Installed and seeded before the graph is obtained, so the graph's device key is the same
        // key pair the software credential signs with.
        TestAndroidKeyStore.install()
        TestAndroidKeyStore.seed("maodou.device-auth.v2.production", keyPair)
        MainAppGraph.releaseVehicleBleManager(MainAppGraph.acquireVehicleBleManager(application))
        // Retired before get, as stop retires it afterwards, so each test starts from the graph
        // get returns after retirement.
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        graph = MainAppGraph.get(application)
        // The graph's profile key stops at its hidden scope pattern, so the live dashboard feed is made here as
        // MainAppGraph makes it, on the Baidu navigation stand-in (the stand-in config serves no Baidu key: one is given).
        val live = LiveThemeDataRepository(
            locationRepository = graph.locationRepository,
            routePlanner = DashboardRoutePlanner(BaiduDashboardRouteEngine(application) { "stand-in-ak" }, diagnostics = AndroidNavigationDiagnostics),
            weatherProvider = OpenMeteoDashboardWeatherProvider(),
            localityProvider = AndroidSystemMapGeocoder(application),
            batteryLevelProvider = AndroidDashboardPhoneBatteryProvider(application),
            stationaryDetector = AndroidDashboardStationaryDetector(application),
            activeRequirements = DashboardThemeDataSubscriptions.coordinator.activeRequirements,
            scope = liveScope,
            dashboardClient = client,
            navigationForkRepository = NavigationForkRepository(client),
            navigationDiagnostics = AndroidNavigationDiagnostics,
        )
        // Its last check is true only while the graph's location repository reports AVAILABLE,
        // which the granted permissions and enabled provider set up above.
        val search = RegionalAddressSearchRepository(application, NetworkAddressSearchRepository(client, credential.publicIdentity()), { true }) {
            graph.locationRepository.availability() == LocationAvailability.AVAILABLE
        }
        // The copy keeps the rest of the graph and replaces every repository that talks to the
        // backend, plus the live dashboard feed built above.
        vm = MainViewModel(application, graph.copy(
            accountRepository = NetworkTeslaAccountRepository(client, credential.publicIdentity()),
            navigationRepository = NetworkTeslaNavigationRepository(client),
            commandRepository = com.telnovel.tesla.data.NetworkVehicleCommandRepository(client),
            vehicleLocationRepository = NetworkVehicleLocationRepository(client),
            addressSearchRepository = search,
            realtimeClient = client,
            liveThemeDataRepository = live,
        ))
        // Fills toasts for the life of toastScope; stop cancels the collection.
        toastScope.launch { IosToastCenter.events.collect { toasts += it.message } }
        vm.resumeHomeCards()
        // Both a vehicle session key and a restored selected VIN are needed before any test sends
        // or navigates.
        await("account") { vm.activeVehicleSessionKey != null && vm.uiState.value.account?.selectedVin != null }
    }

    @After
    fun stop() {
        toastScope.cancel()
        liveScope.cancel()
        MainAppGraph.retireTeslaProfile(graph)
        System.clearProperty("maodou.api.baseUrl")
        backend.close()
    }

    /** The phone's GPS reports where it is. */
    private fun fix() = shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        // Both timestamps are taken at the call, so every repeated fix reports the current time,
        // with 10 m accuracy.
        latitude = 31.2304; longitude = 121.4737; accuracy = 10f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    })

    private fun await(what: String, condition: () -> Boolean) {
        // At most 400 rounds. Each round advances the main looper 10 ms and sleeps 10 ms so
        // background I/O to the backend can finish. The final assertion names what was awaited and
        // the top route.
        repeat(400) {
            if (condition()) return
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what: ${vm.routeStack.value.lastOrNull()}", condition())
    }

    private fun openPlace(keyword: String): AppRoute.AddressDetail {
        vm.handleAddressSearchAction(AddressSearchAction.QueryChanged(keyword))
        vm.handleAddressSearchAction(AddressSearchAction.SubmitSearch)
        await("results") { vm.addressSearchState.value.phase == AddressContentPhase.CONTENT }
        // Opening the first result must push an AddressDetail route; the cast fails otherwise.
        vm.handleAddressSearchAction(AddressSearchAction.OpenPlace(vm.addressSearchState.value.results.first()))
        return vm.routeStack.value.last() as AppRoute.AddressDetail
    }

    @Test
    fun placeIsSentToTheCarAndAFailedSendIsShown() {
        val detail = openPlace("人民广场")
        vm.handleAddressDetailAction(null, AddressDetailAction.RequestSendToTesla)
        await("sent") { vm.uiState.value.addressTeslaSendState is AddressTeslaSendState.Sent }
        // The backend records the last destination it received; the !! fails if nothing arrived.
        val destination = backend.store.navigationDestination!!
        assertEquals(detail.name, destination.getString("name"))
        // The latitude sent must equal the detail's latitude within 1e-6.
        assertEquals(detail.place!!.coordinate.latitude, destination.getJSONObject("coordinate").getDouble("latitude"), 1e-6)
        assertEquals(backend.store.vehicle.getString("name"), (vm.uiState.value.addressTeslaSendState as AddressTeslaSendState.Sent).vehicleName)

        // Another place opens ready to send; the car account is no longer linked to this device: the stand-in refuses and
        // the detail shows the failure.
        vm.navigateBack()
        openPlace("科技馆")
        // A newly opened place starts in Idle and does not carry over the previous Sent state.
        assertEquals(AddressTeslaSendState.Idle, vm.uiState.value.addressTeslaSendState)
        // Unlinking the key makes the backend refuse the next signed send.
        backend.store.deviceLinks.remove(credential.keyId)
        vm.handleAddressDetailAction(null, AddressDetailAction.RequestSendToTesla)
        await("failed") { vm.uiState.value.addressTeslaSendState is AddressTeslaSendState.Failed }
        val failed = vm.uiState.value.addressTeslaSendState as AddressTeslaSendState.Failed
        assertEquals("发送到车机失败" to "暂时无法发送，请稍后重试", failed.title to failed.reason)
        // This refusal is reported as not retryable.
        assertEquals(false, failed.retryable)
    }

    @Test
    fun carOpensInTheInstalledMapAppOrTellsThatNoneCanOpenIt() {
        // With no map app installed, the offer still appears, but with an empty option list.
        vm.handleVehicleFinderAction(VehicleFinderAction.StartNavigation)
        await("offer") { vm.homeCardsState.value.vehicleFinder.navigationOffer != null }
        val none = vm.homeCardsState.value.vehicleFinder.navigationOffer!!
        assertEquals(emptyList<ExternalNavigationOption>(), none.options)
        // Asking for an app that cannot open shows a toast and starts no activity.
        vm.handleVehicleFinderAction(VehicleFinderAction.OpenExternalNavigation("AMAP", none.id))
        assertEquals(listOf("无法打开高德地图"), toasts)
        assertNull(shadowOf(application).nextStartedActivity)

        // Registers an activity with a VIEW filter on the app's URI scheme, in the default and
        // browsable categories, so the package manager can resolve the route intent.
        val amap = ComponentName("com.autonavi.minimap", "com.autonavi.map.activity.NewMapActivity")
        shadowOf(application.packageManager).apply {
            addActivityIfNotPresent(amap)
            addIntentFilterForActivity(amap, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("androidamap")
            })
        }
        Thread.sleep(5) // a new offer id (elapsed realtime)
        vm.handleVehicleFinderAction(VehicleFinderAction.StartNavigation)
        // Waits for an offer that now lists the registered app.
        await("amap offer") { vm.homeCardsState.value.vehicleFinder.navigationOffer?.options?.isNotEmpty() == true }
        val offer = vm.homeCardsState.value.vehicleFinder.navigationOffer!!
        assertEquals(listOf("高德地图"), offer.options.map { it.displayName })
        // Opens the single option with the new offer's id; the intent is started right away and
        // checked below.
        vm.handleVehicleFinderAction(VehicleFinderAction.OpenExternalNavigation(offer.options.single().id, offer.id))
        val started = shadowOf(application).nextStartedActivity
        assertEquals("com.autonavi.minimap", started.`package`)
        assertEquals("androidamap", started.data!!.scheme)
        assertEquals("route", started.data!!.host)
        val car = vm.homeCardsState.value.vehicleFinder.coordinate!!
        // The dlat query parameter must be the car's latitude converted to GCJ02, within 1e-6.
        assertEquals(com.telnovel.tesla.model.CoordinateTransforms.convert(car, com.telnovel.tesla.model.CoordinateSystem.GCJ02).latitude,
            started.data!!.getQueryParameter("dlat")!!.toDouble(), 1e-6)
        // Opening an option clears the offer.
        assertNull(vm.homeCardsState.value.vehicleFinder.navigationOffer)
    }

    @Test
    fun phoneNavigationOpensTheNavigationDashboardWhereBaiduGuidanceStarts() {
        val detail = openPlace("人民广场")
        vm.handleAddressDetailAction(null, AddressDetailAction.RequestRoutes)
        await("routes") { vm.addressDetailMapState.value.routePhase == AddressContentPhase.CONTENT }
        vm.handleAddressDetailAction(null, AddressDetailAction.StartPhoneNavigation)
        await("dashboard") { vm.routeStack.value.last() is AppRoute.DashboardRun }
        assertEquals("navigation-dashboard", (vm.routeStack.value.last() as AppRoute.DashboardRun).themeId)
        val live = vm.liveThemeDataRepository!!
        assertTrue(live.themeData.value.navigationSession.active)
        assertEquals(detail.name, live.themeData.value.navigationSession.destinationName)

        // The dashboard screen leases navigation data while it is shown; the Baidu stand-in then plans and guides.
        val lease = DashboardThemeDataSubscriptions.coordinator.subscribe(setOf(ThemeDataRequirement.NAVIGATION, ThemeDataRequirement.LOCATION))
        try {
            // Up to 12 rounds. Each round feeds a fresh fix and then runs 25 steps of 20 ms looper
            // time plus a 20 ms sleep, about half a second, until the map is FOLLOWING with a
            // remaining distance.
            for (second in 0 until 12) {
                val data = live.themeData.value
                if (data.navigationMap?.phase == DashboardNavigationPhase.FOLLOWING && data.phoneNavigation.remainingMeters != null) break
                fix()
                repeat(25) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(20) }
            }
            val data = live.themeData.value
            assertEquals(DashboardNavigationPhase.FOLLOWING, data.navigationMap?.phase)
            // The matched route id carries the baidu: prefix of the route engine.
            assertTrue(data.navigationMap!!.matchedRoute!!.id.startsWith("baidu:"))
            assertTrue(data.phoneNavigation.active && data.phoneNavigation.remainingMeters!! > 0)
            assertEquals(detail.name, data.phoneNavigation.destination)
        } finally {
            // Closing the lease and ending navigation first, then idling, lets the work they queue
            // run before the next test.
            lease.close()
            live.endTeslaPhoneNavigation()
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun phoneNavigationFromADashboardWithoutAMapTakesTheNavigationDashboardPastMembership() {
        // Persists the simple theme before navigating. Starting phone navigation must still open
        // navigation-dashboard, with the fallback flag set.
        DashboardThemeSelection.persist(application, "simple")
        openPlace("人民广场")
        vm.handleAddressDetailAction(null, AddressDetailAction.RequestRoutes)
        await("routes") { vm.addressDetailMapState.value.routePhase == AddressContentPhase.CONTENT }
        vm.handleAddressDetailAction(null, AddressDetailAction.StartPhoneNavigation)
        await("dashboard") { vm.routeStack.value.last() is AppRoute.DashboardRun }
        val dashboard = vm.routeStack.value.last() as AppRoute.DashboardRun
        assertEquals("navigation-dashboard" to true, dashboard.themeId to dashboard.phoneNavigationFallback)
        // Ends the navigation that started with the dashboard.
        vm.liveThemeDataRepository!!.endTeslaPhoneNavigation()
        // A route plan the ended navigation started answers before the looper is reset, so no later test waits on it.
        ShadowLooper.idleMainLooper()
    }
}
