/*
 * Each test builds a fresh MainViewModel whose account repository, OAuth coordinator and realtime
 * client come from SoftwareSignedGraph. The test then drives the model through handler objects or
 * the drawn management screen, and checks both the model's state and the stub's store. Fields tie
 * the helpers together: vm lets await print the route stack on timeout and lets stop cancel the
 * model's scope, and dropDeletion is read by the Flaky transport under the signed client. After
 * every test, stop restores the system property, the default TLS factory, the stub and the host
 * activity.
 */
package com.telnovel.tesla.app

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.CancelTeslaOAuthHandler
import com.telnovel.tesla.CreateCloudKeyRecoveryReference
import com.telnovel.tesla.CreateTeslaAccountDeletionReference
import com.telnovel.tesla.RefreshTeslaAccount
import com.telnovel.tesla.StartTeslaOAuthHandler
import com.telnovel.tesla.auth.AuthorizationPresentation
import com.telnovel.tesla.auth.SharedPreferencesAuthorizationStore
import com.telnovel.tesla.auth.VehicleAuthorizationRequest
import com.telnovel.tesla.data.NetworkTeslaOAuthRepository
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.HttpResponse
import com.telnovel.tesla.network.HttpTransport
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.vehiclemanagement.CustomTabsTeslaOAuthBrowserLauncher
import com.telnovel.tesla.vehiclemanagement.TeslaOAuthCoordinator
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend

/**
 * The car account through MainViewModel against the stand-in backend: authorization routes and OAuth (cancel, missing
 * scopes), the vehicle management page, vehicle choice, disconnect, deletion of the account's data and cloud-key
 * recovery. The device key stands in the test key store; its signature algorithm is hidden, so the account repository
 * and the OAuth coordinator sign with the same key in software. The stand-in serves HTTPS, as the OAuth start requires.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountProfilesTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Captured before the stub starts, so stop can put the process-wide default HTTPS socket
     * factory back.
     */
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * JUnit makes one instance per test, so each test gets its own HTTPS stub and store.
     */
    private val backend = StubBackend.start(https = true).apply { trustStandIn() }
    /**
     * Requests pass LegalConsentHttpTransport, then Flaky, then a real URL connection to the stub.
     */
    private val signed = SoftwareSignedGraph(backend, LegalConsentHttpTransport(application, Flaky(UrlConnectionHttpTransport())), baseUrl = backend.url)
    /**
     * Its activity stands in for the browser: the OAuth start and the key page launch activities
     * from it, and the management screen is drawn on it.
     */
    private val host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val browser = host.get()
    private var vm: MainViewModel? = null
    /**
     * A one-shot switch read by Flaky.
     */
    private var dropDeletion = false

    /** The network, which loses the next account deletion request when told to. */
    private inner class Flaky(private val delegate: HttpTransport) : HttpTransport {
        override suspend fun execute(request: HttpRequest): HttpResponse {
            // Matches on a substring of the URL. The flag clears itself before throwing, so only
            // the first deletion attempt fails and a retry reaches the stub.
            if (dropDeletion && "speed/tesla/account/delete" in request.url) { dropDeletion = false; throw java.io.IOException("connection reset") }
            return delegate.execute(request)
        }
    }

    /**
     * Links an account on the stub for this device key before the model starts, so the account
     * restores as connected. A null VIN leaves no vehicle selected at the server.
     */
    private fun connectedCar(selectedVin: String? = backend.store.vin) = signed.linkAccount("smu_" + "d".repeat(32), selectedVin)

    /**
     * Order matters. The property and the device key are set before the graph is fetched, and
     * retiring the profile first makes MainAppGraph.get build this test's profile. The model is
     * returned only once its account has been restored.
     */
    private fun viewModel(): MainViewModel {
        System.setProperty("maodou.api.baseUrl", backend.url)
        signed.seedDeviceKey(application)
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        val graph = MainAppGraph.get(application)
        val accounts = signed.accountRepository()
        val store = SharedPreferencesAuthorizationStore(application, TeslaAuthorizationProfiles.storageScope(application, graph.teslaProfileSlot))
        val coordinator = TeslaOAuthCoordinator(store, store, NetworkTeslaOAuthRepository(signed.client, signed.credential), accounts,
            CustomTabsTeslaOAuthBrowserLauncher(browser))
        return MainViewModel(application, graph.copy(accountRepository = accounts, oauthCoordinator = coordinator, realtimeClient = signed.client))
            .also { vm = it; it.resumeHomeCards(); await { it.uiState.value.accountRestored } }
    }

    /**
     * A timeout reports the route stack and the account state.
     */
    private fun await(condition: () -> Boolean) =
        awaitLooper(timedOut = { "timed out: ${vm?.routeStack?.value} ${vm?.uiState?.value?.account}" }, condition = condition)

    @After
    fun stop() {
        // The view model's work ends with the test; what it posted runs before the looper is reset.
        vm?.viewModelScope?.cancel()
        ShadowLooper.idleMainLooper()
        // Runs only if a model was built, so the next test's graph starts without this profile.
        if (vm != null) MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        System.clearProperty("maodou.api.baseUrl")
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
        backend.close()
        // The browser's page ends with its test: a composition left running (a spinner, say) would keep drawing frames
        // in the next test's looper.
        host.pause().stop().destroy()
        // Runs after the activity is destroyed, so no frame request from this test's composition
        // outlives it.
        clearComposeFrameRequest()
    }

    /** Opens the page the browser was given and returns its return links (allow, then cancel). */
    private fun returnLinks(): List<String> {
        // peek leaves the started activity queued, and nextStartedActivity then takes it, so a
        // later call waits for a new launch.
        await { shadowOf(browser).peekNextStartedActivity() != null }
        // Fetches the page from the stub at the intent's URL. The regex keeps every app return
        // link in document order, so first() is the allow link.
        val page = URL(shadowOf(browser).nextStartedActivity.data.toString()).readText()
        return Regex("href=\"(maodou://tesla/oauth[^\"]*)\"").findAll(page).map { it.groupValues[1] }.toList()
    }

    /** A feature asks for scopes the account lacks: the controls page opens the authorization route. */
    private fun openAuthorization(vm: MainViewModel): AppRoute.VehicleAuthorization {
        // The route built from this request supplies the source, scopes and flags that start
        // passes to StartOAuth.
        val request = VehicleAuthorizationRequest("scopes-1", "vehicle_controls", setOf("vehicle_cmds", "vehicle_device_data"), true, false,
            AuthorizationPresentation.MODAL)
        vm.handleVehicleControlsAction(VehicleControlsAction.OpenAuthorization(request))
        // The cast fails the test if any other route is on top.
        return vm.routeStack.value.last() as AppRoute.VehicleAuthorization
    }

    /** The vehicle management page as MainAppContent draws it, on the activity that stands for the browser. */
    private fun managementPage(vm: MainViewModel) {
        // While the Choreographer is paused, frames advance only through idleFrames, as in
        // awaitScreen.
        ShadowChoreographer.setPaused(true)
        rearmComposeDispatcher()
        vm.navigate(AppRoute.VehicleManagement)
        browser.setContent {
            VehicleManagementScreen(vm.uiState.collectAsState().value, { vm.navigateBack() }, vm::navigate, {}, vm::disconnectTeslaAccount,
                CreateTeslaAccountDeletionReference(vm), CreateCloudKeyRecoveryReference(vm))
        }
    }

    /**
     * Each poll draws one frame before checking. A timeout lists the texts on the screen.
     */
    private fun awaitScreen(condition: () -> Boolean) = awaitLooper(timedOut = { "timed out: ${screenTexts(browser)}" }) { idleFrames(1); condition() }

    private fun start(vm: MainViewModel, route: AppRoute.VehicleAuthorization) =
        StartTeslaOAuthHandler(vm)(TeslaAuthorizationAction.StartOAuth(route.source, route.requiredScopes, route.requiresVehicle, route.forceReauthorization))

    @Test
    fun authorizationRouteForMissingScopesConnectsTheCarAndCloses() {
        val vm = viewModel()
        assertEquals(AccountStatus.DISCONNECTED, vm.uiState.value.account.status)
        val route = openAuthorization(vm)
        start(vm, route)
        // Feeds the allow link back to the model as if the browser had returned it.
        vm.handleTeslaOAuthCallback(returnLinks().first())
        await { vm.uiState.value.account.status == AccountStatus.CONNECTED }
        assertTrue(vm.uiState.value.account.grantedScopes.containsAll(route.requiredScopes))
        assertFalse(vm.routeStack.value.any { it is AppRoute.VehicleAuthorization })
        // The stub holds exactly one account, and its key is the model's membership user id.
        assertEquals(backend.store.teslaAccounts.keys.single(), vm.uiState.value.account.membershipUserId)
    }

    @Test
    fun cancelledAttemptLeavesNothingToComplete() {
        val vm = viewModel()
        val route = openAuthorization(vm)
        start(vm, route)
        await { vm.oauthState.value == TeslaOAuthUiState.WAITING_FOR_BROWSER_CALLBACK }
        val allow = returnLinks().first()
        // Cancels after the allow link has been captured, so the callback below arrives for an
        // attempt that no longer exists.
        CancelTeslaOAuthHandler(vm)()
        await { vm.oauthState.value == TeslaOAuthUiState.IDLE }
        vm.handleTeslaOAuthCallback(allow)
        // Gives any callback work 500 ms of looper time before checking that nothing changed.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(backend.store.teslaAccounts.isEmpty())
        assertEquals(AccountStatus.DISCONNECTED, vm.uiState.value.account.status)
        assertEquals(route, vm.routeStack.value.last())
    }

    @Test
    fun vehicleManagementPageFollowsTheServerAndOffersAuthorizationOnceUnlinked() {
        connectedCar()
        val vm = viewModel()
        vm.handleGeneralSettingsAction(GeneralSettingsFeatureAction.OpenVehicleManagement)
        assertEquals(AppRoute.VehicleManagement, vm.routeStack.value.last())
        // What VehicleManagementScreen shows: the account's state and its cars.
        assertEquals(AccountStatus.CONNECTED, vm.uiState.value.account.status)
        assertEquals(backend.store.cars.map { it.vin }, vm.uiState.value.accountVehicles.map { it.vin })
        // Dropping the stub's device links unlinks this device at the server. The refresh must
        // then observe the disconnect.
        backend.store.deviceLinks.clear()
        RefreshTeslaAccount(vm)()
        await { vm.uiState.value.account.status == AccountStatus.DISCONNECTED }
        vm.navigate(dashboardAuthorizationRoute(vm.uiState.value.account, false))
        assertTrue(vm.routeStack.value.last() is AppRoute.VehicleAuthorization)
    }

    @Test
    fun chosenVehicleIsSelectedAtTheServerAndTheAppFollows() {
        val car = connectedCar(selectedVin = null)
        val vm = viewModel()
        assertNull(vm.uiState.value.account.selectedVin)
        vm.handleGeneralSettingsAction(GeneralSettingsFeatureAction.SelectVehicle)
        val picker = vm.routeStack.value.last() as AppRoute.VehiclePicker.Request
        // Select alone changes the account's selected VIN once the server answers. Confirm then
        // closes the picker and leaves the choice at the stub.
        vm.scopedVehiclePickerAction(picker, ScopedVehiclePickerAction.Select(backend.store.vin))
        await { vm.uiState.value.account.selectedVin == backend.store.vin }
        vm.scopedVehiclePickerAction(picker, ScopedVehiclePickerAction.Confirm(backend.store.vin))
        assertEquals(backend.store.vin, car.selectedVin)
        assertFalse(vm.routeStack.value.any { it is AppRoute.VehiclePicker })
    }

    @Test
    fun disconnectUnlinksThisDevice() {
        connectedCar()
        val vm = viewModel()
        await { vm.uiState.value.account.status == AccountStatus.CONNECTED }
        vm.disconnectTeslaAccount()
        await { vm.uiState.value.account.status == AccountStatus.DISCONNECTED }
        // This device's key id no longer appears among the stub's links.
        assertFalse(signed.credential.keyId in backend.store.deviceLinks)
    }

    @Test
    fun accountDataDeletionIsKeptUntilTheServerConfirmsIt() {
        connectedCar()
        val vm = viewModel()
        vm.navigate(AppRoute.VehicleManagement)
        val page = vm.createTeslaAccountDeletion()
        val request = page.requestFor(vm.uiState.value.account)!!
        // The first confirm loses its request in Flaky, so the stub still holds one account
        // afterwards.
        dropDeletion = true
        page.confirm(request)
        await { !page.busy.value }
        assertEquals(1, backend.store.teslaAccounts.size)
        val retry = vm.createTeslaAccountDeletion()
        val pending = retry.requestFor(vm.uiState.value.account)!!
        // The second request is marked as a retry and targets the same account as the failed one.
        assertTrue(pending.retry && pending.target == request.target)
        retry.confirm(pending)
        await { vm.uiState.value.account.status == AccountStatus.DISCONNECTED && !retry.busy.value }
        assertTrue(backend.store.teslaAccounts.isEmpty())
        // Once the deletion succeeds, no deletion request remains to offer.
        assertNull(vm.createTeslaAccountDeletion().requestFor(vm.uiState.value.account))
    }

    /** The account's second action on 授权管理: it restores the car's data reporting, then, confirmed twice, deletes the account's data. */
    @Test
    fun managementPageRestoresDataReportingThenDeletesTheAccountData() {
        val car = connectedCar()
        val vm = viewModel()
        managementPage(vm)
        // Restoring reporting must set the car's telemetry to active before 删除授权 is shown.
        // Deletion then takes two confirmations, 继续 and then 删除.
        clickLabelled(browser, "恢复数据上报")
        awaitScreen { car.telemetryStatus == "active" && "删除授权" in screenTexts(browser) }
        clickLabelled(browser, "删除授权")
        clickLabelled(browser, "继续")
        clickLabelled(browser, "删除")
        awaitScreen { backend.store.teslaAccounts.isEmpty() && vm.uiState.value.account.status == AccountStatus.DISCONNECTED }
        // Deleting the account's data also closes the management page.
        assertFalse(AppRoute.VehicleManagement in vm.routeStack.value)
    }

    /** 授权管理 opens the car-account profiles, where a second account is added and chosen. */
    @Test
    fun managementPageOpensTheTeslaProfiles() {
        val vm = viewModel()
        managementPage(vm)
        clickLabelled(browser, "Tesla 授权档案")
        assertEquals(AppRoute.TeslaProfiles, vm.routeStack.value.last())
    }

    /** A car without the app's key: 添加云端钥匙 opens Tesla's key page; with the key added, the page re-checks on resume. */
    @Test
    fun cloudKeyControlOpensTeslasKeyPageAndConfiguresTheCarOnceTheKeyIsIn() {
        val car = connectedCar()
        // The stub's car starts without the app's key, which makes the page offer 添加云端钥匙.
        backend.store.car.virtualKey = false
        val vm = viewModel()
        managementPage(vm)
        clickLabelled(browser, "添加云端钥匙")
        awaitScreen { shadowOf(browser).peekNextStartedActivity() != null }
        assertTrue(shadowOf(browser).nextStartedActivity.dataString!!.startsWith("https://www.tesla.com/_ak/"))
        backend.store.car.virtualKey = true
        // The key is added at the stub, then the host is cycled through stop and resume so the
        // page checks again on resume.
        host.pause().stop().restart().resume()
        awaitScreen { "删除授权" in screenTexts(browser) && !vm.uiState.value.accountLoading }
        // Once the key is present, the check configures the car's data reporting.
        assertEquals("active", car.telemetryStatus)
    }
}
