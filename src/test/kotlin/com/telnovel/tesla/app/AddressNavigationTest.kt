/*
 * The constructor builds one MainViewModel per test. It records legal consent, grants location
 * with a fixed GPS fix, puts a key under the installation alias in a test key store, and swaps the
 * graph's address search for one that signs with a software key against the stub. Most tests send
 * the model's address actions and poll its state flows with await. Tests configured with
 * MaodouApplication also launch MainActivity with MainAppGraph's dependencies set to the model's,
 * and click through the drawn screens. stop tears down the activity, frame state, both graphs'
 * Tesla profiles, the base URL property and the stub.
 */
package com.telnovel.tesla.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.telnovel.tesla.MainActivity
import com.telnovel.tesla.MaodouApplication
import com.telnovel.tesla.data.NetworkAddressSearchRepository
import com.telnovel.tesla.data.RegionalAddressSearchRepository
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.NearbyPlaceKind
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.network.softwareCredential
import com.telnovel.tesla.vehicleble.TestAndroidKeyStore
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend

/** Address search, places and navigation through MainViewModel (and MainActivity behind the gate) against the stand-in backend, past legal consent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddressNavigationTest {
    private val backend = StubBackend.start()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val graph: MainAppDependencies
    private val model: MainViewModel
    private var controller: ActivityController<MainActivity>? = null

    init {
        // Set before MainAppGraph.get below, so the graph is built against this stub.
        System.setProperty("maodou.api.baseUrl", backend.url)
        // The config repositories are process-wide: the graph makes this test's for this stand-in.
        (MainAppGraph::class.java.getDeclaredField("appConfigs").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        AndroidLegalConsentStore(application).recordAcceptance()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(application.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A fix at 31.2304, 121.4737 with 10 m accuracy, stamped with the current wall clock and
        // elapsed-realtime clock. The nearby test measures distances from it.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2304; longitude = 121.4737; accuracy = 10f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
        // The app's own installation key can't be made or used here (its key and signature algorithms are blank in this
        // checkout): a key stands in the test key store so the graph builds, and the address client signs with a software key.
        TestAndroidKeyStore.install()
        // A P-256 signing key under the alias made of the fixed prefix and the lowercased
        // environment name.
        KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder("maodou.device-auth.v2." + ApiServerSelection.environmentName(application).lowercase(), KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).build())
        }.generateKeyPair()
        val credential = softwareCredential()
        // Without the trailing slash, the same stub URL serves as both base URLs of the
        // environment.
        val url = backend.url.trimEnd('/')
        val core = SignedTeslaApiClient(ApiEnvironment(url, url), AndroidInstallationRequestSigner(credential), LegalConsentHttpTransport(application, UrlConnectionHttpTransport()))
        graph = MainAppGraph.get(application)
        // The trailing lambda reads the graph's live location availability each time it is called,
        // rather than a value captured once.
        val search = RegionalAddressSearchRepository(application, NetworkAddressSearchRepository(core, credential.publicIdentity()), { true }) {
            graph.locationRepository.availability() == LocationAvailability.AVAILABLE
        }
        // Only the address search is replaced. stop retires the profiles of both this copy and the
        // original graph.
        model = MainViewModel(application, graph.copy(addressSearchRepository = search))
    }

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        clearComposeFrameRequest()
        ShadowChoreographer.setPaused(false)
        listOf(graph, model.dependencies).forEach(MainAppGraph::retireTeslaProfile)
        System.clearProperty("maodou.api.baseUrl")
        backend.close()
    }

    private fun await(what: String, done: () -> Boolean) {
        // Checks before each idle. There are up to 300 rounds 20 ms apart, plus looper time,
        // before the test fails.
        repeat(300) { if (done()) return; ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        fail("timed out waiting for $what")
    }

    /** MainActivity behind the gate, its graph searching through the software-signed client above. */
    private fun mainApp(): MainActivity {
        rearmComposeDispatcher()
        ShadowChoreographer.setPaused(true)
        // Puts the model's dependencies into MainAppGraph's private dependencies field before the
        // activity is built, so the screens use the software-signed search.
        MainAppGraph::class.java.getDeclaredField("dependencies").apply { isAccessible = true }.set(MainAppGraph, model.dependencies)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).setClass(application, MainActivity::class.java)).setup()
            .also { controller = it }.get()
        idleFrames(30)
        // showMainApp is launched on the activity's own scope, and the 50 frames after it let the
        // main app compose.
        activity.lifecycleScope.launch { activity.showMainApp(skipInitialDeepLink = false, offline = false) }
        idleFrames(50)
        assertTrue(activity.betaAccessAllowed)
        return activity
    }

    /**
     * Waits up to 100 frames but never fails by itself. The caller's next click or assertion fails
     * if the text never appears.
     */
    private fun awaitText(activity: MainActivity, text: String) = repeat(100) { if (text !in screenTexts(activity)) idleFrames(1) }

    private fun openFirstResult(keyword: String) {
        // Submitting waits for CONTENT. Opening the first result pushes its AddressDetail route.
        model.handleAddressSearchAction(AddressSearchAction.QueryChanged(keyword))
        model.handleAddressSearchAction(AddressSearchAction.SubmitSearch)
        await("results") { model.addressSearchState.value.phase == AddressContentPhase.CONTENT }
        model.handleAddressSearchAction(AddressSearchAction.OpenPlace(model.addressSearchState.value.results.first()))
    }

    @Test
    fun keywordLinkSearchesTipsAndResultsAndOpensThePlace() {
        // The parser decodes the percent-encoded UTF-8 keyword into the route's plain text.
        assertEquals(AppRoute.AddressSearchRequest("充电"), AppRouteParser.parse("maodou://address/search?keyword=%E5%85%85%E7%94%B5"))
        model.handleAddressSearchAction(AddressSearchAction.QueryChanged("充电"))
        // Typing alone, without submitting, produces input tips.
        await("tips") { model.addressSearchState.value.inputTips.isNotEmpty() }
        openFirstResult("充电站")
        assertEquals(listOf("陆家嘴超级充电站", "张江超级充电站"), model.addressSearchState.value.results.map { it.name })
        val detail = model.routeStack.value.last() as AppRoute.AddressDetail
        assertEquals("陆家嘴超级充电站", detail.name)
        // Opening a place records it in the search history, as the only entry.
        assertEquals(listOf("陆家嘴超级充电站"), model.dependencies.addressSearchHistoryStore.places.value.map { it.name })
    }

    @Test
    @Config(application = MaodouApplication::class, qualifiers = "zh-rCN-w411dp-h891dp-xxhdpi")
    fun homeCapsuleOpensAddressSearchAndTheAppearance() {
        val activity = mainApp()
        clickLabelled(activity, "导航")
        assertEquals(AppRoute.AddressSearch, activity.viewModel.routeStack.value.last())
        activity.viewModel.navigateBack()
        clickLabelled(activity, "车辆外观")
        assertEquals(AppRoute.VehicleAppearance, activity.viewModel.routeStack.value.last())
    }

    @Test
    @Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
    fun searchPageClearsBackToIdleAndItsStarOpensFavourites() {
        val activity = mainApp()
        activity.viewModel.navigate(AppRoute.AddressSearch("充电站"))
        awaitText(activity, "陆家嘴超级充电站")
        clickLabelled(activity, "清除")
        // Clearing removes the earlier results from the screen.
        assertFalse("陆家嘴超级充电站" in screenTexts(activity))
        clickLabelled(activity, "收藏的地点")
        assertEquals(AppRoute.AddressFavorites, activity.viewModel.routeStack.value.last())
    }

    @Test
    fun blankAndUnknownKeywordsSendNothingOrShowEmpty() {
        model.handleAddressSearchAction(AddressSearchAction.QueryChanged("   "))
        model.handleAddressSearchAction(AddressSearchAction.SubmitSearch)
        // Checked right away, with no idling, so a blank query leaves the phase IDLE without
        // waiting on any response.
        assertEquals(AddressContentPhase.IDLE, model.addressSearchState.value.phase)
        model.handleAddressSearchAction(AddressSearchAction.QueryChanged("不存在的地方"))
        model.handleAddressSearchAction(AddressSearchAction.SubmitSearch)
        await("empty") { model.addressSearchState.value.phase == AddressContentPhase.EMPTY }
    }

    @Test
    fun nearbyChargingStationsComeNearestFirstFromThePhoneLocation() {
        model.handleAddressSearchAction(AddressSearchAction.LoadNearby(NearbyPlaceKind.CHARGING_STATION))
        await("nearby") { model.addressSearchState.value.phase == AddressContentPhase.CONTENT }
        val places = model.addressSearchState.value.nearbyPlaces
        assertEquals("静安寺目的地充电", places.first().name)
        // The pairs must be non-decreasing in distance. A null distance fails on !!.
        assertTrue(places.zipWithNext().all { (a, b) -> a.distanceMeters!! <= b.distanceMeters!! })
    }

    @Test
    fun placeDetailPlansRoutesFindsParkingAndPicksAMapDashboard() {
        openFirstResult("人民广场")
        model.handleAddressDetailAction(null, AddressDetailAction.RequestRoutes)
        await("routes") { model.addressDetailMapState.value.routePhase == AddressContentPhase.CONTENT }
        val map = model.addressDetailMapState.value
        assertEquals(2, map.routes.size)
        // The first route is the selected one by default.
        assertEquals(map.routes.first().id, map.selectedRouteId)
        model.handleAddressDetailAction(null, AddressDetailAction.LoadNearbyParking)
        // Waits until parking leaves LOADING, whatever phase it ends in, before reading the first
        // result.
        await("parking") { model.addressDetailMapState.value.parkingPhase != AddressContentPhase.LOADING }
        assertEquals("新天地停车库", model.addressDetailMapState.value.parkingResults.first().name)

        // StartPhoneNavigation's session needs the live theme data of the full graph, which the blank key texts keep out.
        val dashboard = kotlinx.coroutines.runBlocking { model.loadAddressDetailDashboard(null) }
        assertEquals("navigation-dashboard", dashboard.themeId)
    }

    @Test
    fun anotherPlaceOpensOnItsOwnDetailState() {
        openFirstResult("人民广场")
        model.handleAddressDetailAction(null, AddressDetailAction.RequestRoutes)
        await("routes") { model.addressDetailMapState.value.routePhase == AddressContentPhase.CONTENT }
        model.navigateBack()
        openFirstResult("科技馆")
        val place = (model.routeStack.value.last() as AppRoute.AddressDetail).place!!
        // After going back and opening another place, the map state equals a fresh state keyed to
        // the new place, so no routes carry over from the first place.
        assertEquals(AddressDetailMapUiState(placeIdentity = place.identityKey()), model.addressDetailMapState.value)
    }

    @Test
    fun favouriteIsAddedFromTheDetailAndRemoved() {
        openFirstResult("科技馆")
        model.handleAddressDetailAction(null, AddressDetailAction.AddFavorite)
        // A separate store over the application still sees the favourite, so the addition was
        // persisted.
        val favorites = com.telnovel.tesla.data.SharedPreferencesAddressFavoriteStore(application).favorites.value
        assertEquals(listOf("上海科技馆"), favorites.map { it.place.name })
        model.handleAddressDetailAction(null, AddressDetailAction.RemoveFavorite(favorites.single().localId))
        assertEquals(0, com.telnovel.tesla.data.SharedPreferencesAddressFavoriteStore(application).favorites.value.size)
    }

    @Test
    fun homePickedOnTheMapIsSavedAndOpensItsDetail() {
        model.handleAddressSearchAction(AddressSearchAction.OpenSavedPlace(AddressSavedPlaceKind.HOME))
        assertEquals(AppRoute.AddressSavedPlaceEditor(AddressSavedPlaceKind.HOME), model.routeStack.value.last())
        val picked = com.telnovel.tesla.model.MapCoordinate(31.2288, 121.4752, com.telnovel.tesla.model.CoordinateSystem.GCJ02)
        model.handleAddressSearchAction(AddressSearchAction.ResolveSavedPlaceCoordinate(picked, "r1"))
        // Waits for the reverse geocode of the picked coordinate to finish before reading the
        // resolved place.
        await("reverse geocode") { !model.addressSearchState.value.savedPlaceResolving }
        val place = model.addressSearchState.value.savedPlaceResolved!!
        assertEquals("黄浦区人民广场附近", place.name)
        var saved = false
        model.handleAddressSearchAction(AddressSearchAction.SaveSavedPlace(AddressSavedPlaceSubmission(AddressSavedPlaceKind.HOME, place, "保存失败"), null) { saved = true })
        // Asserted with no idling, so the save callback has already run by the time the action
        // returns.
        assertTrue(saved)
        model.handleAddressSearchAction(AddressSearchAction.OpenSavedPlace(AddressSavedPlaceKind.HOME))
        // With a home place saved, the same action now opens its detail instead of the editor.
        assertEquals("黄浦区人民广场附近", (model.routeStack.value.last() as AppRoute.AddressDetail).name)
    }

    @Test
    @Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
    fun homePlaceIsChosenFromTheSettingsRowBySearchAndStored() {
        val activity = mainApp()
        activity.viewModel.selectDestination(AppDestination.PROFILE)
        clickLabelled(activity, "通用设置")
        clickLabelled(activity, "家庭地址")
        assertEquals(AppRoute.AddressSavedPlaceEditor(AddressSavedPlaceKind.HOME), activity.viewModel.routeStack.value.last())
        activity.viewModel.handleAddressSearchAction(AddressSearchAction.QueryChanged("人民广场"))
        activity.viewModel.handleAddressSearchAction(AddressSearchAction.SubmitSearch)
        awaitText(activity, "黄浦区人民大道")
        clickLabelled(activity, "黄浦区人民大道")
        clickLabelled(activity, "完成")
        // The stored name is the place's name, while the row that was clicked shows its address
        // text.
        assertEquals("人民广场", AddressSavedPlaceStore.accountStore(application).read(AddressSavedPlaceKind.HOME)?.name)
    }

    @Test
    fun workPlaceIsSyncedToThePhoneAccountAndReadBack() = kotlinx.coroutines.runBlocking {
        // The app's own phone runtime signs with the device key, whose algorithm is hidden: the account is signed in
        // here with a software key, as in PhoneLoginTest, and the app's saved-place store syncs through it.
        val key = softwareCredential()
        // An in-memory session store keyed by context, standing in for persistent storage.
        val sessions = mutableMapOf<String, com.telnovel.tesla.network.PhoneAccountSession?>()
        val phone = com.telnovel.tesla.data.NetworkPhoneAccountRepository({ account ->
            com.telnovel.tesla.network.PhoneAccountSignedClient(ApiEnvironment(account.coreBaseUrl, account.teslaBaseUrl), AndroidInstallationRequestSigner(key),
                LegalConsentHttpTransport(application, UrlConnectionHttpTransport()), key.publicIdentity(), TeslaHomeRealtime.APP_SIGNING_SECRET)
        }, object : com.telnovel.tesla.data.PhoneAccountSessionStore {
            override fun read(context: String) = sessions[context]
            override fun write(context: String, session: com.telnovel.tesla.network.PhoneAccountSession?) { sessions[context] = session }
        }, { com.telnovel.tesla.data.PhoneAccountContext(backend.url, backend.url, key.keyId) })
        val challenge = phone.sendCode("13800138000", binding = false)
        // Verifies with the code the stub stored for that challenge id.
        phone.verifyCode("13800138000", backend.store.challenges.getValue(challenge.id).getString("code"), challenge.id, false)
        val store = AddressSavedPlaceStore(application, phone, ApiServerSelection.coreBaseUrl(application))
        val office = com.telnovel.tesla.model.AddressPlace("p9", "张江办公室", "浦东新区张江路",
            com.telnovel.tesla.model.MapCoordinate(31.2035, 121.5906, com.telnovel.tesla.model.CoordinateSystem.GCJ02), "poi", null)
        // The !! fails here if verification left no active session.
        store.saveToAccount(AddressSavedPlaceKind.WORK, office, store.activeSession()!!)
        assertEquals("张江办公室", backend.store.users.values.single().places.getJSONObject("work").getString("name"))
        assertEquals("张江办公室", store.read(AddressSavedPlaceKind.WORK)?.name)
        // Another phone on the same account finds it after a refresh.
        backend.store.users.values.single().places.getJSONObject("work").put("name", "张江新办公室")
        store.refresh()
        assertEquals("张江新办公室", store.read(AddressSavedPlaceKind.WORK)?.name)
    }

    @Test
    fun addressMapViewsWorkOnTheBaiduAndMapLibreStandIns() {
        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // In China the address pages draw on Baidu's map view, with the map key of the remote config.
        model.refreshAppConfig(true)
        // The map key arrives with the remote config and must be non-blank before the SDK check.
        await("map key") { model.uiState.value.appConfig.string("baidu_map_android_ak").isNotBlank() }
        assertTrue(BaiduMapSdk.isReady(activity, model.uiState.value.appConfig.string("baidu_map_android_ak")))
        val baidu = BaiduMapSurfaceView(activity, false)
        activity.setContentView(baidu)
        // Being attached to a window shows the map view was added without throwing.
        assertTrue(baidu.isAttachedToWindow)
        // Abroad they draw OpenFreeMap on MapLibre: the style loads, the overlays go in and the view reports ready.
        val statuses = mutableListOf<MapLibreAddressStatus>()
        val center = org.maplibre.android.geometry.LatLng(37.7749, -122.4194)
        val map = MapLibreAddressView(activity, org.maplibre.android.maps.MapLibreMapOptions.createFromAttributes(activity), { statuses += it },
            { true }, { false }, { null })
        activity.setContentView(map, android.view.ViewGroup.LayoutParams(1080, 1920))
        val destination = com.telnovel.tesla.model.MapCoordinate(37.7790, -122.4190, com.telnovel.tesla.model.CoordinateSystem.WGS84)
        // Centers at zoom 16 with a destination overlay and no route, user, parking or parking
        // list.
        map.update(MapLibreAddressViewport(center, 16.0, 0f, 0f, 0.3f), MapLibreAddressOverlays(destination, null, emptyMap(), null, emptyList()), 0)
        // Several idle passes let the style load and the overlays go in, each step posted to the
        // main looper.
        repeat(5) { ShadowLooper.idleMainLooper() }
        assertEquals(MapLibreAddressStatus.READY, statuses.last())
        // The layer ids must match this exact list and order.
        assertEquals(listOf("maodou-alternate-route", "maodou-selected-route", "maodou-user", "maodou-parking", "maodou-destination"),
            (map as org.maplibre.android.maps.MapView).let { view ->
                var style: org.maplibre.android.maps.Style? = null
                // The callback runs only once the looper is idled, which is when style is
                // captured.
                view.getMapAsync { style = it.style }
                ShadowLooper.idleMainLooper()
                style!!.layers.map { it.id }
            })
        // Releases the map view once the checks are done.
        map.release()
    }
}
