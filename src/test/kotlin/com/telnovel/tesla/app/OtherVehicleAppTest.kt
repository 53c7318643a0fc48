package com.telnovel.tesla.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.MainActivity
import com.telnovel.tesla.MaodouApplication
import com.telnovel.tesla.SelectDestination
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.adapter.IBNaviListener
import com.telnovel.tesla.data.NetworkAddressSearchRepository
import com.telnovel.tesla.data.RegionalAddressSearchRepository
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.data.obd.AndroidObdRuntime
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import obd.Elm327Adapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import stubs.backend.StubBackend

/** Other-brand vehicles from MainActivity behind the gates against the stand-in backend: the home, OBD, plate and paint. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class OtherVehicleAppTest {
    private val application = ApplicationProvider.getApplicationContext<MaodouApplication>()
    private lateinit var backend: StubBackend
    private var controller: ActivityController<MainActivity>? = null
    private var current: MainActivity? = null

    @Before
    fun startBackend() {
        ShadowChoreographer.setPaused(true)
        rearmComposeDispatcher()
        forgetRuntimes()
        backend = startStandInWithDeviceKey(application)
    }

    @After
    fun stopBackend() {
        controller?.pause()?.stop()?.destroy()
        // Compose's main dispatcher outlives the test: let its pending frame and trampoline run before the looper is reset.
        idle(5)
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        backend.close()
        System.clearProperty("maodou.api.baseUrl")
        forgetRuntimes()
    }

    @Test
    fun chosenOtherBrandOpensItsHomeBehindTheGates() {
        val activity = launchOtherBrand()
        await { activity.viewModel.otherVehicleContext.value.first == "比亚迪" }
        assertTrue("no other-brand home in ${texts()}", texts().containsAll(listOf("正在播放", "家", "公司")))
    }

    @Test
    fun profileTabShowsTheOtherBrandOwnerCenter() {
        val activity = launchOtherBrand()
        // The tab rail's cells are drawn icons without labels: its handler, as the rail calls it.
        SelectDestination(activity.viewModel)(AppDestination.PROFILE)
        await { "车主中心" in texts() }
        assertEquals(AppDestination.PROFILE, activity.viewModel.uiState.value.selectedDestination)
        assertTrue("no other-brand owner rows in ${texts()}", texts().containsAll(listOf("车牌", "车身颜色", "OBD 连接")) && texts().any { "比亚迪" in it })
    }

    @Test
    fun obdAdapterFoundOverBluetoothGivesLiveSpeed() {
        val car = Elm327Adapter(speedKilometersPerHour = 72, engineRpm = 1726.0)
        plugIn(car)
        val activity = launchOtherBrand()
        connect(activity, car)
        await { activity.viewModel.otherVehicleObd.value.let { it?.speedKilometersPerHour != null && it.rpm != null } }
        val reading = activity.viewModel.otherVehicleObd.value!!
        assertEquals("比亚迪", reading.source)
        assertEquals(72.0, reading.speedKilometersPerHour!!, 0.0)
        assertEquals(1726.0, reading.rpm!!, 0.0)
        assertTrue(reading.connected)
    }

    /** With 蔚来 chosen the live feed runs under its session, so the OBD adapter's speed reaches the running face. */
    @Test
    fun obdSpeedReachesTheOtherBrandsRunningDashboard() {
        val car = Elm327Adapter(speedKilometersPerHour = 57)
        plugIn(car)
        installLiveFeed()
        val activity = launchOtherBrand("蔚来", "cw-vehicle-3-1")
        connect(activity, car)
        await { activity.viewModel.otherVehicleObd.value?.speedKilometersPerHour != null }
        activity.viewModel.navigate(AppRoute.DashboardRun("simple"))
        // Leaving the OBD page ends its link; back in the foreground the app links the remembered adapter again.
        idle(10)
        controller!!.pause().resume()
        // The face reads miles: the feed shows a moving OBD speed 1 km/h up, 58 km/h is 36 mph.
        await { "36" in texts() }
    }

    /** With 蔚来 chosen, address detail → 导航 guides on the running face, and the phone reaching the place ends the run. */
    @Test
    fun phoneNavigationGuidesOnTheOtherBrandsFaceUntilThePhoneArrives() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(application.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fix(31.2304, 121.4737)
        installLiveFeed()
        val vm = launchOtherBrand("蔚来", "cw-vehicle-3-1").viewModel
        vm.handleAddressSearchAction(AddressSearchAction.QueryChanged("人民广场"))
        vm.handleAddressSearchAction(AddressSearchAction.SubmitSearch)
        await { vm.addressSearchState.value.phase == AddressContentPhase.CONTENT }
        val place = vm.addressSearchState.value.results.first()
        vm.handleAddressSearchAction(AddressSearchAction.OpenPlace(place))
        vm.handleAddressDetailAction(null, AddressDetailAction.RequestRoutes)
        await { vm.addressDetailMapState.value.routePhase == AddressContentPhase.CONTENT }
        click("导航")
        // The engine's guidance (its road, 无名路) on the face, not the placeholder's 去哪儿.
        await { fix(31.2304, 121.4737); "无名路" in texts() }
        // The engine reports a 60 km/h limit: the sign shows 37 (mph); it reports none (-1): the sign goes.
        speedLimit(60)
        await { "37" in texts() }
        speedLimit(-1)
        await { "37" !in texts() }
        // A little past the place on the way there (the route runs from the phone's fix to the place): arrival ends the run
        // once the face has shown it for 3 s (a real-time delay).
        val end = CoordinateTransforms.convert(place.navigationCoordinate ?: place.coordinate, CoordinateSystem.WGS84)
        await { fix(end.latitude + (end.latitude - 31.2304) * 0.1, end.longitude + (end.longitude - 121.4737) * 0.1); Thread.sleep(50); "已到达 人民广场" in texts() }
        assertFalse(vm.liveThemeDataRepository!!.themeData.value.navigationSession.active)
        assertEquals(null, vm.liveThemeDataRepository!!.themeData.value.roadSpeedLimit)
    }

    @Test
    fun paintChosenOnThePaintRouteIsSavedForTheModel() {
        val activity = launchOtherBrand()
        activity.viewModel.navigate(AppRoute.OtherVehiclePaint)
        idle(30)
        click("保存")
        val paint = GenericVehiclePaintRepository.shared(application)
        await { paint.state.value.colors["cw-vehicle-1-1"] != null }
        assertTrue(activity.viewModel.uiState.value.routeStack.isEmpty())
    }

    @Test
    fun plateTypedOnThePlateRouteIsSaved() {
        val activity = launchOtherBrand()
        activity.viewModel.navigate(AppRoute.OtherVehicleLicensePlate)
        idle(30)
        click("蓝牌")
        type("plateNumberField", "粤B12345")
        click("保存", last = true)
        click("保存")
        val plates = GenericVehicleLicensePlateRuntime.repository(application)
        await { plates.state.value.configuration?.number == "粤B12345" }
    }

    /** The OBD page's options menu exports the diagnostic log through the share sheet. */
    @Test
    fun obdOptionsExportTheDiagnostics() {
        forgetFileProviderRoots()
        val activity = launchOtherBrand()
        activity.viewModel.navigate(AppRoute.ObdConnection)
        idle(10)
        click("更多选项")
        click("导出日志")
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue("no export in ${texts()}", started.any { it.action == Intent.ACTION_CHOOSER })
    }

    /** The graph's live dashboard feed and address search, as the networked graph makes them (the graph here has none: the device key's algorithm is hidden). */
    private fun installLiveFeed() {
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        val graph = MainAppGraph.get(application)
        val live = liveDashboardFeed(application, graph.locationRepository, "stand-in-ak")
        val search = SoftwareSignedGraph(backend).let { RegionalAddressSearchRepository(application, NetworkAddressSearchRepository(it.client, it.credential.publicIdentity()), { true }) { true } }
        MainAppGraph::class.java.getDeclaredField("dependencies").apply { isAccessible = true }
            .set(MainAppGraph, graph.copy(liveThemeDataRepository = live, addressSearchRepository = search))
    }

    /** The navigation engine's registered listener reports the road's speed limit in km/h (-1: none). */
    private fun speedLimit(kilometersPerHour: Int) = BaiduNaviManagerFactory.getRouteGuideManager().let { guide ->
        (guide.javaClass.getDeclaredField("listener").apply { isAccessible = true }.get(guide) as IBNaviListener).onSpeedUpdate(0, kilometersPerHour)
    }

    /** The phone's GPS reports where it is. */
    private fun fix(latitude: Double, longitude: Double) = shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude; it.accuracy = 10f
            it.time = System.currentTimeMillis(); it.elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() })

    /** The adapter stand-in in the car, reachable on the host's Bluetooth: switched on, advertising, taking GATT links. */
    private fun plugIn(car: Elm327Adapter) {
        shadowOf(application).grantPermissions(*com.telnovel.tesla.data.obd.AndroidObdPermissions.required())
        val adapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(car.advertisement(adapter))
        shadowOf(adapter.getRemoteDevice(car.device.identifier)).setGattConnectionInterceptor { gatt ->
            val link = shadowOf(gatt)
            link.addDiscoverableService(car.service)
            link.allowCharacteristicNotification(car.notifyCharacteristic)
            link.setGattCallback(car.link(gatt, link.gattCallback))
        }
    }

    /** The OBD page scans and links [car]. */
    private fun connect(activity: MainActivity, car: Elm327Adapter) {
        activity.viewModel.navigate(AppRoute.ObdConnection)
        idle(10)
        click("扫描")
        idle(10)
        click(car.device.name)
    }

    private fun launchOtherBrand(brand: String = "比亚迪", model: String = "cw-vehicle-1-1"): MainActivity {
        AndroidLegalConsentStore(application).recordAcceptance()
        val brands = VehicleBrandRuntime.repository(application)
        runBlocking { brands.loadModels(force = true) }
        brands.select(brand, model)
        val built = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).setClass(application, MainActivity::class.java)).setup()
        controller = built
        current = built.get()
        idle(30)
        val activity = built.get()
        activity.lifecycleScope.launch { activity.showMainApp(skipInitialDeepLink = false, offline = false) }
        idle(50)
        assertTrue(activity.betaAccessAllowed)
        return activity
    }

    /** The runtimes keep one repository per process; each test starts from none, as a fresh process does. */
    private fun forgetRuntimes() {
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        (field(VehicleBrandRuntime::class.java, "repositories").get(null) as MutableMap<*, *>).clear()
        val obd = field(AndroidObdRuntime::class.java, "repositories").get(null)
        obd.javaClass.declaredFields.filter { it.name != "stop" && !java.lang.reflect.Modifier.isStatic(it.modifiers) }.forEach { it.isAccessible = true
            when (val value = it.get(obd)) { is MutableMap<*, *> -> value.clear(); is com.telnovel.tesla.data.obd.AndroidObdRepository -> { value.stop(); it.set(obd, null) }; else -> it.set(obd, null) } }
        field(GenericVehicleLicensePlateRuntime::class.java, "instance").set(null, null)
        field(GenericVehiclePaintRepository::class.java, "instance").set(null, null)
    }

    private fun await(condition: () -> Boolean) {
        repeat(100) { if (condition()) return; idle(2) }
        assertTrue("timed out on ${texts()}", condition())
    }

    private fun idle(steps: Int) = idleFrames(steps)

    private fun texts() = screenTexts(current)

    private fun type(tag: String, text: String) {
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { it.config.getOrNull(SemanticsProperties.TestTag) == tag } ?: node.children.firstNotNullOfOrNull(::find)
        val field = composeRoots(current).mapNotNull(::semanticsRoot).firstNotNullOfOrNull(::find)
        assertTrue("no field $tag in ${texts()}", field?.config?.getOrNull(SemanticsActions.SetText)?.action?.invoke(androidx.compose.ui.text.AnnotatedString(text)) == true)
        idle(8)
    }

    private fun click(label: String, last: Boolean = false) = clickLabelled(current, label, last)
}
