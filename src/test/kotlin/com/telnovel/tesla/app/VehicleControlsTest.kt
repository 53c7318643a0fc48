/*
 * Drives MainViewModel and MainActivity against a stub backend whose car state the tests change
 * and read back. Every path goes through dependencies(), which seeds the key, cycles the BLE
 * manager and the profile, and copies MainAppGraph's graph with repositories bound to one client.
 * viewModel() uses that graph directly, while mainActivity() puts it into MainAppGraph by
 * reflection before starting the activity. Waits poll the main looper through awaitLooper, and
 * Compose helpers find cells and labels in the semantics tree. stop() closes the backend after
 * each test.
 */
package com.telnovel.tesla.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.lifecycle.lifecycleScope
import com.telnovel.tesla.MainActivity
import com.telnovel.tesla.MaodouApplication
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.data.NetworkBatteryRepository
import com.telnovel.tesla.data.NetworkMembershipRepository
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.data.NetworkVehicleCommandRepository
import com.telnovel.tesla.data.NetworkVehicleLocationRepository
import com.telnovel.tesla.data.NetworkVehicleSettingsRepository
import com.telnovel.tesla.data.NetworkTripHistoryRepository
import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.HttpTransport
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.vehicleble.AndroidVehicleBleKeyStore
import com.telnovel.tesla.vehicleble.StoredPairingStatus
import org.junit.After
import android.view.View
import com.telnovel.tesla.data.emptyLiveSnapshot
import com.telnovel.tesla.model.FleetGearObservation
import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.StubBackend
import stubs.backend.StubCar
import stubs.backend.markPaid

/**
 * Vehicle home, remote controls and the local key through MainViewModel against the stand-in backend. The device key
 * already stands in the test key store, so MainAppGraph builds its networked graph; its signature algorithm is hidden, so
 * the Tesla repositories sign with the same key in software.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VehicleControlsTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test instance starts its own backend, and stop() closes it.
     */
    private val backend = StubBackend.start()
    /** The select-vehicle requests that reached the stand-in. */
    private val selections = java.util.concurrent.atomic.AtomicInteger()
    /**
     * Wraps a URL-connection transport and counts a request only after execute returns, when its
     * URL contains select-vehicle.
     */
    private val signed = SoftwareSignedGraph(backend, object : HttpTransport {
        private val network = UrlConnectionHttpTransport()
        override suspend fun execute(request: HttpRequest) = network.execute(request).also { if ("select-vehicle" in request.url) selections.incrementAndGet() }
    })
    private val client = signed.client
    /**
     * Linked at construction, so the installation's key id already maps to this account when any
     * test starts.
     */
    private val account = signed.linkAccount()

    /**
     * Kept so that await's timeout message can show the route stack and execution state of the
     * current view model.
     */
    private var vm: MainViewModel? = null

    private fun dependencies(): MainAppDependencies {
        // The key is seeded before MainAppGraph.get, so the graph that get builds finds a device
        // key and is the networked one.
        signed.seedDeviceKey(application)
        MainAppGraph.releaseVehicleBleManager(MainAppGraph.acquireVehicleBleManager(application))
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        // copy keeps the rest of the graph and replaces only the repositories that reach the
        // backend; all of them, and realtimeClient, share one signing client.
        return MainAppGraph.get(application).copy(
            accountRepository = signed.accountRepository(),
            commandRepository = NetworkVehicleCommandRepository(client),
            membershipRepository = NetworkMembershipRepository(client, client, signed.credential.publicIdentity()),
            vehicleLocationRepository = NetworkVehicleLocationRepository(client),
            vehicleSettingsRepository = NetworkVehicleSettingsRepository(client),
            batteryRepository = NetworkBatteryRepository(client),
            tripHistoryRepository = NetworkTripHistoryRepository(client),
            realtimeClient = client,
        )
    }

    private fun viewModel(): MainViewModel =
        MainViewModel(application, dependencies()).also { vm = it; it.resumeHomeCards(); await { it.activeVehicleSessionKey != null } }

    private fun await(condition: () -> Boolean) =
        awaitLooper(timedOut = { "timed out: ${vm?.routeStack?.value} ${vm?.vehicleControlsState?.value?.execution}" }, condition = condition)

    @After
    fun stop() {
        clearComposeFrameRequest()
        backend.close()
    }

    private fun catalogLoaded(vm: MainViewModel, available: Boolean) {
        // Waits until every control in the catalog has the wanted availability; an empty control
        // list also satisfies it, since all is true on it.
        vm.handleVehicleControlsAction(VehicleControlsAction.RefreshCatalog)
        await { vm.vehicleControlsState.value.catalog?.controls?.all { it.available == available } == true }
    }

    /**
     * Runs a home tap through authorizeOrExecute with false as its first argument; the control is
     * rendered from the current catalog, and !! fails the test if the identifier is absent.
     */
    private fun tapHome(vm: MainViewModel, identifier: String) = authorizeOrExecute(false, vm::navigate, vm.uiState.value, View(application),
        vm::executeHomeVehicleControl, renderVehicleControl(identifier, vm.vehicleControlsState.value.catalog)!!)

    @Test
    fun homeCardsOpenTheRealtimeFeedAndLoadTheFactoryConfiguration() {
        val vm = viewModel()
        // viewModel() has already waited for a session; this waits for the realtime feed and the
        // vehicle configuration on top of that.
        await { vm.homeRealtimeReady && vm.uiState.value.vehicleConfiguration != null }
    }

    /** MainActivity behind the gates, its graph holding the software-signing repositories above. */
    private fun mainActivity(body: (MainActivity, MainViewModel) -> Unit) {
        rearmComposeDispatcher()
        // With the Choreographer shadow paused, frame callbacks wait until the test advances them.
        ShadowChoreographer.setPaused(true)
        // Points the app at this backend; the property is cleared in finally.
        System.setProperty("maodou.api.baseUrl", backend.url)
        val graph = dependencies()
        // Sets MainAppGraph's private dependencies field by reflection, so the activity uses this
        // graph.
        MainAppGraph::class.java.getDeclaredField("dependencies").apply { isAccessible = true }.set(MainAppGraph, graph)
        // setup() drives the activity through create, start and resume before the body runs.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).setClass(application, MainActivity::class.java)).setup()
        try {
            val activity = controller.get()
            // showMainApp is a suspend call, so it is launched in the activity's lifecycle scope,
            // with the initial deep link not skipped and offline off.
            activity.lifecycleScope.launch { activity.showMainApp(skipInitialDeepLink = false, offline = false) }
            val vm = activity.viewModel.also { vm = it }
            // The body runs only after the beta gate has let the user in and the realtime feed is
            // ready.
            await { activity.betaAccessAllowed && vm.homeRealtimeReady }
            body(activity, vm)
        } finally {
            // Teardown runs even when the body fails: the activity is destroyed, the graph's
            // profile retired, the property cleared and the Choreographer unpaused.
            controller.pause().stop().destroy()
            MainAppGraph.retireTeslaProfile(graph)
            System.clearProperty("maodou.api.baseUrl")
            ShadowChoreographer.setPaused(false)
        }
    }

    /** From the start: MainActivity behind the gates shows home with the realtime feed. */
    @Test
    @Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
    fun mainActivityBehindTheGatesShowsHomeWithTheRealtimeFeed() = mainActivity { _, vm ->
        assertEquals(AppDestination.HOME, vm.uiState.value.selectedDestination)
        // The socket's ready message asks for a snapshot: the battery card and the controls' vehicle state load.
        await { vm.homeCardsState.value.batteryStatus != null && vm.vehicleControlsState.value.catalog?.state?.get("locked") == true }
        // The total-mileage card reads the car's odometer from that state.
        assertNotNull(resolveTripTotalMileageKilometers(vm.uiState.value.account, vm.vehicleControlsState.value.catalog))
    }

    /** 打开控车 → 车辆控制, the wake cell asks 确认执行 / 取消; only 确认执行 wakes the sleeping car; then sentry on and off. */
    @Test
    @Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
    fun controlsPageWakesTheSleepingCarOnlyOnConfirm() {
        // Paid status and a sleeping car are set before the activity starts, so the first catalog
        // it loads already reflects them.
        backend.markPaid(account.id)
        backend.store.car.state["asleep"] = true
        mainActivity { activity, vm ->
            await { vm.vehicleControlsState.value.catalog != null }
            clickLabelled(activity, "打开控车")
            // Cancelling must leave execution Idle and the car still asleep at the backend.
            tapCell(activity, vm, "wake_vehicle", "取消")
            assertEquals(VehicleControlExecutionState.Idle, vm.vehicleControlsState.value.execution)
            assertEquals(true, backend.store.car.state["asleep"])
            tapCell(activity, vm, "wake_vehicle", "确认执行")
            // Advances one frame per poll until the success text appears on screen.
            awaitLooper { idleFrames(1); "车辆已上线" in screenTexts(activity) }
            assertEquals(false, backend.store.car.state["asleep"])
            // The awake car's catalog is current: sentry switches on, and tapped again, off.
            tapCell(activity, vm, "sentry_mode", "确认执行")
            // Both the backend and the view model's catalog must show sentry on before the second
            // tap, so that tap starts from a known state.
            await { backend.store.car.state["sentryMode"] == true && vm.vehicleControlsState.value.catalog?.state?.get("sentryMode") == true }
            tapCell(activity, vm, "sentry_mode", "确认执行")
            await { backend.store.car.state["sentryMode"] == false }
        }
    }

    /** 我的 → 账号 → the other car → 确认切换 selects it once; home, controls and 数据 follow that car, and switching back. */
    @Test
    @Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
    fun ownerAccountPageSwitchesTheActiveCar() = mainActivity { activity, vm ->
        val (first, second) = backend.store.cars
        fun name(car: StubCar) = car.vehicle.getString("name")
        // Opens vehicle management from the profile tab, picks the car and waits for the current
        // car's label. It then chooses the selectable entry and confirms. It is done once the
        // selected VIN has changed and only VehicleManagement is left on the route stack, then it
        // goes back.
        fun switchTo(car: StubCar, from: StubCar) {
            vm.selectDestination(AppDestination.PROFILE)
            // The page 授权管理 opens for a phone-signed owner (the phone session's signature algorithm is hidden).
            vm.navigate(AppRoute.VehicleManagement)
            clickLabelled(activity, name(car))
            awaitLooper { idleFrames(1); "${name(from)}，VIN ${from.vin}，当前车辆" in screenTexts(activity) }
            // The entries are labelled with name, VIN and whether the car is current or
            // selectable, so the label names the exact entry.
            clickLabelled(activity, "${name(car)}，VIN ${car.vin}，可选择")
            clickLabelled(activity, "确认切换")
            await { vm.uiState.value.account.selectedVin == car.vin && vm.routeStack.value == listOf(AppRoute.VehicleManagement) }
            vm.navigateBack()
        }
        fun showsCar(car: StubCar) {
            vm.selectDestination(AppDestination.HOME)
            // The range is shown in miles as rangeKm / 1.609, rounded: 400 km shows as 249MI. The
            // battery card and the catalog must both name this car.
            awaitLooper(timedOut = { "${car.vin}: ${screenTexts(activity)}" }) {
                idleFrames(1)
                "${(car.rangeKm / 1.609).roundToInt()}MI" in screenTexts(activity) && vm.homeCardsState.value.batteryStatus?.vin == car.vin &&
                    vm.vehicleControlsState.value.catalog?.vin == car.vin
            }
            clickLabelled(activity, "数据")
            // "数据" then "年" opens the yearly trip view.
            clickLabelled(activity, "年")
            val unit = vm.uiState.value.settings.speedUnit
            val year = LocalDate.now(backend.store.zone).year
            // The expected distance is the aggregate of this car's visible trips that started this
            // year in the store's zone; it must appear formatted for the current unit, followed by
            // the unit label.
            val distance = backend.store.aggregate(backend.store.visibleTrips(car).filter { it.start.atZone(backend.store.zone).year == year }).getDouble("distance_km")
            awaitLooper(timedOut = { "${car.vin}: ${screenTexts(activity)}" }) {
                idleFrames(1); "${tripHistoryDistanceValue(distance, unit)} ${tripDistanceUnit(unit)}" in screenTexts(activity)
            }
        }
        switchTo(second, first)
        showsCar(second)
        // One switch produced exactly one select-vehicle request, and switching back makes two, so
        // each confirmation selects once.
        assertEquals(1, selections.get())
        switchTo(first, second)
        showsCar(first)
        assertEquals(2, selections.get())
    }

    /** On the controls page, taps the cell of [identifier] and answers its dialog with [answer]. */
    private fun tapCell(activity: MainActivity, vm: MainViewModel, identifier: String, answer: String) {
        // The cells carry no name (the catalog sends none): a cell goes by its place in the page's order.
        val index = renderVehicleControlCatalog(vm.vehicleControlsState.value.catalog).sortedBy { it.group }.indexOfFirst { it.identifier == identifier }
        // A clickable node whose labels are all empty counts as one cell, and its children are not
        // searched; any other node is searched through its children.
        fun cells(node: SemanticsNode): List<SemanticsNode> =
            if (SemanticsActions.OnClick in node.config && semanticsLabels(node).all(String::isEmpty)) listOf(node) else node.children.flatMap(::cells)
        // Waits until enough unnamed cells exist on the last Compose root for the index to be
        // valid.
        awaitLooper { idleFrames(1); cells(semanticsRoot(composeRoots(activity).last())!!).size > index }
        // The click action is called directly from the semantics, not through a touch event.
        cells(semanticsRoot(composeRoots(activity).last())!!)[index].config[SemanticsActions.OnClick].action!!()
        awaitLooper { idleFrames(1); answer in screenTexts(activity) }
        clickLabelled(activity, answer)
    }

    @Test
    fun quickLockAsksNonMembersToJoinAndUnlocksForMembers() {
        val vm = viewModel()
        // Before payment, every control must be unavailable, and the lock tap is expected to lead
        // to the membership route.
        catalogLoaded(vm, available = false)
        tapHome(vm, "vehicle_lock")
        await { vm.routeStack.value.lastOrNull() == AppRoute.Membership }
        backend.markPaid(account.id)
        // After payment, the catalog is refreshed until every control is available, and the same
        // tap unlocks the car at the backend.
        catalogLoaded(vm, available = true)
        tapHome(vm, "vehicle_lock")
        await { backend.store.car.state["locked"] == false }
    }

    @Test
    fun finderLocatesTheCarAndAsksAFreshAuthorizationToHonk() {
        val vm = viewModel()
        vm.handleVehicleFinderAction(VehicleFinderAction.LoadLocation)
        await { vm.homeCardsState.value.vehicleFinder.coordinate != null }
        // The found latitude must match the backend car's within 1e-6.
        assertEquals(backend.store.car.latitude, vm.homeCardsState.value.vehicleFinder.coordinate!!.latitude, 1e-6)
        vm.handleVehicleFinderAction(VehicleFinderAction.HonkHorn)
        // Honking does not run here: a VehicleAuthorization route is pushed, asking for exactly
        // the honk operation's scopes.
        assertEquals(FinderOperation.HONK.scopes, (vm.routeStack.value.last() as AppRoute.VehicleAuthorization).requiredScopes)
    }

    @Test
    fun manualWakeWakesTheSleepingCar() {
        backend.markPaid(account.id)
        backend.store.car.state["asleep"] = true
        val vm = viewModel()
        vm.handleVehicleControlsAction(VehicleControlsAction.Execute("wake_vehicle", emptyMap()))
        await { (vm.vehicleControlsState.value.execution as? VehicleControlExecutionState.Succeeded)?.message == "车辆已上线" }
        assertEquals(false, backend.store.car.state["asleep"])
    }

    @Test
    fun seatHeatModalRefreshesTheCatalogThenSetsTheChosenLevel() {
        backend.markPaid(account.id)
        val vm = viewModel()
        // One account snapshot is taken and passed to both modal actions.
        val snapshot = vm.uiState.value.account!!
        catalogLoaded(vm, available = true)
        vm.navigate(AppRoute.VehicleControls)
        vm.handleVehicleControlsAction(VehicleControlsAction.ContinueModalSelection("seat_heat", snapshot))
        // Continuing the seat_heat modal must end in an Offer for seat_heat before the level is
        // set.
        await { (vm.vehicleControlsState.value.modalSelection as? VehicleControlModalSelection.Offer)?.identifier == "seat_heat" }
        // Level 3 for the front-left seat must show up as seatHeatFrontLeft = 3 in the backend's
        // car state.
        vm.handleVehicleControlsAction(VehicleControlsAction.Execute("set_seat_heat", mapOf("seat" to "front_left", "level" to 3), snapshot))
        await { backend.store.car.state["seatHeatFrontLeft"] == 3 }
    }

    @Test
    fun batteryCardShowsHealthAndTiresAfterTheReferenceCapacityIsSet() {
        val vm = viewModel()
        // !! fails the test if no owner can be formed from the account and environment.
        val owner = HomeControlOwner.from(vm.uiState.value.account!!, vm.environmentName)!!
        vm.updateBatteryReferenceCapacity(HomeBatteryCapacityRequest(owner, 75.0))
        await { vm.homeCardsState.value.batteryStatus?.derivedValues?.get("referenceCapacityKwh") != null }
        assertEquals(75.0, backend.store.referenceCapacityKwh)
        // The front-left tire pressure of 2.9 bar is expected from the backend's data once the
        // battery status has loaded.
        assertEquals(2.9, vm.homeCardsState.value.tirePressureStatus!!.frontLeftPressureBar!!, 1e-6)
    }

    @Test
    fun vehicleSettingsLoadIntoTheUiStateAndSaveTheEtcFlag() {
        val vm = viewModel()
        // The settings page's switches and the trip pages' place names read the loaded settings from the UI state.
        await { vm.uiState.value.vehicleSettings.tripPlaceNamesEnabled() }
        // Switching has_etc on must reach the backend's stored settings.
        vm.handleGeneralSettingsAction(GeneralSettingsFeatureAction.SetVehicleSetting(ServerSettingField.HAS_ETC, true))
        await { backend.store.settings.getBoolean("has_etc") }
    }

    @Test
    fun removingTheLocalKeyForgetsThePairedCar() {
        val vm = viewModel()
        val vin = backend.store.vin
        // Opened with the storage scope of the view model's profile slot, so the key stored here
        // is the one vehicleBleManager reports.
        AndroidVehicleBleKeyStore(application, TeslaAuthorizationProfiles.storageScope(application, vm.dependencies.teslaProfileSlot))
            .apply { ensureKeyForVin(vin); updatePairingStatus(vin, StoredPairingStatus.PAIRED) }
        assertNotNull(vm.vehicleBleManager.storedKey(vin))
        vm.navigate(AppRoute.VehiclePairing)
        // Removal is confirmed with the account's pairing identity and the current top route.
        vm.handleVehiclePairingAction(VehiclePairingAction.ConfirmRemoveLocalKey(vm.uiState.value.account!!.pairingIdentity(), vm.routeStack.value.last()))
        await { vm.vehicleBleManager.storedKey(vin) == null }
    }

    @Test
    fun automaticDashboardEntryCountsOnlyAFreshDriveGear() {
        val now = Instant.now()
        // Builds a live snapshot whose gear was seen secondsAgo before now, with both timestamps
        // equal.
        fun seen(gear: String, secondsAgo: Long) = emptyLiveSnapshot(now)
            .copy(fleetGear = FleetGearObservation(gear, now.minusSeconds(secondsAgo), now.minusSeconds(secondsAgo)))
        assertEquals("D", homeDashboardLiveGear(seen("D", 90), now))
        assertNull(homeDashboardLiveGear(seen("R", 150), now))
        // A D gear 90 s old is returned and an R gear 150 s old is not, while a P gear is still
        // returned an hour later.
        assertEquals("P", homeDashboardLiveGear(seen("P", 3600), now))
    }
}
