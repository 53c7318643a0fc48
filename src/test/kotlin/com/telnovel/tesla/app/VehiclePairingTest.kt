/*
 * Robolectric tests that drive MainViewModel end to end against a StubBackend served over HTTPS
 * and a TeslaBleCar on shadowed Bluetooth. Each test builds its view model through viewModel(),
 * which seeds the device key, brand, legacy profile, Bluetooth feature, permissions and adapter
 * state. It then swaps repositories built on the software-signed client into the app graph and
 * waits until the account may issue vehicle commands. Tests then dispatch route, pairing or finder
 * actions and poll uiState through await until the expected state appears. stop() releases the BLE
 * manager, retires the profile, empties the map fields of the brand and profile runtimes and
 * closes the backend.
 */
package com.telnovel.tesla.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.HandleVehiclePairingActionHandler
import com.telnovel.tesla.RefreshVehicleBleAvailabilityHandler
import com.telnovel.tesla.StartTeslaOAuthHandler
import com.telnovel.tesla.auth.SharedPreferencesAuthorizationStore
import com.telnovel.tesla.data.NetworkTeslaOAuthRepository
import com.telnovel.tesla.data.NetworkVehicleCommandRepository
import com.telnovel.tesla.data.NetworkVehicleLocationRepository
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.vehicleble.AndroidVehicleBleKeyStore
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.StoredPairingStatus
import com.telnovel.tesla.vehicleble.VehiclePairingState
import com.telnovel.tesla.vehiclemanagement.CustomTabsTeslaOAuthBrowserLauncher
import com.telnovel.tesla.vehiclemanagement.TeslaOAuthCoordinator
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.StubBackend
import stubs.backend.markPaid
import stubs.bluetooth.TeslaBleCar

/**
 * The phone's BLE key and the car finder's fresh authorization through MainViewModel: the Tesla account comes from the
 * stand-in backend (over HTTPS, as the car-account sign-in requires), the car is the Bluetooth stand-in on Robolectric's
 * shadows behind the app's own AndroidTeslaBleTransport. The install is a signed-out legacy Tesla install (its guest
 * profile is the legacy one, which may use Bluetooth) with consent given and the Tesla brand chosen; the user has granted
 * the Bluetooth permissions. The device key's algorithm is hidden, so the Tesla repositories sign with it in software.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VehiclePairingTest {
    /**
     * JUnit builds a new instance for each test, so these initializers run once per test, in
     * order: the backend must start before SoftwareSignedGraph is built on it.
     */
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val backend = StubBackend.start(https = true).apply { trustStandIn() }
    private val signed = SoftwareSignedGraph(backend)
    private val client = signed.client
    /**
     * The account is linked while the test class is constructed, so finder tests can mark it paid
     * before building the view model.
     */
    private val account = signed.linkAccount()
    /**
     * The same adapter's shadow is later switched on or off to drive the Bluetooth state the view
     * model reports.
     */
    private val adapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * A set-up Activity gives CustomTabsTeslaOAuthBrowserLauncher something to start from, and its
     * shadow records the intent that allowAuthorization reads back.
     */
    private val browser = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Kept so await's timeout message and stop() can reach the view model; it stays null if a test
     * fails before viewModel() runs, and stop() then skips the release.
     */
    private var vm: MainViewModel? = null

    private fun viewModel(): MainViewModel {
        // Everything up to the graph copy must be in place before MainAppGraph.get is read and
        // copied below, so the copied graph sees the seeded key, the chosen brand, the legacy
        // profile and Bluetooth switched on.
        signed.seedDeviceKey(application)
        VehicleBrandRuntime.repository(application).select(TeslaVehicleBrand, null)
        TeslaAuthorizationProfiles.directory(application).run { adoptLegacy(null, revision.value) }
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        MainAppGraph.releaseVehicleBleManager(MainAppGraph.acquireVehicleBleManager(application))
        // The same retirement call that stop() makes, run here before the graph is copied.
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        val accounts = signed.accountRepository()
        // One store is passed as both of the coordinator's first two arguments.
        val store = SharedPreferencesAuthorizationStore(application, null)
        // copy keeps the rest of the real graph and replaces only the account, location and
        // command repositories and the OAuth coordinator, all on the signed client.
        val dependencies = MainAppGraph.get(application).copy(
            accountRepository = accounts,
            vehicleLocationRepository = NetworkVehicleLocationRepository(client),
            commandRepository = NetworkVehicleCommandRepository(client),
            oauthCoordinator = TeslaOAuthCoordinator(store, store, NetworkTeslaOAuthRepository(client, signed.credential), accounts,
                CustomTabsTeslaOAuthBrowserLauncher(browser)),
        )
        // vm is assigned before the wait so a timeout can print its state; tests start only once
        // the loaded account allows vehicle commands.
        return MainViewModel(application, dependencies).also { vm = it; it.resumeHomeCards(); await { it.uiState.value.account?.canIssueVehicleCommands == true } }
    }

    /**
     * The key store is scoped by the view model's own profile slot, so it reads the same keys the
     * view model wrote.
     */
    private fun keyStore(vm: MainViewModel) =
        AndroidVehicleBleKeyStore(application, TeslaAuthorizationProfiles.storageScope(application, vm.dependencies.teslaProfileSlot))

    /**
     * The failure message uses safe calls throughout because vm may still be null when the wait
     * times out.
     */
    private fun await(condition: () -> Boolean) = awaitLooper(500, {
        "timed out: ${vm?.uiState?.value?.vehiclePairingState} ${vm?.vehicleBleManager?.linkState?.value} ${vm?.oauthState?.value} ${vm?.oauthErrorMessage?.value} ${vm?.routeStack?.value}"
    }, condition)

    /** Signs in on the authorization route the finder opened: the stand-in's sign-in page, whose first return link allows. */
    private fun allowAuthorization(vm: MainViewModel) {
        // The cast throws unless the top route is VehicleAuthorization, so call this only after an
        // action has opened that route.
        val route = vm.routeStack.value.last() as AppRoute.VehicleAuthorization
        // The OAuth start is re-issued with the route's own source, scopes and flags, as the
        // screen would.
        StartTeslaOAuthHandler(vm)(TeslaAuthorizationAction.StartOAuth(route.source, route.requiredScopes, route.requiresVehicle, route.forceReauthorization))
        await { shadowOf(browser).peekNextStartedActivity() != null }
        // Reading nextStartedActivity consumes the intent that the await above only peeked at;
        // readText fetches the sign-in page from the backend.
        val page = URL(shadowOf(browser).nextStartedActivity.data.toString()).readText()
        // Takes the first href in the page that uses the app's OAuth callback scheme; the !!
        // throws if the page has none.
        vm.handleTeslaOAuthCallback(Regex("href=\"(maodou://tesla/oauth[^\"]*)\"").find(page)!!.groupValues[1])
    }

    @After
    fun stop() {
        // Releases the manager that viewModel() acquired through the graph, balancing that
        // acquisition.
        vm?.let { MainAppGraph.releaseVehicleBleManager(it.vehicleBleManager) }
        MainAppGraph.get(application).let(MainAppGraph::retireTeslaProfile)
        // The brand and profile caches outlive the test's application: drop them so the next test starts fresh.
        listOf(VehicleBrandRuntime, TeslaAuthorizationProfiles).forEach { runtime ->
            runtime.javaClass.declaredFields.filter { Map::class.java.isAssignableFrom(it.type) }
                .forEach { it.isAccessible = true; (it.get(runtime) as MutableMap<*, *>).clear() }
        }
        // The backend closes last, after the view model's manager and profile have been let go.
        backend.close()
    }

    @Test
    fun pairingFromThePairingRouteStoresThePairedKeyOnceTheCarConfirms() {
        val vm = viewModel()
        // The car shares the backend's VIN, so the account's pairing identity and the car refer to
        // the same vehicle.
        val car = TeslaBleCar(application, backend.store.vin)
        val vin = backend.store.vin
        vm.navigate(AppRoute.VehiclePairing)
        HandleVehiclePairingActionHandler(vm)(VehiclePairingAction.StartPairing(vm.uiState.value.account!!.pairingIdentity()))
        // The card tap comes only after the flow asks for the key card.
        await { vm.uiState.value.vehiclePairingState == VehiclePairingState.WaitingForCardKey }
        car.tapKeyCard()
        // Connected and PAIRED are awaited separately, as the stored status may be written after
        // the link reports Connected.
        await { vm.uiState.value.vehiclePairingState == VehiclePairingState.Connected(vin) }
        await { vm.uiState.value.storedVehicleKey?.pairingStatus == StoredPairingStatus.PAIRED }
        // The car's whitelisted key must byte-match the SEC1 public key the key store holds for
        // the VIN.
        assertArrayEquals(keyStore(vm).publicKeySec1(vin), car.whitelisted)
    }

    @Test
    fun homeFollowsTheBluetoothAdapterOnResume() {
        val vm = viewModel()
        // A paired key is written straight into the store, skipping the pairing flow; the refresh
        // below makes uiState pick it up.
        keyStore(vm).apply { ensureKeyForVin(backend.store.vin); updatePairingStatus(backend.store.vin, StoredPairingStatus.PAIRED) }
        vm.refreshStoredVehicleKey()
        // Recomputed from the current account, key and availability on every call, so each
        // assertion sees the latest state.
        fun homeEntry() = vm.uiState.value.let { resolveHomeVehicleEntryState(it.account, it.storedVehicleKey, it.bluetoothAvailability) }
        // Turning the adapter off only changes the reported availability once the refresh handler
        // runs, as on resume.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        RefreshVehicleBleAvailabilityHandler(vm)()
        await { vm.uiState.value.bluetoothAvailability == BluetoothAvailability.POWERED_OFF }
        assertEquals(HomeVehicleEntryState.BLUETOOTH_OFF, homeEntry())
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        RefreshVehicleBleAvailabilityHandler(vm)()
        await { vm.uiState.value.bluetoothAvailability == BluetoothAvailability.READY }
        assertEquals(HomeVehicleEntryState.READY_TO_DRIVE, homeEntry())
    }

    @Test
    fun finderHonkRenewsTheAuthorizationAndNavigationHandsTheCarsPositionToAMapApp() {
        backend.markPaid(account.id)
        val honks = AtomicInteger()
        // An AtomicInteger is used because the backend may call the listener from another thread;
        // only HonkHorn writes are counted.
        backend.store.car.listeners += { _, field -> if (field == "HonkHorn") honks.incrementAndGet() }
        val vm = viewModel()
        // The finder's map page follows the phone while it is open.
        vm.navigate(AppRoute.VehicleFinder)
        vm.handleVehicleFinderAction(VehicleFinderAction.SetPhoneTracking(true, FinderPhoneTrackingOwner.MAP_PAGE))
        // With no fresh authorization yet, the honk opens the authorization route that
        // allowAuthorization then completes.
        vm.handleVehicleFinderAction(VehicleFinderAction.HonkOnMap)
        allowAuthorization(vm)
        // Generation "2" marks the renewed authorization, and a stack of only the finder shows the
        // authorization route was popped.
        await { vm.uiState.value.account?.authorizationGeneration == "2" && vm.routeStack.value == listOf(AppRoute.VehicleFinder) }
        assertEquals("subject", vm.uiState.value.account?.teslaSubject)
        // The renewed authorization hands the honk on: the car sounds its horn once.
        await { honks.get() == 1 }

        // A map app on the phone takes the car's position.
        val maps = ComponentName("org.example.maps", "org.example.maps.Navigate")
        // A VIEW activity that accepts geo data is registered so the app's system navigation
        // choice resolves to it.
        shadowOf(application.packageManager).addActivityIfNotPresent(maps)
        shadowOf(application.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        vm.handleVehicleFinderAction(VehicleFinderAction.StartNavigation)
        await { vm.homeCardsState.value.vehicleFinder.navigationOffer != null }
        val finder = vm.homeCardsState.value.vehicleFinder
        vm.handleVehicleFinderAction(VehicleFinderAction.OpenExternalNavigation("SYSTEM", finder.navigationOffer!!.id))
        val opened = shadowOf(application).nextStartedActivity
        // The finder's coordinate is converted to WGS84 before comparison, as the values in the
        // launched geo data are compared in that system.
        val car = CoordinateTransforms.convert(finder.coordinate!!, CoordinateSystem.WGS84)
        assertEquals(maps, opened.component)
        // Keeps the text after "q=" up to "(" and splits on the comma: "q=12.5,34.25(Car)" gives
        // 12.5 and 34.25.
        val (latitude, longitude) = Uri.decode(opened.data.toString().substringAfter("q=")).substringBefore('(').split(',').map(String::toDouble)
        assertEquals(car.latitude, latitude, 1e-5)
        assertEquals(car.longitude, longitude, 1e-5)
    }

    @Test
    fun finderFlashWithoutPhoneTrackingRunsOnceAuthorized() {
        backend.markPaid(account.id)
        val flashes = AtomicInteger()
        backend.store.car.listeners += { _, field -> if (field == "FlashLights") flashes.incrementAndGet() }
        val vm = viewModel()
        // The map page is open but does not follow the phone (no phone-tracking owner).
        vm.navigate(AppRoute.VehicleFinder)
        // Flash is issued without SetPhoneTracking, unlike the honk test, so no map page owns
        // phone tracking here.
        vm.handleVehicleFinderAction(VehicleFinderAction.FlashOnMap)
        allowAuthorization(vm)
        // The flash held for authorization runs exactly once after it is granted.
        await { flashes.get() == 1 }
    }
}
