package com.telnovel.tesla.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.MainActivity
import com.telnovel.tesla.MaodouApplication
import com.telnovel.tesla.SelectDestination
import com.telnovel.tesla.data.obd.AndroidObdRuntime
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import obd.Elm327Adapter
import org.junit.After
import org.junit.Assert.assertEquals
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
        shadowOf(application).grantPermissions(*com.telnovel.tesla.data.obd.AndroidObdPermissions.required())
        plugIn(car)
        val activity = launchOtherBrand()
        activity.viewModel.navigate(AppRoute.ObdConnection)
        idle(10)
        click("扫描")
        idle(10)
        click(car.device.name)
        await { activity.viewModel.otherVehicleObd.value.let { it?.speedKilometersPerHour != null && it.rpm != null } }
        val reading = activity.viewModel.otherVehicleObd.value!!
        assertEquals("比亚迪", reading.source)
        assertEquals(72.0, reading.speedKilometersPerHour!!, 0.0)
        assertEquals(1726.0, reading.rpm!!, 0.0)
        assertTrue(reading.connected)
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

    /** The adapter stand-in in the car, reachable on the host's Bluetooth: switched on, advertising, taking GATT links. */
    private fun plugIn(car: Elm327Adapter) {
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

    private fun launchOtherBrand(): MainActivity {
        AndroidLegalConsentStore(application).recordAcceptance()
        val brands = VehicleBrandRuntime.repository(application)
        runBlocking { brands.loadModels(force = true) }
        brands.select("比亚迪", "cw-vehicle-1-1")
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
