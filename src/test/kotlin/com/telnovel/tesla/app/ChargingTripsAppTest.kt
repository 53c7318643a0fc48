/*
 * Drives the charging and trip features end to end under Robolectric against the backend from
 * StubBackend.start(). Each test either builds a MainViewModel over network repositories on the
 * software-signed client, or launches MainActivity after swapping the app graph in by reflection.
 * It then fires actions or deep links and polls until the view model state, the rendered Compose
 * texts, or the backend's stored car, trips and charges reflect them. Per-instance fields create
 * the backend, the signed graph and the linked account, and @Before and @After align and restore
 * the default time zone. Process-wide singletons (brand repositories, Tesla profile, phone key
 * manager, Compose dispatcher flags) are reset around each test so one test's leftovers never
 * reach the next.
 */
package com.telnovel.tesla.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.MainActivity
import com.telnovel.tesla.MaodouApplication
import com.telnovel.tesla.RequestHomeChargingActionHandler
import com.telnovel.tesla.data.NetworkChargingHistoryRepository
import com.telnovel.tesla.data.NetworkChargingReferenceTariffRepository
import com.telnovel.tesla.data.NetworkTripHistoryRepository
import com.telnovel.tesla.data.NetworkVehicleCommandRepository
import com.telnovel.tesla.data.NetworkVehicleSettingsRepository
import com.telnovel.tesla.data.TeslaAccountRepository
import com.telnovel.tesla.data.TripHistoryDiskCache
import com.telnovel.tesla.data.TripHistoryPhoneOwner
import com.telnovel.tesla.data.TripHistoryRepository
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.MetricAvailability
import com.telnovel.tesla.model.MetricAvailabilityState
import com.telnovel.tesla.model.TripDetailSource
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.vehicleble.AndroidVehicleBleKeyStore
import com.telnovel.tesla.vehicleble.StoredPairingStatus
import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend
import stubs.backend.markPaid

/**
 * Charging and trips through MainActivity's links and MainViewModel's handlers against the stand-in backend. As in
 * VehicleControlsTest the device key stands in the test key store and the Tesla repositories sign with it in software.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChargingTripsAppTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new instance for every test method, so each test gets its own backend; stop()
     * closes it.
     */
    private val backend = StubBackend.start()
    private val signed = SoftwareSignedGraph(backend)
    private val client = signed.client
    /**
     * Linked while the instance is built, so the account exists before any test body runs; its id
     * is what markPaid marks.
     */
    private val account = signed.linkAccount()
    /**
     * Captured before start() replaces the default zone, so stop() can put the original back.
     */
    private val zone = TimeZone.getDefault()
    /**
     * The view model most recently built or attached; await reads it only to describe the state in
     * its timeout message.
     */
    private var vm: MainViewModel? = null

    @Before
    fun start() {
        // The stand-in's days are those of its own zone; the data tab reads the device's.
        TimeZone.setDefault(TimeZone.getTimeZone(backend.store.zone))
        // The key is seeded under the environment name ApiServerSelection reports for this
        // application, which is the name the repositories look it up by.
        signed.seedDeviceKey(application, ApiServerSelection.environmentName(application))
        // Clears what an earlier test left before this test builds any graph or view model.
        forgetAppSingletons()
    }

    @After
    fun stop() {
        // Cleared again so the next test does not inherit singletons holding this test's
        // application.
        forgetAppSingletons()
        // Set by onMainActivity and the link test; clearing it keeps a later test from aiming at
        // this test's closed backend.
        System.clearProperty("maodou.api.baseUrl")
        TimeZone.setDefault(zone)
        backend.close()
    }

    /** The brand repositories and the graph are process singletons: each test starts on its own application. */
    private fun forgetAppSingletons() {
        (VehicleBrandRuntime::class.java.getDeclaredField("repositories").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Retiring the Tesla profile of the current graph makes the next MainAppGraph.get build
        // its profile state afresh.
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
    }

    /**
     * Builds a view model on a copy of the app graph whose repositories all talk to the signed
     * client; [trips] lets a test build the trip repository from the same account repository, as
     * the disk-cached one in the widget test does.
     */
    private fun viewModel(online: Boolean = true, trips: (TeslaAccountRepository) -> TripHistoryRepository = { NetworkTripHistoryRepository(client) }): MainViewModel {
        // A single account repository is shared by the graph and the trip factory, so a trip
        // repository reading account state sees the view model's account.
        val accounts = signed.accountRepository()
        val dependencies = MainAppGraph.get(application).copy(
            accountRepository = accounts,
            commandRepository = NetworkVehicleCommandRepository(client),
            vehicleSettingsRepository = NetworkVehicleSettingsRepository(client),
            tripHistoryRepository = trips(accounts),
            chargingHistoryRepository = NetworkChargingHistoryRepository(client),
            chargingReferenceTariffRepository = NetworkChargingReferenceTariffRepository(client, signed.credential.publicIdentity()),
            realtimeClient = client,
        )
        // Online, it waits for a vehicle session key; offline there is no backend to hand one out,
        // so that wait would only time out.
        return MainViewModel(application, dependencies).also { vm = it; it.resumeHomeCards(); if (online) await { it.activeVehicleSessionKey != null } }
    }

    /**
     * The timeout message carries the data center state and the controls' execution state, the two
     * places a stuck flow usually shows.
     */
    private fun await(condition: () -> Boolean) =
        awaitLooper(timedOut = { "timed out: ${vm?.dataCenterState?.value} ${vm?.vehicleControlsState?.value?.execution}" }, condition = condition)

    /**
     * Each step advances the main looper's clock by 100 ms and sleeps 10 ms of real time for
     * background threads; unlike idleFrames it never pumps Compose's dispatchers. For example,
     * idle(30) moves the clock on by 3 s.
     */
    private fun idle(steps: Int) = repeat(steps) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }

    /**
     * The explicit class makes Robolectric route the VIEW intent to MainActivity instead of
     * resolving it.
     */
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(application, MainActivity::class.java)

    /** Runs [block] on MainActivity behind the gates, its graph holding the software-signing repositories. */
    private fun onMainActivity(block: (ActivityController<MainActivity>) -> Unit) {
        // With the Choreographer paused, frames run only when idleFrames pumps them, so a test
        // controls when Compose draws.
        ShadowChoreographer.setPaused(true)
        // Must come before the activity composes, or its first frame could wait on a request
        // dropped with an earlier test's looper.
        rearmComposeDispatcher()
        // The activity's own network code reads this property, so it reaches this test's backend;
        // stop() clears it.
        System.setProperty("maodou.api.baseUrl", backend.url)
        // Only the account, command, charging history, trip history and realtime entries are
        // replaced; everything else comes from the existing graph.
        val graph = MainAppGraph.get(application).copy(accountRepository = signed.accountRepository(), commandRepository = NetworkVehicleCommandRepository(client),
            chargingHistoryRepository = NetworkChargingHistoryRepository(client), tripHistoryRepository = NetworkTripHistoryRepository(client), realtimeClient = client)
        // Overwrites MainAppGraph's private dependencies field so the view model the activity
        // creates is built from this graph.
        MainAppGraph::class.java.getDeclaredField("dependencies").apply { isAccessible = true }.set(MainAppGraph, graph)
        // The phone key manager is a process singleton: one an earlier test left holds that test's application.
        MainAppGraph.releaseVehicleBleManager(MainAppGraph.acquireVehicleBleManager(application))
        // Started with a plain MAIN intent, so no deep link is pending when the gates open.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).setClass(application, MainActivity::class.java)).setup()
        try {
            val activity = controller.get().also { vm = it.viewModel }
            // showMainApp suspends, so it runs on the activity's lifecycle scope while await pumps
            // the looper.
            activity.lifecycleScope.launch { activity.showMainApp(skipInitialDeepLink = false, offline = false) }
            // The block only starts once the beta access gate is open and the vehicle controls
            // catalog has loaded.
            await { activity.betaAccessAllowed && activity.viewModel.vehicleControlsState.value.catalog != null }
            block(controller)
        } finally {
            // In finally, so a failing assertion still tears the activity down and unpauses
            // frames; clearing the frame request then lets the next test's compositions ask again.
            controller.pause().stop().destroy()
            ShadowChoreographer.setPaused(false)
            clearComposeFrameRequest()
        }
    }

    /** Runs [block] on a plain activity showing [content]. */
    private fun showing(content: @Composable () -> Unit, block: (ComponentActivity) -> Unit) {
        ShadowChoreographer.setPaused(true)
        rearmComposeDispatcher()
        // A plain ComponentActivity, so the content is rendered without MainActivity's gates or
        // graph.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        try {
            // The content is set only after setup, on the already resumed activity.
            controller.get().setContent(content = content)
            block(controller.get())
        } finally {
            controller.pause().stop().destroy()
            ShadowChoreographer.setPaused(false)
            clearComposeFrameRequest()
        }
    }

    /** Waits, running Compose's frames, until the screen of [activity] shows [text]. */
    private fun awaitShown(activity: MainActivity, text: String) =
        awaitLooper(timedOut = { "no \"$text\" in ${screenTexts(activity)}" }) { idleFrames(1); text in screenTexts(activity) }

    @Test
    @Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
    fun chargingAndTripLinksOpenTheirRoutesBehindTheGate() {
        // Frames are paused here without the rearm and clear that the helpers do.
        ShadowChoreographer.setPaused(true)
        System.setProperty("maodou.api.baseUrl", backend.url)
        // Tesla is chosen before the activity starts, since links open Tesla data only once that
        // brand is selected.
        VehicleBrandRuntime.repository(application).select(TeslaVehicleBrand, null)
        val vin = backend.store.vin
        val tripId = backend.store.trips.first().id
        // This id is only carried into the route; the test checks the route, not a loaded session.
        val sessionId = "0123456789abcdef0123456789abcdef"
        // The charging status link is the launching intent, so it stays pending behind the gate.
        val controller = Robolectric.buildActivity(MainActivity::class.java, link("maodou://charging/status?vin=$vin")).setup()
        try {
            // About 3 s of looper clock; the route stack must still be empty afterwards because
            // showMainApp has not run.
            idle(30)
            val activity = controller.get()
            fun shown() = activity.viewModel.uiState.value.run { selectedDestination to routeStack.lastOrNull() }
            assertTrue(activity.viewModel.uiState.value.routeStack.isEmpty())
            activity.lifecycleScope.launch { activity.showMainApp(skipInitialDeepLink = false, offline = false) }
            idle(50)
            // After showMainApp with skipInitialDeepLink false, the launch link becomes a
            // ChargingStatus route on HOME, with null and false for its other two arguments.
            assertEquals(AppDestination.HOME to AppRoute.ChargingStatus(vin, null, false), shown())
            // Later links reach the running activity through newIntent and switch the destination
            // to DATA.
            controller.newIntent(link("maodou://trip/detail?trip_id=$tripId&vin=$vin"))
            idle(10)
            assertEquals(AppDestination.DATA to AppRoute.TripDetail(tripId, vin, TripDetailSource.DEEP_LINK), shown())
            controller.newIntent(link("maodou://charging/session?session_id=$sessionId&vin=$vin"))
            idle(10)
            assertEquals(AppDestination.DATA to AppRoute.ChargingSessionDetail(sessionId, vin, TripDetailSource.DEEP_LINK), shown())
            controller.newIntent(link("maodou://today/trips"))
            idle(10)
            // The today trips link pushes no route; it only selects DATA and its TRIPS section.
            assertEquals(AppDestination.DATA to null, shown())
            assertEquals(DataCenterSection.TRIPS, activity.viewModel.dataCenterState.value.selectedSection)
        } finally {
            controller.pause().stop().destroy()
        }
    }

    /** MainActivity behind the gates, its graph holding the software-signing repositories, as in VehicleControlsTest. */
    @Test
    @Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
    fun tripsPageShowsTheCarsTotalMileage() = onMainActivity { controller ->
        val activity = controller.get()
        // Switching to DATA alone is enough: the page loads the car's mileage by itself, and
        // 7613.2 is shown as "7613".
        activity.viewModel.selectDestination(AppDestination.DATA)
        // The stand-in car's odometer reads 7613.2 miles.
        awaitLooper(timedOut = { "${screenTexts(activity)}" }) { "车机总里程 7613 mi。脚下的路，已经连成远方" in screenTexts(activity) }
    }

    @Test
    @Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
    fun homeChargingCardAsksNonMembersToJoinThenOpensThePortStartsLimitsAndStopsCharging() = onMainActivity { controller ->
        val vm = controller.get().viewModel
        // The backend's live state map for the car; the waits below poll it directly to confirm
        // each command reached the car.
        val car = backend.store.car.state
        // Waits until no home action is pending, so commands never overlap, then requires the
        // handler to accept the request.
        fun tap(action: HomeChargingAction) {
            await { !vm.vehicleControlsState.value.homeActionPending }
            assertTrue(RequestHomeChargingActionHandler(vm)(HomeChargingRequest(action, vm.uiState.value.account!!)))
        }
        await { vm.vehicleControlsState.value.catalog != null }
        // Before the account is paid, Start does not reach the car; it pushes the Membership route
        // instead.
        tap(HomeChargingAction.Start)
        assertEquals(AppRoute.Membership, vm.routeStack.value.lastOrNull())
        backend.markPaid(account.id)
        // The catalog is refreshed by hand after markPaid; the wait holds until every control
        // reports available.
        vm.handleVehicleControlsAction(VehicleControlsAction.RefreshCatalog)
        await { vm.vehicleControlsState.value.catalog?.controls?.all { it.available } == true }
        // Back home with the phone key paired, the plugged-in car that is not charging gets its port opened by 解锁充电口.
        vm.navigateBack()
        // The key store is scoped to the view model's Tesla profile slot, the same scope the app
        // reads, so marking the VIN's key PAIRED makes the phone key count as paired.
        AndroidVehicleBleKeyStore(application, TeslaAuthorizationProfiles.storageScope(application, vm.dependencies.teslaProfileSlot))
            .apply { ensureKeyForVin(backend.store.vin); updatePairingStatus(backend.store.vin, StoredPairingStatus.PAIRED) }
        // Makes the view model re-read the stored key, after which the home card offers 解锁充电口.
        vm.refreshStoredVehicleKey()
        awaitShown(controller.get(), "解锁充电口")
        clickLabelled(controller.get(), "解锁充电口")
        await { car["chargePortOpen"] == true }
        tap(HomeChargingAction.Start)
        await { car["chargingState"] == "Charging" }
        // The limit of 90 is checked against chargeLimitSoc on the backend's car.
        tap(HomeChargingAction.SetLimit(90))
        await { car["chargeLimitSoc"] == 90 }
        tap(HomeChargingAction.Stop)
        await { car["chargingState"] == "Stopped" }
    }

    @Test
    fun dataTabShowsTheTripsAndChargingOfAPeriodAndDeletesATrip() {
        val vm = viewModel()
        val state = vm.dataCenterState
        // Offset -1 means the day before today; the backend is expected to hold exactly three
        // trips that day.
        vm.handleDataCenterAction(DataCenterAction.LoadTrips(TripPeriod.DAY, -1, forceRefresh = true))
        await { state.value.tripDayPage?.items?.size == 3 }
        vm.handleDataCenterAction(DataCenterAction.LoadTrips(TripPeriod.MONTH, 0, forceRefresh = true))
        await { state.value.tripPeriodResponse?.period == TripPeriod.MONTH }
        // Only "at least three", since the month's count depends on what else the backend holds
        // that month.
        assertTrue(state.value.tripPeriodResponse!!.summary.tripCount >= 3)
        vm.handleDataCenterAction(DataCenterAction.LoadCharging(ChargingPeriod.MONTH, 0, forceRefresh = true))
        // Phase and period are both checked, so a CONTENT phase left over from an earlier period
        // is not mistaken for the month.
        await { state.value.chargingPhase == ChargingContentPhase.CONTENT && state.value.chargingPeriod == ChargingPeriod.MONTH }
        // Expected ids are the past charges starting in the current month in the backend's zone;
        // YearMonth.now() agrees with it because start() made that zone the default. Both lists
        // are sorted, so display order is ignored.
        assertEquals(backend.store.pastCharges().filter { YearMonth.from(it.start.atZone(backend.store.zone)) == YearMonth.now() }.map { it.id }.sortedDescending(),
            state.value.chargingSessions.map { it.eventId }.sortedDescending())
        // Deleting a trip of the shown day reloads the day without it.
        vm.selectDestination(AppDestination.DATA)
        // Offset -3 is expected to hold exactly two trips, which the destructuring below relies
        // on.
        vm.handleDataCenterAction(DataCenterAction.LoadTrips(TripPeriod.DAY, -3, forceRefresh = true))
        await { state.value.tripDayPage?.items?.size == 2 }
        val (deleted, kept) = state.value.tripDayPage!!.items.map { it.tripId }
        vm.handleDataCenterAction(DataCenterAction.DeleteTrip(deleted))
        // The day reloads to just the kept trip, and the backend must have recorded the deletion.
        await { state.value.tripDayPage?.items?.map { it.tripId } == listOf(kept) }
        assertTrue(deleted in backend.store.deletedTrips)
    }

    @Test
    fun tripDetailShowsItsTollHardBrakesAndRangeAchievement() {
        val vm = viewModel()
        // The first trip with both a toll and hard brakes, so both cards have something to show.
        val trip = backend.store.trips.first { it.toll > 0 && it.braking > 0 }
        val route = AppRoute.TripDetail(trip.id)
        vm.navigateToDataRoute(route)
        vm.handleDataCenterAction(DataCenterAction.LoadTripDetail(route))
        await { vm.dataCenterState.value.tripDetail != null }
        val summary = vm.dataCenterState.value.tripDetail!!.summary
        assertEquals("¥15", tripTollValueText(summary.toll))
        assertEquals(trip.braking, summary.driving!!.counts.hardDeceleration)
        // The rate is rounded before comparing; a rate of 85.6, for example, rounds to 86.
        assertEquals(86, summary.rangeAchievementRate!!.roundToInt())
        // A count the trip marks unavailable shows as missing on the driving card.
        val unavailable = summary.copy(availability = summary.availability +
            ("hard_deceleration" to MetricAvailability(MetricAvailabilityState.UNAVAILABLE, 0, 1, null)))
        val detail = vm.dataCenterState.value.tripDetail!!.copy(summary = unavailable)
        // The detail screen is rendered alone with the modified summary; the driving card must
        // then show 急减速 with "-".
        showing({ TripDetailFeatureScreen(vm.uiState.value, route, detail, onBack = {}) }) { activity ->
            awaitLooper(timedOut = { "${screenTexts(activity)}" }) { idleFrames(1); "急减速 -" in screenTexts(activity) }
        }
    }

    @Test
    fun enteredPriceReachesTheSessionAndItsPeriod() {
        val vm = viewModel()
        val state = vm.dataCenterState
        // Both the phase and the offset are awaited, so the sessions read are those of two days
        // ago; single() requires exactly one.
        vm.handleDataCenterAction(DataCenterAction.LoadCharging(ChargingPeriod.DAY, -2, forceRefresh = true))
        await { state.value.chargingPhase == ChargingContentPhase.CONTENT && state.value.chargingOffset == -2 }
        val unpriced = state.value.chargingSessions.single()
        assertNull(unpriced.electricityUnitPrice)
        // The home card's price editor refuses a price of 0.
        val saved = mutableListOf<Double>()
        // The editor is rendered alone; its save callback records every price it would pass on.
        showing({ ChargingUnitPriceEditor(unpriced, ChargingPriceSaveState.IDLE, null, {}, { saved += it }) }) { activity ->
            idleFrames(4)
            // Depth first, the first node that accepts SetText, which is the editor's text field.
            fun field(node: SemanticsNode): SemanticsNode? = node.takeIf { SemanticsActions.SetText in it.config } ?: node.children.firstNotNullOfOrNull(::field)
            // The action returns true when the field takes the text "0".
            assertTrue(composeRoots(activity).mapNotNull(::semanticsRoot).firstNotNullOf(::field).config[SemanticsActions.SetText].action!!(AnnotatedString("0")))
            idleFrames(4)
            clickLabelled(activity, "保存")
            // The error text appears and saved stays empty, so the 0 never reached the callback.
            awaitLooper(timedOut = { "${screenTexts(activity)}" }) { idleFrames(1); "请输入有效的电费" in screenTexts(activity) }
        }
        assertEquals(emptyList<Double>(), saved)
        // Opened as a link or push opens it, without its history row: the detail loads for the current account, and the
        // price is entered there.
        vm.handleChargingFeatureAction(ChargingFeatureAction.ShowSession(unpriced.eventId))
        await { state.value.chargingDetailPhase == ChargingContentPhase.CONTENT && state.value.chargingDetailAccount?.matches(vm.uiState.value.account) == true }
        // The route and account come from the loaded detail, so the save is tied to the detail the
        // session opened.
        vm.handleChargingFeatureAction(ChargingFeatureAction.SavePricing(unpriced.eventId, 0.8, null, state.value.chargingDetailRoute, state.value.chargingDetailAccount))
        // Both the period list and the open detail must show 0.8, so one save updates both copies.
        await { state.value.chargingSessions.singleOrNull()?.electricityUnitPrice == 0.8 && state.value.chargingDetail?.session?.electricityUnitPrice == 0.8 }
        assertEquals(ChargingPriceSaveState.SAVED, state.value.pricingSaveState)
        // The backend's own record is compared with a 1e-9 tolerance, as doubles may differ in the
        // last bits.
        assertEquals(0.8, backend.store.charges.single { it.id == unpriced.eventId }.unitPrice!!, 1e-9)
    }

    /** A finished session's total cost, entered on the detail its link opens (again after system back); then a live session's price. */
    @Test
    @Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
    fun finishedSessionsTotalCostIsEnteredOnItsDetailAndReachesItsMonth() = onMainActivity { controller ->
        val activity = controller.get()
        val state = activity.viewModel.dataCenterState
        // The first past charge with no unit price; its total cost is null until the save below.
        val charge = backend.store.pastCharges().first { it.unitPrice == null }
        // Offset 0 when the charge began this month in the backend's zone, else -1; a charge from
        // the previous month gives -1.
        val month = if (YearMonth.from(charge.start.atZone(backend.store.zone)) == YearMonth.now()) 0 else -1
        // Null unless the state holds content for that month and offset, so a total from another
        // period is never read.
        fun monthCost() = state.value.takeIf { it.chargingPhase == ChargingContentPhase.CONTENT && it.chargingPeriod == ChargingPeriod.MONTH && it.chargingOffset == month }
            ?.chargingSummary?.totalCost
        fun loadMonth() = activity.viewModel.handleDataCenterAction(DataCenterAction.LoadCharging(ChargingPeriod.MONTH, month, forceRefresh = true))
        fun enter(label: String, cost: String) {
            // Matches on the content description containing [label], since the cost and price
            // fields are told apart by it.
            fun field(node: SemanticsNode): SemanticsNode? = node.takeIf { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
                ?: node.children.firstNotNullOfOrNull(::field)
            assertTrue(composeRoots(activity).mapNotNull(::semanticsRoot).firstNotNullOf(::field).config[SemanticsActions.SetText].action!!(AnnotatedString(cost)))
            idleFrames(4)
            clickLabelled(activity, "保存")
        }
        /** The editor titled [editor] closes by itself once its save is done, and the card shows [shown]. */
        fun awaitSaved(editor: String, shown: String) = awaitLooper(timedOut = { "${screenTexts(activity)}" }) {
            // Saved means the editor's title is gone and some text contains [shown].
            idleFrames(1); screenTexts(activity).let { texts -> editor !in texts && texts.any { shown in it } }
        }
        loadMonth()
        await { monthCost() != null }
        // The month's total before the save; the check below expects it to grow by exactly the
        // entered cost.
        val before = monthCost()!!
        // Links open Tesla data once the Tesla brand is chosen. The session's link, left with the system back gesture and opened again, loads the session anew.
        VehicleBrandRuntime.repository(application).select(TeslaVehicleBrand, null)
        val sessionLink = link("maodou://charging/session?session_id=${charge.id}&vin=${backend.store.vin}")
        controller.newIntent(sessionLink)
        awaitShown(activity, "总费用 -- 元")
        // System back leaves the session; opening the same link again must load the session anew.
        activity.onBackPressedDispatcher.onBackPressed()
        idleFrames(4)
        controller.newIntent(sessionLink)
        // The card turns editable once the session's own detail has loaded.
        await { state.value.chargingDetailPhase == ChargingContentPhase.CONTENT && state.value.chargingDetail?.session?.eventId == charge.id &&
            state.value.chargingDetailAccount?.matches(activity.viewModel.uiState.value.account) == true }
        awaitShown(activity, "总费用 -- 元")
        clickLabelled(activity, "总费用 -- 元")
        // A negative cost is refused with the range message, and the backend's charge still has no
        // total cost.
        enter("总费用（元）", "-5")
        awaitShown(activity, "总费用必须在 0 到 1000000 元之间")
        assertNull(charge.totalCost)
        enter("总费用（元）", "42.5")
        awaitSaved("编辑总费用", "总费用 42.5 元")
        assertEquals(42.5, charge.totalCost!!, 1e-9)
        loadMonth()
        // For a total of 120.0 before, this waits until the month reads within 0.01 of 162.5.
        await { monthCost()?.let { abs(it - before - 42.5) < 0.01 } == true }
        // A later save in the same run, the price of the session the car has just started, closes its editor too.
        backend.store.car.command("charge_start", JSONObject(), Instant.now()) { backend.store.startCharge(backend.store.car, Instant.now()) }
        val live = backend.store.car.charging!!
        controller.newIntent(link("maodou://charging/session?session_id=${live.id}&vin=${backend.store.vin}"))
        awaitShown(activity, "电价 -- 元/kWh")
        // The page's effects start a frame after it shows; a tap before them is undone.
        idleFrames(2)
        clickLabelled(activity, "电价 -- 元/kWh")
        enter("电价（元/千瓦时）", "1.36")
        awaitSaved("编辑电价", "电价 1.36")
        assertEquals(1.36, live.unitPrice!!, 1e-9)
    }

    @Test
    fun liveSessionTakesTheRegionalTariffAndShowsOnTheChargingStatusPage() {
        // Paid before the view model is built, so Start reaches the car without the membership
        // detour.
        backend.markPaid(account.id)
        val vm = viewModel()
        RequestHomeChargingActionHandler(vm)(HomeChargingRequest(HomeChargingAction.Start, vm.uiState.value.account!!))
        await { backend.store.car.charging != null }
        val live = backend.store.car.charging!!
        // The live card's refresh reads the unpriced session and prices it at the tariff of where the car charges.
        vm.handleChargingFeatureAction(ChargingFeatureAction.Refresh(ChargingRetryTarget.LIVE_STATUS))
        // A priceSource of "reference" shows the price came from the regional tariff rather than a
        // user entry.
        await { live.priceSource == "reference" }
        // The unit price the test expects the backend to set for where the car charges.
        assertEquals(0.617, live.unitPrice!!, 1e-9)
        // The status page of a push or link shows that session's detail, loaded for the status route.
        val status = AppRoute.ChargingStatus(backend.store.vin, live.id, false)
        vm.navigateToHomeRoute(status)
        vm.handleChargingFeatureAction(ChargingFeatureAction.Refresh(ChargingRetryTarget.DETAIL, live.id, status))
        val detail = vm.dataCenterState
        // Identity with === ensures the detail was loaded for this status route instance, not an
        // equal one.
        await { detail.value.chargingDetailRoute === status && detail.value.chargingDetailPhase == ChargingContentPhase.CONTENT }
        assertEquals(0.617, detail.value.chargingDetail!!.session!!.electricityUnitPrice!!, 1e-9)
    }

    @Test
    fun liveChargingPageShowsTheStartedChargeWithoutARefresh() {
        backend.markPaid(account.id)
        val vm = viewModel()
        // Waiting for the realtime connection before Start ensures the started charge arrives over
        // it rather than by a refresh.
        await { vm.homeRealtimeReady }
        RequestHomeChargingActionHandler(vm)(HomeChargingRequest(HomeChargingAction.Start, vm.uiState.value.account!!))
        await { backend.store.car.charging != null }
        val started = backend.store.car.charging!!
        // The home card's live page: the charge the car reports over the realtime socket is read, no refresh pressed.
        vm.handleChargingFeatureAction(ChargingFeatureAction.ShowLiveCharging)
        // The live card is polled until its session is the one the car started.
        await { vm.uiState.value.homeCards.liveCharging.status?.session?.eventId == started.id }
        assertEquals(AppRoute.LiveCharging, vm.uiState.value.routeStack.last())
        val live = vm.uiState.value.homeCards.liveCharging
        assertEquals(ChargingContentPhase.CONTENT, live.phase)
        assertTrue(live.status!!.charging)
        // The live telemetry must echo the backend car's charger power and the session's starting
        // charge level.
        assertEquals(backend.store.car.chargerPowerKw, live.status.session!!.telemetry.latestPowerKilowatts!!, 1e-9)
        assertEquals(started.startSoc, live.status.session.telemetry.startStateOfChargePercent!!, 1e-9)
    }

    @Test
    fun widgetLinkOfflineShowsTheTripsKeptOnDisk() {
        val environment = ApiServerSelection.environmentName(application)
        val slot = MainAppGraph.get(application).teslaProfileSlot
        // The graph's trip repository, on the software-signed client: disk cache of this profile, owner from the live account.
        fun cached(accounts: TeslaAccountRepository) = NetworkTripHistoryRepository(client,
            diskCache = TripHistoryDiskCache(File(application.cacheDir, "tesla-trip-history"), environment, slot, signed.credential.keyId, { TripHistoryPhoneOwner(null) }),
            liveCacheOwner = { accounts.state.value.tripHistoryCacheOwner(environment, it) })
        // Online, today and the previous day are loaded, which writes both days to the disk cache.
        val online = viewModel(trips = ::cached)
        online.handleDataCenterAction(DataCenterAction.LoadTrips(TripPeriod.DAY, 0, forceRefresh = true))
        await { online.dataCenterState.value.tripDayPage != null }
        val today = online.dataCenterState.value.tripDayPage!!.items.map { it.tripId }
        online.handleDataCenterAction(DataCenterAction.LoadTrips(TripPeriod.DAY, -1, forceRefresh = true))
        await { online.dataCenterState.value.tripDayPage?.items?.size == 3 }
        // Closing the backend makes every later network call fail, so only the disk cache can
        // answer.
        backend.close()
        // A second view model on the same cache directory, built without waiting for a session
        // key.
        val offline = viewModel(online = false, trips = ::cached)
        // Navigation waits until the account state reports a cold trip network failure, the state
        // in which the widget path reads the disk.
        await { offline.accountRepository.state.value.isColdTripNetworkFailure() }
        offline.navigateFromTodayTripWidget()
        await { offline.dataCenterState.value.offlineWidgetTrips?.day != null }
        // The offline day must list the same trip ids, in the same order, as the online load of
        // today.
        assertEquals(today, offline.dataCenterState.value.offlineWidgetTrips!!.day!!.items.map { it.tripId })
        // Paging back in the offline list reads the earlier day kept on disk.
        offline.handleDataCenterAction(DataCenterAction.BrowseOfflineWidgetTrips(TripPeriod.DAY, -1))
        await { offline.dataCenterState.value.offlineWidgetTrips?.day?.items?.size == 3 }
    }

    /** 数据 → 行程 → 周: this week's trips at the stand-in (up to eight by Sunday, so the screen is tall enough to list them all), newest day first, under the week's totals; 总: every trip's distance. */
    @Test
    @Config(application = MaodouApplication::class, qualifiers = "w411dp-h2600dp-xxhdpi")
    fun tripsWeekAndTotalListTheirTripsWithTheirTotals() = onMainActivity { controller ->
        val store = backend.store
        // The Monday starting this week in the backend's zone; on a Wednesday that is two days
        // earlier, on a Monday it is today.
        val monday = LocalDate.now(store.zone).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Trips from that Monday on, newest first, the order the page is expected to list them.
        val week = store.visibleTrips().filter { !it.start.atZone(store.zone).toLocalDate().isBefore(monday) }.sortedByDescending { it.start }
        // The backend's totals for those trips, as JSON with distance_km and a toll object.
        val totals = store.aggregate(week)
        val activity = controller.get()
        clickLabelled(activity, "数据")
        clickLabelled(activity, "行程")
        clickLabelled(activity, "周")
        // Distances are formatted in the speed unit the settings hold, as the page does.
        val unit = activity.viewModel.uiState.value.settings.speedUnit
        val distance = "${tripHistoryDistanceValue(totals.getDouble("distance_km"), unit)} ${tripDistanceUnit(unit)}"
        // toInt() truncates the toll, so 15.8 yuan is expected as "通行费 ¥15".
        val toll = "通行费 ¥${totals.getJSONObject("toll").getDouble("total_toll_yuan").toInt()}"
        // Each row's date and time prefix, as tripShareDateTime formats a trip's start.
        val rows = week.map { tripShareDateTime(it.start) }
        // Maps each screen text, in screen order, to the first row prefix it starts with, and also
        // returns all texts for the timeout message.
        fun shown() = screenTexts(activity).let { texts -> texts.mapNotNull { text -> rows.firstOrNull { text.startsWith(it) } } to texts }
        awaitLooper(timedOut = { "$distance $toll $rows ${shown().second}" }) {
            val (listed, texts) = shown()
            // The matched prefixes must equal the rows in count and order, with the week's
            // distance and toll both shown.
            listed == rows && distance in texts && texts.any { toll in it }
        }
        // 总 has no anchor: the aggregate of every trip the car has made.
        clickLabelled(activity, "总")
        // The expected all-time distance, aggregated over every visible trip the backend holds.
        val all = "${tripHistoryDistanceValue(store.aggregate(store.visibleTrips()).getDouble("distance_km"), unit)} ${tripDistanceUnit(unit)}"
        awaitLooper(timedOut = { "$all ${screenTexts(activity)}" }) { all in screenTexts(activity) }
    }
}
