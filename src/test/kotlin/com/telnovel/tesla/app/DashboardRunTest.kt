package com.telnovel.tesla.app

import android.content.Intent
import android.graphics.RenderNode
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.MainActivity
import com.telnovel.tesla.MaodouApplication
import com.telnovel.tesla.data.NetworkAddressSearchRepository
import com.telnovel.tesla.data.NetworkMembershipRepository
import com.telnovel.tesla.data.NetworkTeslaAccountRepository
import com.telnovel.tesla.data.NetworkTeslaNavigationRepository
import com.telnovel.tesla.data.RegionalAddressSearchRepository
import com.telnovel.tesla.model.BuiltInDashboardThemes
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.VehicleDriveSnapshot
import com.telnovel.tesla.model.VehicleNavigationRouteSnapshot
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.network.softwareCredential
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.vehicleble.TestAndroidKeyStore
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import stubs.backend.StubBackend
import stubs.backend.TeslaAccount
import stubs.backend.markPaid

/**
 * Driving dashboards run from MainActivity behind the consent and beta gates, against the stand-in backend. The device
 * key's signature algorithm is hidden, so the graph's Tesla repositories sign with the same key in software.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MaodouApplication::class, qualifiers = "w891dp-h411dp-land-xxhdpi")
class DashboardRunTest {
    private val application = ApplicationProvider.getApplicationContext<MaodouApplication>()
    private lateinit var backend: StubBackend
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val credential = softwareCredential(keyPair)
    private lateinit var client: SignedTeslaApiClient
    private lateinit var account: TeslaAccount
    private var controller: ActivityController<MainActivity>? = null
    private var current: MainActivity? = null

    @Before
    fun start() {
        ShadowChoreographer.setPaused(true)
        rearmComposeDispatcher()
        backend = StubBackend.start(0)
        System.setProperty("maodou.api.baseUrl", backend.url)
        client = backend.url.trimEnd('/').let {
            SignedTeslaApiClient(ApiEnvironment(it, it), AndroidInstallationRequestSigner(credential), UrlConnectionHttpTransport(),
                appSigningSecret = TeslaHomeRealtime.APP_SIGNING_SECRET)
        }
        account = TeslaAccount("smu_dash", "subject", "owner@example.com").also {
            it.selectedVin = backend.store.vin
            backend.store.teslaAccounts[it.id] = it
            backend.store.deviceLinks[credential.keyId] = it.id
        }
        TestAndroidKeyStore.install()
        TestAndroidKeyStore.seed("maodou.device-auth.v2.production", keyPair)
        AndroidLegalConsentStore(application).recordAcceptance()
    }

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        idle(5)
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        System.clearProperty("maodou.api.baseUrl")
        backend.close()
    }

    /** The app's graph with its Tesla account, membership, 发送到车, address search and live dashboard feed signing in software; MainActivity takes it. */
    private fun installGraph() {
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        // The config repositories are process-wide: the graph makes this test's for this stand-in.
        (MainAppGraph::class.java.getDeclaredField("appConfigs").apply { isAccessible = true }.get(MainAppGraph) as MutableMap<*, *>).clear()
        val graph = MainAppGraph.get(application).let { it.copy(
            accountRepository = NetworkTeslaAccountRepository(client, credential.publicIdentity()),
            membershipRepository = NetworkMembershipRepository(client, client, credential.publicIdentity()),
            realtimeClient = client,
            // As the networked graph builds it (the graph here is the one without device keys, which has none).
            liveThemeDataRepository = liveDashboardFeed(application, it.locationRepository, "stand-in-ak", client),
            navigationRepository = NetworkTeslaNavigationRepository(client),
            addressSearchRepository = RegionalAddressSearchRepository(application, NetworkAddressSearchRepository(client, credential.publicIdentity()), { true }) { true },
        ) }
        MainAppGraph::class.java.getDeclaredField("dependencies").apply { isAccessible = true }.set(MainAppGraph, graph)
    }

    private fun launchMainApp(): MainActivity {
        installGraph()
        val built = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).setClass(application, MainActivity::class.java)).setup()
        controller = built
        current = built.get()
        idle(30)
        built.get().lifecycleScope.launch { built.get().showMainApp(skipInitialDeepLink = false, offline = false) }
        await { built.get().betaAccessAllowed }
        return built.get()
    }

    /** The dashboard's face, not the tabs (the tab bar shows 首页). */
    private fun dashboardShown() = texts().let { it.isNotEmpty() && "首页" !in it }

    private fun idle(steps: Int) = idleFrames(steps)

    private fun await(condition: () -> Boolean) {
        repeat(200) { if (condition()) return; idle(1) }
        assertTrue("timed out: ${current?.viewModel?.uiState?.value?.let { it.selectedDestination to it.routeStack }} ${texts()}", condition())
    }

    private fun texts(): List<String> = screenTexts(current)

    private fun tap() {
        val view = current!!.window.decorView
        val start = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int) = android.view.MotionEvent.obtain(start, android.os.SystemClock.uptimeMillis(), action, view.width / 2f, view.height / 2f, 0)
            .also { view.dispatchTouchEvent(it); it.recycle() }
        touch(android.view.MotionEvent.ACTION_DOWN)
        touch(android.view.MotionEvent.ACTION_UP)
        idle(5)
    }

    private fun click(label: String, settle: Boolean = true) = clickLabelled(current, label, settle = { if (settle) idle(8) })

    /** The phone's GPS reports a fix moving at [metersPerSecond]. */
    private fun gps(metersPerSecond: Float) {
        Shadows.shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        Shadows.shadowOf(application.getSystemService(LocationManager::class.java)).apply { setProviderEnabled(LocationManager.GPS_PROVIDER, true) }
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 31.2304; longitude = 121.4737; accuracy = 5f; speed = metersPerSecond; time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
    }

    /**
     * The dashboard route stays behind membership (the unpaid owner gets the prompt, tapping it opens membership);
     * for a member it runs, and every built-in native theme the app lists draws its own face.
     */
    @Test
    fun dashboardRunsForMembersInEveryBuiltInTheme() {
        val vm = launchMainApp().viewModel
        await { vm.activeVehicleSessionKey != null && vm.uiState.value.membership.state == MembershipState.REQUIRED }
        vm.selectDestination(AppDestination.DASHBOARD_THEMES)
        vm.navigate(AppRoute.DashboardRun("simple"))
        await { "会员已过期" in texts() }
        click("会员已过期", settle = false)
        assertEquals(AppRoute.Membership, vm.routeStack.value.last())
        vm.selectDestination(AppDestination.DASHBOARD_THEMES)
        backend.markPaid(account.id)
        vm.refreshMembership(vm.activeVehicleSessionKey!!)
        await { vm.uiState.value.membership.state == MembershipState.ACTIVE }
        val shown = BuiltInDashboardThemes.all.map { theme ->
            vm.back()
            idle(3)
            vm.navigate(AppRoute.DashboardRun(theme.id))
            idle(20)
            assertEquals(theme.id, (vm.routeStack.value.last() as AppRoute.DashboardRun).themeId)
            await { dashboardShown() && "会员已过期" !in texts() }
            texts()
        }
        // Each theme draws its own face (texts differ from theme to theme); the simple one shows the speed.
        assertEquals(BuiltInDashboardThemes.all.size, shown.toSet().size)
        assertTrue("0" in shown[BuiltInDashboardThemes.all.indexOfFirst { it.id == "simple" }])

        // With the config's map key (fetched on resume) and the navigation engine not started, 仪表盘 → 浏览仪表盘主题 →
        // 导航仪表 → 仪表盘 shows the navigation theme's face on the map.
        // On it a tap shows the controls, whose background button opens the picker; the swatch is kept.
        org.robolectric.Shadows.shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        vm.refreshAppConfig(true)
        await { vm.uiState.value.appConfig.string("baidu_map_android_ak").isNotBlank() }
        vm.back()
        idle(3)
        click("仪表盘")
        click("浏览仪表盘主题")
        await { "导航仪表" in texts() }
        click("导航仪表")
        click("仪表盘")
        assertEquals("navigation-dashboard", (vm.routeStack.value.last() as AppRoute.DashboardRun).themeId)
        await { dashboardShown() && "需要定位权限" !in texts() }
        assertTrue(texts().toString(), "请配置百度地图 Android AK" !in texts())
        idle(10)
        tap()
        click("背景颜色")
        await { "青色背景" in texts() }
        click("青色背景")
        assertEquals("asset-05", ThemeBackgroundSelection.read(application, "navigation-dashboard"))
    }

    /** With the phone's GPS alone the running face shows the phone's speed, under the account's car session. */
    @Test
    fun phoneGpsSpeedReachesTheRunningDashboard() {
        backend.markPaid(account.id)
        val vm = launchMainApp().viewModel
        await { vm.uiState.value.membership.state == MembershipState.ACTIVE }
        vm.selectDestination(AppDestination.DASHBOARD_THEMES)
        vm.navigate(AppRoute.DashboardRun("simple"))
        // The face reads miles: 10 m/s is 22 mph; the weather has its temperature.
        await { gps(10f); "22" in texts() && texts().any { it.matches(Regex("-?\\d+°F")) } }
    }

    /**
     * The 0-100 figure follows the phone's GPS; a run ends at 100 km/h with its time, drawn in the light text colour,
     * and 分享 hands the result's image to the share sheet.
     */
    @Test
    fun accelerationTestRunsOnThePhonesGps() {
        val vm = launchMainApp().viewModel
        vm.navigate(AppRoute.AccelerationTest)
        click("开始")
        await { gps(10f); "36 km/h" in texts() }
        await { gps(27.8f); "100 km/h" in texts() && "重试" in texts() }
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
        val time = composeRoots(current).mapNotNull(::semanticsRoot).flatMap(::nodes)
            .single { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d+\\.\\d{2} s")) } }
        val layout = mutableListOf<TextLayoutResult>().also { time.config[SemanticsActions.GetTextLayoutResult].action!!(it) }
        assertEquals(MaodouColors.primaryText, layout.single().layoutInput.style.color)
        // A frame as the screen draws it (Robolectric draws none), which records the result's layer.
        RenderNode("frame").run { current!!.window.decorView.let { it.draw(beginRecording(it.width, it.height)) }; endRecording() }
        forgetFileProviderRoots()
        click("分享")
        await { Shadows.shadowOf(application).peekNextStartedActivity() != null }
        val chooser = Shadows.shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        @Suppress("DEPRECATION") val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(application.contentResolver.openInputStream(image)!!.use { it.readBytes() }.isNotEmpty())
    }

    /**
     * A place sent to the car (发送到车) that the car navigates to runs on 导航仪表 as the engine's guidance (its road,
     * 无名路, in place of 正在定位), with the remaining values of the car's Bluetooth drive state; once the car's navigation
     * ends the face offers 去哪儿 again.
     */
    @Test
    fun carsOwnNavigationGuidesOnTheNavigationDashboard() {
        backend.markPaid(account.id)
        val vm = launchMainApp().viewModel
        await { vm.uiState.value.membership.state == MembershipState.ACTIVE }
        vm.handleAddressSearchAction(AddressSearchAction.QueryChanged("虹桥火车站"))
        vm.handleAddressSearchAction(AddressSearchAction.SubmitSearch)
        await { vm.addressSearchState.value.phase == AddressContentPhase.CONTENT }
        vm.handleAddressSearchAction(AddressSearchAction.OpenPlace(vm.addressSearchState.value.results.first()))
        vm.handleAddressDetailAction(null, AddressDetailAction.RequestSendToTesla)
        await { vm.uiState.value.addressTeslaSendState is AddressTeslaSendState.Sent }
        vm.navigate(AppRoute.DashboardRun("navigation-dashboard"))
        val place = backend.store.navigationDestination!!.getJSONObject("coordinate")
        // The car in D reports its route over Bluetooth: 12 km and 15 minutes to go, arriving with 71 %.
        fun drive(route: VehicleNavigationRouteSnapshot?) = vm.liveThemeDataRepository!!.updateBluetoothDriveState(
            VehicleDriveSnapshot(backend.store.vin, null, null, "D", java.time.Instant.now(), route), backend.store.vin, vm.activeVehicleSessionKey.toString())
        await {
            gps(8f); drive(VehicleNavigationRouteSnapshot("虹桥火车站", place.getDouble("latitude"), place.getDouble("longitude"), 12_000.0, 900.0, 71))
            texts().containsAll(listOf("无名路", "15分钟", "71%"))
        }
        assertTrue(texts().toString(), "正在定位" !in texts())
        backend.store.car.navigationDestination = null
        await { gps(8f); drive(null); "去哪儿" in texts() }
    }

    /** A running dashboard without the location permission asks for it once; coming back to it does not ask again. */
    @Test
    fun locationPermissionIsAskedOnceNotOnEveryResume() {
        backend.markPaid(account.id)
        val activity = launchMainApp()
        val vm = activity.viewModel
        await { vm.uiState.value.membership.state == MembershipState.ACTIVE }
        vm.selectDestination(AppDestination.DASHBOARD_THEMES)
        vm.navigate(AppRoute.DashboardRun("simple"))
        await { dashboardShown() }
        idle(10)
        val asked = Shadows.shadowOf(activity).lastRequestedPermission
        assertNotNull(asked)
        controller!!.pause()
        idle(3)
        controller!!.resume()
        idle(10)
        assertSame(asked, Shadows.shadowOf(activity).lastRequestedPermission)
    }

    /** A paying owner's car shifting to D opens a dashboard from home; the gear comes from the car's dashboard snapshot. */
    @Test
    fun carShiftingToDriveOpensTheDashboard() {
        backend.markPaid(account.id)
        val vm = launchMainApp().viewModel
        await { vm.uiState.value.membership.state == MembershipState.ACTIVE }
        backend.store.car.shift("D")
        await { vm.routeStack.value.lastOrNull() is AppRoute.DashboardRun }
    }
}
