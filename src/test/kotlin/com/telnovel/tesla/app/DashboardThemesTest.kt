/*
 * Exercises the driving-dashboard pieces under Robolectric against a StubBackend that each test
 * instance starts for itself, building only what each test needs rather than launching
 * MainActivity: the theme catalog and synced favourites, the run-phase gate, arrival handling, the
 * kept orientation and screen-info settings, the live feed's navigation, weather and guidance,
 * music artwork, engine sounds and web theme packages. Clients sign with software keys, phoneLogin
 * makes an SMS-code session, liveFeed builds a LiveThemeDataRepository, and show and click drive
 * Compose content through its semantics tree. pointAtStandIn must run before each test so that the
 * base-URL property, the key store and the consent are in place, and stop clears the property and
 * closes the backend afterwards. Coroutine scopes made by a test are cancelled in finally blocks
 * so that no feed keeps running into the next test.
 */
package com.telnovel.tesla.app

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.data.EmptyLiveThemeDataRepository
import com.telnovel.tesla.data.NetworkPhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountContext
import com.telnovel.tesla.data.PhoneAccountSessionStore
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.PhoneAccountSession
import com.telnovel.tesla.network.PhoneAccountSignedClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.network.softwareCredential
import com.telnovel.tesla.data.SharedPreferencesLocalSettingsRepository
import com.telnovel.tesla.model.BuiltInDashboardThemes
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.OrientationPreference
import com.telnovel.tesla.vehicleble.TestAndroidKeyStore
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.StubBackend
import stubs.backend.TeslaAccount
import com.telnovel.tesla.data.AndroidDashboardPhoneBatteryProvider
import com.telnovel.tesla.data.AndroidDashboardStationaryDetector
import com.telnovel.tesla.data.AndroidLocationRepository
import com.telnovel.tesla.data.AndroidSystemMapGeocoder
import com.telnovel.tesla.data.DashboardRoutePlanner
import com.telnovel.tesla.data.LiveThemeDataRepository
import com.telnovel.tesla.data.MusicArtworkRepository
import com.telnovel.tesla.data.NetworkTeslaNavigationRepository
import com.telnovel.tesla.data.OpenMeteoDashboardWeatherProvider
import com.telnovel.tesla.data.musicArtworkRequest
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.network.SignedTeslaApiClient
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.async
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertNull
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Driving dashboards, their store and favourites, and the dashboard settings, against the stand-in backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DashboardThemesTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Started when the instance is built, and JUnit builds one instance per test method, so each
     * test gets a fresh backend with its own port and store; stop() closes it.
     */
    private val backend = StubBackend.start()
    /** The Tesla account's requests, signed in software (the device key's algorithm is hidden). */
    private val carCredential = softwareCredential()
    /**
     * Both ApiEnvironment URLs point at the same backend, with any trailing slash trimmed from its
     * URL; the client signs with carCredential, whose key id is what the navigation test links to
     * an account.
     */
    private val client = backend.url.trimEnd('/').let {
        SignedTeslaApiClient(ApiEnvironment(it, it), AndroidInstallationRequestSigner(carCredential), UrlConnectionHttpTransport(),
            appSigningSecret = TeslaHomeRealtime.APP_SIGNING_SECRET)
    }

    @Before
    fun pointAtStandIn() {
        // Points whatever reads the maodou.api.baseUrl property at this instance's backend; stop()
        // clears it so the next test does not inherit a closed port.
        System.setProperty("maodou.api.baseUrl", backend.url)
        TestAndroidKeyStore.install()
        // Seeds the production device-auth alias with a fresh P-256 key pair, so a lookup of that
        // alias finds a key instead of failing as absent.
        TestAndroidKeyStore.seed("maodou.device-auth.v2.production", KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair())
        // Consent is recorded before every test, because several tests send requests through
        // LegalConsentHttpTransport.
        AndroidLegalConsentStore(application).recordAcceptance()
    }

    @After
    fun stop() {
        // The property is cleared before the backend closes, so nothing started later reads a URL
        // whose server is gone.
        System.clearProperty("maodou.api.baseUrl")
        backend.close()
    }

    /** Signed in by SMS code with a software key: the device key store's algorithm is hidden in this checkout. */
    private fun phoneLogin() = runBlocking {
        // Each login uses its own software key, which is separate from carCredential, so the phone
        // session and the car requests are signed by different identities.
        val credential = softwareCredential()
        // In-memory session storage keyed by context string; writing null keeps the key with a
        // null session, and read then returns null just as it does for an unknown context.
        val sessions = mutableMapOf<String, PhoneAccountSession?>()
        val store = object : PhoneAccountSessionStore {
            override fun read(context: String) = sessions[context]
            override fun write(context: String, session: PhoneAccountSession?) { sessions[context] = session }
        }
        // The repository asks for a signed client per account context; the context lambda supplies
        // the backend URL for both the core and the vehicle base URLs together with this
        // credential's key id.
        val phone = NetworkPhoneAccountRepository({ account ->
            PhoneAccountSignedClient(ApiEnvironment(account.coreBaseUrl, account.teslaBaseUrl), AndroidInstallationRequestSigner(credential),
                LegalConsentHttpTransport(application, UrlConnectionHttpTransport()), credential.publicIdentity(), TeslaHomeRealtime.APP_SIGNING_SECRET)
        }, store, { PhoneAccountContext(backend.url, backend.url, credential.keyId) })
        val challenge = phone.sendCode("13800138000", binding = false)
        // The backend keeps each challenge's code under the challenge id, so the test reads it
        // back instead of receiving an SMS; getValue throws if sendCode stored no challenge.
        phone.verifyCode("13800138000", backend.store.challenges.getValue(challenge.id).getString("code"), challenge.id, false)
        // runBlocking returns this last expression, so the caller gets the repository already
        // holding the verified session.
        phone
    }

    /**
     * setup() takes the activity through create, start and resume, the Compose dispatcher is
     * rearmed before setContent, and idling the main looper lets the first composition run before
     * the decor view is returned for semantics lookups.
     */
    private fun show(content: @Composable () -> Unit): View =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { rearmComposeDispatcher(); it.setContent(content = content); ShadowLooper.idleMainLooper() }
            .window.decorView

    private fun click(view: View, label: String) {
        // Depth-first search of the view tree for the first view that is a ViewRootForTest, which
        // is the Compose host that owns the semantics tree.
        fun owner(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { owner(g.getChildAt(it)) } }
        // Matches the first clickable node in depth-first order whose Text entries equal the label
        // exactly or whose content descriptions contain it; a child is searched only when its
        // parent does not match.
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { n -> n.config.contains(SemanticsActions.OnClick) && (n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) } ?: node.children.firstNotNullOfOrNull(::find)
        val root = owner(view)!!.semanticsOwner.rootSemanticsNode
        // Collects every text in the tree so that a failed lookup reports what the screen did
        // show.
        fun all(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::all)
        (find(root) ?: error(all(root).toString())).config[SemanticsActions.OnClick].action!!()
        // Idles the looper after the click so state writes and recomposition finish before the
        // test asserts.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun catalogListsTheBuiltInThemesFromTheServer() = runBlocking {
        // Uses PhoneAccountRuntime's repository without logging in, so the catalog is read without
        // a phone session; refreshCatalog is awaited before reading catalog.value.
        val store = DashboardStores.get(application, otherBrand = false, PhoneAccountRuntime.current(application).repository)
        store.refreshCatalog()
        val ids = store.catalog.value.entries.map { it.id }
        // Each built-in id must appear in the server's list; extra server entries are allowed.
        assertTrue(BuiltInDashboardThemes.all.all { it.id in ids })
    }

    @Test
    fun favouriteIsAddedToTheSyncedLibraryAndRemoved() = runBlocking {
        val phone = phoneLogin()
        val store = DashboardStores.get(application, otherBrand = false, phone)
        // sessionChanged comes first so the store works under the phone session made by phoneLogin
        // before any favourite is written.
        store.sessionChanged()
        store.setFavorite("simple", true)
        assertEquals(listOf("simple"), store.favorites.value.items.map { it.id })
        // single() also proves that the phone login created exactly one user on the backend, and
        // that the favourite reached that user's server-side library.
        assertEquals(listOf("simple"), backend.store.users.values.single().favorites)
        store.setFavorite("simple", false)
        // refreshFavorites re-reads the list from the server, so the empty result shows the
        // removal was synced and not only dropped locally.
        store.refreshFavorites()
        assertTrue(store.favorites.value.items.isEmpty())
    }

    @Test
    fun dashboardRunStaysBehindMembershipExceptWhereTheCodeBypassesIt() {
        // The live data carries 42 km/h, which counts as usable data; the EMPTY case below clears
        // the speed to null.
        val live = EmptyLiveThemeDataRepository().themeData.value.copy(speedKilometersPerHour = 42.0)
        val theme = BuiltInDashboardThemes.all.first { it.id == "simple" }
        // Only membership, favourite and authorization vary between the cases; the account is
        // always restored and the membership session is never missing.
        fun run(membership: MembershipState, favourite: Boolean = false, authorizationRequired: Boolean = false) =
            resolveDashboardThemeRunState(theme, theme.id, live, membership, accountRestored = true, authorizationRequired = authorizationRequired,
                membershipSessionMissing = false, dashboardIsFavorite = favourite).phase
        assertEquals(DashboardRunPhase.MEMBERSHIP_REQUIRED, run(MembershipState.EXPIRED))
        assertEquals(DashboardRunPhase.READY, run(MembershipState.ACTIVE))
        // A favourite dashboard reaches READY even with an expired membership.
        assertEquals(DashboardRunPhase.READY, run(MembershipState.EXPIRED, favourite = true))
        assertEquals(DashboardRunPhase.AUTHORIZATION_REQUIRED, run(MembershipState.ACTIVE, authorizationRequired = true))
        // Positional arguments here are accountRestored, authorizationRequired and
        // membershipSessionMissing, with the favourite flag left at its default; with an active
        // membership, the null speed alone gives EMPTY.
        assertEquals(DashboardRunPhase.EMPTY, resolveDashboardThemeRunState(theme, theme.id, live.copy(speedKilometersPerHour = null),
            MembershipState.ACTIVE, true, false, false).phase)
        // A run held at the membership prompt does not start the dashboard runtime.
        assertFalse(dashboardRuntimeEnabled(DashboardRunPhase.MEMBERSHIP_REQUIRED))
    }

    @Test
    fun arrivalEndsAPhoneNavigationDashboardOnly() {
        // A MainViewModel over the app's own graph, with no activity, so only its route stack is
        // observed.
        val vm = MainViewModel(application, MainAppGraph.get(application))
        val fallback = AppRoute.DashboardRun("navigation-dashboard", phoneNavigationFallback = true)
        val own = AppRoute.DashboardRun("simple")
        vm.navigate(own)
        // Arrival reported for a plain run leaves the stack at just that run.
        com.telnovel.tesla.OnDashboardNavigationArrivalReference(vm)(own, "广州塔")
        assertEquals(listOf(own), vm.routeStack.value)
        vm.navigate(fallback)
        // The fallback run's face reports the arrival of the phone navigation it shows (an other-brand session's).
        val arrived = vm.uiState.value.let { it.copy(themeData = it.themeData.copy(vehicleBrandName = "比亚迪", vehicleSessionGeneration = "other-vehicle:比亚迪",
            navigationSession = it.themeData.navigationSession.copy(active = true, finalDestinationArrived = true, sessionId = "phone_1"))) }
        // The screen's actions go back to the view model through handleDashboardRunAction, so an
        // arrival the face raises reaches the route stack.
        show { DashboardRunFeatureScreen(fallback.themeId, arrived, "比亚迪", { vm.handleDashboardRunAction(fallback, it) }, phoneNavigationFallback = true) }
        // Idles at most 300 rounds and stops idling once the stack is back to the plain run; the
        // assertion below then fails if that never happened.
        repeat(300) { if (vm.routeStack.value != listOf(own)) idleFrames(1, 20) }
        assertEquals(listOf(own), vm.routeStack.value)
    }

    @Test
    fun orientationChoiceIsKept() {
        val repository = SharedPreferencesLocalSettingsRepository(application)
        // The labels come from the device locale, so the click finds the option in whatever
        // language the test runs in.
        val copy = orientationSelectionCopy(application.resources.configuration.locales[0].toLanguageTag())
        click(show { OrientationSelectionScreen(repository.settings.value, repository::update, {}) }, copy.alwaysLandscape)
        // A fresh repository reads from SharedPreferences, so this proves the choice was persisted
        // and not only held in memory.
        assertEquals(OrientationPreference.LANDSCAPE, SharedPreferencesLocalSettingsRepository(application).settings.value.orientation)
    }

    @Test
    fun screenInfoSwitchAndOrderAreKept() {
        val repository = SharedPreferencesLocalSettingsRepository(application)
        // The click toggles the music card, which the fresh repository then reads back as off.
        click(show { ScreenInfoDisplayScreen(repository.settings.value, repository::update, {}) }, "音乐卡片")
        assertFalse(SharedPreferencesLocalSettingsRepository(application).settings.value.screenInfo.musicCard)
        // The stored order has a duplicate "clock" and an id it does not know; reading it back
        // keeps one "clock", drops "unknown" and lists battery, altitude, gear and
        // range_achievement after it.
        repository.update(repository.settings.value.let { it.copy(screenInfo = it.screenInfo.copy(inlineOrder = listOf("clock", "clock", "unknown"))) })
        assertEquals(listOf("clock", "battery", "altitude", "gear", "range_achievement"),
            SharedPreferencesLocalSettingsRepository(application).settings.value.screenInfo.inlineOrder)
    }

    /** The app's live dashboard feed as MainAppGraph builds it, its Tesla reads signing in software. */
    private fun liveFeed(requirements: Set<ThemeDataRequirement>, scope: CoroutineScope, engine: BaiduDashboardRouteEngine = BaiduDashboardRouteEngine(application) { "" }) = LiveThemeDataRepository(
        locationRepository = AndroidLocationRepository(application, processingAllowed = { true }),
        routePlanner = DashboardRoutePlanner(engine, diagnostics = AndroidNavigationDiagnostics),
        weatherProvider = OpenMeteoDashboardWeatherProvider(),
        localityProvider = AndroidSystemMapGeocoder(application),
        batteryLevelProvider = AndroidDashboardPhoneBatteryProvider(application),
        stationaryDetector = AndroidDashboardStationaryDetector(application),
        activeRequirements = MutableStateFlow(requirements),
        scope = scope,
        dashboardClient = client,
        navigationDiagnostics = AndroidNavigationDiagnostics,
    )

    /** A destination sent to the car comes back as the car's navigation route on the dashboard map. */
    @Test
    fun carNavigationRouteIsMirroredOnTheDashboard() {
        // SupervisorJob keeps one failing child from cancelling the feed's other work;
        // Main.immediate runs that work on the looper Robolectric idles, and finally cancels the
        // scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        try {
            // Only the NAVIGATION requirement is active, so the feed works on navigation data
            // alone.
            val feed = liveFeed(setOf(ThemeDataRequirement.NAVIGATION), scope)
            val destination = MapCoordinate(31.2397, 121.4998, CoordinateSystem.GCJ02)
            // Links an account with the backend's VIN to carCredential's key id, so the client's
            // signed requests are answered for that car.
            TeslaAccount("smu_dash", "subject", "owner@example.com").also {
                it.selectedVin = backend.store.vin
                backend.store.teslaAccounts[it.id] = it
                backend.store.deviceLinks[carCredential.keyId] = it.id
            }
            runBlocking {
                // The destination is sent the way the 发送到车 flow sends it, tagged with its own
                // request id.
                NetworkTeslaNavigationRepository(client).sendDestination(backend.store.vin,
                    AddressPlace(null, "东方明珠", null, destination, null, null), "request-nav-1")
            }
            // Tells the feed which VIN it is connected to; the second argument is null.
            feed.updateBluetoothConnection(backend.store.vin, null)
            awaitValue { feed.themeData.value.navigationMap }
            val map = feed.themeData.value.navigationMap!!
            // The route's session is named after the car, "nav-" followed by the VIN.
            assertEquals("nav-" + backend.store.vin, map.sessionId)
            // The route ends at the sent destination and begins at the car's stored position, both
            // checked to within 1e-9 degrees.
            assertEquals(destination.latitude, map.route.last().latitude, 1e-9)
            assertEquals(backend.store.car.latitude, map.route.first().latitude, 1e-9)
        } finally {
            scope.cancel()
        }
    }

    /**
     * Polls up to 300 times, each round running main-looper tasks due within 10 ms and also
     * sleeping 10 ms of real time so background network threads can finish, which gives roughly
     * three seconds; one last read follows before it fails with "timed out".
     */
    private fun <T> awaitValue(read: () -> T?): T {
        repeat(300) { read()?.let { return it }; ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); Thread.sleep(10) }
        return read() ?: error("timed out")
    }

    /** The music card's artwork is looked up at the stand-in and downloaded; an unknown song is a plain miss. */
    @Test
    fun musicCardArtworkIsResolvedAndDownloaded() = runBlocking {
        // As MainAppGraph builds it: plain requests to the core API (no device signature).
        val resolver = MusicArtworkRepository(ApiServerSelection.coreBaseUrl(application),
            LegalConsentHttpTransport(application, DiagnosticHttpTransport(UrlConnectionHttpTransport())), File(application.cacheDir, "music-artwork"))
        // Both !! expect a hit: musicArtworkRequest must build a request for this title and
        // artist, and the backend must know the song.
        val artwork = resolver.resolve(musicArtworkRequest(MediaSnapshot("晨间通勤", "替身乐队", playing = true))!!)!!
        assertTrue(artwork.url.endsWith("/i.stub01.png"))
        // Bytes 1 to 3 of a PNG file are the ASCII letters "PNG", so this checks that the
        // downloaded file is a PNG and not just that some file exists.
        assertTrue(File(artwork.filePath!!).readBytes().copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
        // The request still builds for an unknown song, and resolve returns null instead of
        // throwing.
        assertNull(resolver.resolve(musicArtworkRequest(MediaSnapshot("无此歌曲", "无名", playing = true))!!))
    }

    /**
     * The engine sound list is fetched with a request signed by the installation key inside EngineSoundAssets;
     * the key's signature algorithm is hidden (AndroidInstallationCredentialStore.kt:74), so the list stops there.
     */
    @Test
    fun engineSoundListStopsAtTheDeviceKeysHiddenAlgorithm() {
        // runCatching captures the exception thrown through runBlocking, and the assertion prints
        // it if its type differs.
        val error = runCatching { runBlocking { EngineSoundAssets(application, "production", "owner").catalog() } }.exceptionOrNull()
        assertTrue(error.toString(), error is java.security.NoSuchAlgorithmException)
    }

    /**
     * A sound card tapped on the selection page becomes the stored selection, and the drive switch then plays it. The list and
     * the banks come from the files the assets keep (their requests stop at the device key's hidden algorithm); the sound
     * stored before has no bank here, so the drive can only play the chosen one.
     */
    @Test
    fun chosenEngineSoundIsStoredAndDriven() {
        // The UI state opens on the engine-sound page, and its account fields decide the storage
        // scope below.
        val state = MainViewModel(application, MainAppGraph.get(application)).uiState.value.copy(routeStack = listOf(AppRoute.EngineSounds))
        // The scope string is the account's issuer, subject and selected VIN joined by "|", and it
        // is also passed to EngineSoundAssets at the end of the test.
        val scope = state.account.run { listOf(teslaIssuer, teslaSubject, selectedVin).joinToString("|") }
        // The files go in a directory named by soundHash of that scope string, which is where the
        // assets for that scope are read.
        val root = File(application.noBackupFilesDir, "engine-sounds/production/${soundHash(scope.toByteArray())}").apply { mkdirs() }
        val deviceKey = ByteArray(32) { 7 }
        val contentKey = ByteArray(32) { 1 }
        TestAndroidKeyStore.seed("acme.engine-sound.production.v1", SecretKeySpec(deviceKey, "AES"))
        // The result is 12 zero bytes standing for the nonce, then the AES-GCM ciphertext with its
        // 128-bit tag, encrypted under a zero nonce with the given text as associated data.
        fun gcm(key: ByteArray, aad: String, data: ByteArray) = ByteArray(12) + Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ByteArray(12))); updateAAD(aad.toByteArray()); doFinal(data)
        }
        // Builds both catalog entries in one pass; the first becomes the stored selection and the
        // second the one the test chooses.
        val (stored, chosen) = listOf("sound-a" to "声浪甲", "sound-b" to "声浪乙").map { (id, name) ->
            val plain = """{"identifier":"$id","version":"v1","testOnly":false,"files":{},"config":{"schemaVersion":1,"source":"synth",
                "audioImplementation":"${EngineSoundBank.Implementation}","synth":{"style":"flatplane"},
                "engine":{"idleRpm":800,"redlineRpm":6000,"limiterRpm":6500,"cylinders":4},"vehicle":{"powerKw":100,"massKg":1500,"topSpeedKmh":200},
                "gearbox":{"ratios":[3],"finalDrive":3,"tireCircumferenceM":2,"downshiftRpm":1500,"upshiftRpm":5000,"launchRpm":1500,"shiftTimeMs":200},
                "mix":{"masterGain":1,"overrunGain":1,"lowpassMinHz":500,"lowpassMaxHz":5000},
                "layers":[{"id":"i","rpm":800,"load":"idle"},{"id":"n","rpm":3000,"load":"on"},{"id":"f","rpm":3000,"load":"off"}]}}""".toByteArray()
            // The config is deflated, then encrypted under the content key; its associated data is
            // seven newline-joined fields that tie the ciphertext to the identifier, version,
            // environment and plain hash.
            val encrypted = gcm(contentKey, listOf("acme-engine-sound", "1", "production", id, "v1", "1", soundHash(plain)).joinToString("\n"),
                ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(plain) } }.toByteArray())
            // Wraps the content key under the device key; its associated data names the file by
            // id, version and ciphertext hash.
            val wrapped = gcm(deviceKey, "$id-v1-${soundHash(encrypted)}", contentKey)
            // Only sound-b gets a bank file: a 4-byte big-endian length, then the wrapped key,
            // then the ciphertext. Only the low length byte is set, which holds because wrapped is
            // 12 + 32 + 16 = 60 bytes.
            if (id == "sound-b") File(root, "$id-v1-${soundHash(encrypted)}.cache").writeBytes(byteArrayOf(0, 0, 0, wrapped.size.toByte()) + wrapped + encrypted)
            // The manifest gives sizes and hashes for both the encrypted and the plain bytes, so a
            // reader can check each stage.
            JSONObject().put("identifier", id).put("version", "v1").put("name", name).put("testOnly", false).put("manifest", JSONObject()
                .put("schemaVersion", 1).put("engineContractVersion", 1).put("environment", "production").put("identifier", id).put("version", "v1")
                .put("encryptedBytes", encrypted.size).put("plainBytes", plain.size).put("ciphertextSHA256", soundHash(encrypted)).put("plainSHA256", soundHash(plain)))
        }
        File(root, "catalog.json").writeText(JSONObject().put("ok", true).put("schemaVersion", 1).put("environment", "production")
            .put("sounds", JSONArray().put(stored).put(chosen)).toString())
        // selected.json starts on sound-a, the entry that has no bank file.
        File(root, "selected.json").writeText(stored.toString())
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        try {
            // Rearmed before setContent, as in show, because the content is set on an activity
            // built here.
            rearmComposeDispatcher()
            controller.get().setContent { EngineSoundSelectionScreen(state, {}) }
            // The drive sound's hidden WebView joins the window once its bank has loaded (it never reports ready here).
            var driven = false
            (controller.get().window.decorView as ViewGroup).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                // Flags only the first time a view tagged "maodou-engine-audio" joins the decor
                // view; later additions cannot reset the flag.
                override fun onChildViewAdded(parent: View, child: View) { driven = driven || child.tag == "maodou-engine-audio" }
                override fun onChildViewRemoved(parent: View, child: View) = Unit
            })
            idleFrames(10)
            // Choose sound-b first, then turn on the drive switch, so the drive uses the new
            // selection.
            clickLabelled(controller.get(), "声浪乙")
            clickLabelled(controller.get(), "驾驶声浪")
            assertTrue(screenTexts(controller.get()).toString(), driven)
            // A fresh EngineSoundAssets for the same scope reads the selection back from disk.
            assertEquals("sound-b", EngineSoundAssets(application, "production", scope).selected()?.id)
        } finally {
            // Tears the activity down and clears the Compose frame request even when an assertion
            // fails.
            controller.pause().stop().destroy()
            clearComposeFrameRequest()
        }
    }

    /** The dashboard's weather comes from the forecast service (the stand-in, by the base URL setting) at the phone's fix. */
    @Test
    fun dashboardWeatherIsFetchedAtThePhonesLocation() {
        org.robolectric.Shadows.shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = org.robolectric.Shadows.shadowOf(application.getSystemService(android.location.LocationManager::class.java))
        locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        try {
            // Only WEATHER is required, so the feed works on weather alone from the location fix.
            val feed = liveFeed(setOf(ThemeDataRequirement.WEATHER), scope)
            // Runs the feed's startup work on the main looper before the fix is delivered.
            ShadowLooper.idleMainLooper()
            locations.simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
                latitude = 31.2304; longitude = 121.4737; accuracy = 5f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
            // Waits until a weather value exists and also has a temperature, since a value without
            // one does not count.
            val weather = awaitValue { feed.themeData.value.weather?.takeIf { it.temperatureCelsius != null } }
            assertTrue(weather.temperatureCelsius!!.isFinite())
        } finally {
            scope.cancel()
        }
    }

    /**
     * A route picked on the phone runs in the dashboard's live feed: the Baidu engine guides it on the navigation
     * stand-in, and the next maneuver and the remaining distance reach the HUD state.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun phoneRouteGuidanceReachesTheNavigationHud() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        try {
            // The engine's key provider returns a fixed non-blank key, unlike liveFeed's default,
            // which returns an empty one.
            val engine = BaiduDashboardRouteEngine(application) { "stand-in-ak" }
            val feed = liveFeed(setOf(ThemeDataRequirement.NAVIGATION), scope, engine)
            val origin = MapCoordinate(31.2304, 121.4737, CoordinateSystem.GCJ02)
            val destination = MapCoordinate(31.2397, 121.4998, CoordinateSystem.GCJ02)
            // Plans on the test's scope and takes the first route returned; awaitValue polls for
            // completion because getCompleted needs the experimental coroutine API opted into
            // above.
            val planned = scope.async { engine.routes(origin, destination, emptyList()).first() }
            val route = awaitValue { planned.takeIf { it.isCompleted }?.getCompleted() }
            // Starts guidance on the planned route for the destination before any location is
            // known.
            feed.beginOtherVehicleNavigation(route, "东方明珠", destination)
            // The phone stands at the route's start (its GPS reads WGS84) and keeps reporting it.
            val start = com.telnovel.tesla.model.CoordinateTransforms.convert(origin, CoordinateSystem.WGS84)
            org.robolectric.Shadows.shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
            val locations = org.robolectric.Shadows.shadowOf(application.getSystemService(android.location.LocationManager::class.java))
            locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
            // Sends a fix on the first poll and every 50th after it (step 0, 50, 100…), so the
            // location keeps arriving while the feed computes guidance.
            var step = 0
            val maneuver = awaitValue {
                if (step++ % 50 == 0) locations.simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
                    latitude = start.latitude; longitude = start.longitude; accuracy = 5f; time = java.time.Instant.now().toEpochMilli()
                    elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
                })
                feed.themeData.value.maneuver
            }
            // The only maneuver on this route is the destination itself, still more than 2000 m
            // away.
            assertEquals("destination", maneuver.type)
            assertTrue(maneuver.remainingMeters > 2000)
            // The feed matched the phone to the same route the engine planned.
            assertEquals(route.id, feed.themeData.value.navigationMap!!.matchedRoute!!.id)
        } finally {
            scope.cancel()
        }
    }

    /** A verified web theme package keeps the WebView its page loads in once the first frame has composed it. */
    @Test
    fun webThemeKeepsItsWebViewAfterComposing() {
        // The package hash is "ab" repeated 32 times, which gives 64 hex characters, the length of
        // a SHA-256 digest.
        val theme = com.telnovel.tesla.model.DashboardTheme("neon-web", "霓虹", com.telnovel.tesla.model.ThemeRenderer.WEB,
            com.telnovel.tesla.model.ThemeAccess.FREE, false, null, true, "https://themes.example/neon-web.zip", packageHash = "ab".repeat(32))
        // Writes an installed package whose .package-version holds the theme's hash, with a
        // minimal page to load.
        File(application.noBackupFilesDir, "dashboard-web-themes/neon-web").apply {
            mkdirs(); File(this, "index.html").writeText("<html><head></head><body></body></html>"); File(this, ".package-version").writeText(theme.packageHash!!)
        }
        // The package repository is process-wide: this test's one reads this test's files.
        WebThemePackageRuntime::class.java.getDeclaredField("repository").apply { isAccessible = true }.set(null, null)
        val root = show {
            WebDashboardTheme(theme, com.telnovel.tesla.data.emptyLiveSnapshot(java.time.Instant.now()), com.telnovel.tesla.model.SpeedUnitPreference.KILOMETERS_PER_HOUR, active = true)
        }
        // Idles more frames after the first composition so any teardown that follows it would
        // already have happened.
        idleFrames(5)
        // Depth-first search for the first WebView under the root.
        fun webView(v: View): android.webkit.WebView? = v as? android.webkit.WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }
        assertFalse(org.robolectric.Shadows.shadowOf(webView(root)!!).wasDestroyCalled())
    }

    /**
     * A web dashboard's page loads the brand logo at the URL its payload gives, from the package's local client. (Bundle
     * files never get this far: webV2SafePath's pattern is hidden and refuses every name.)
     */
    @Test
    fun webV2PayloadImageIsServedToItsPage() {
        val view = android.webkit.WebView(application)
        // Every image resolves to a 2×2 bitmap, so the served bytes come only from this source.
        val resources = WebV2Resources { _, _ -> android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888) }
        val runtime = WebV2Runtime(view, resources, CoroutineScope(Dispatchers.Main), { emptyList() }, WebV2MapMode.LIVE, { _, _ -> }, {}, {})
        // Resets the resources for "session-1", the same session the payload and the byte lookup
        // below use.
        resources.reset("session-1")
        // The payload gives the brand logo its own entry with a URL and an id taken from the
        // snapshot's asset name.
        val logo = resources.payload(com.telnovel.tesla.data.emptyLiveSnapshot(java.time.Instant.now()).copy(vehicleBrandLogoAssetName = "vehicle_brands/VehicleBrandLogo-1.png"),
            "session-1", com.telnovel.tesla.model.SpeedUnitPreference.KILOMETERS_PER_HOUR).getJSONObject("vehicleBrandLogo")
        // A minimal GET request for the logo URL that is not for the main frame.
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(logo.getString("url"))
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val response = WebV2LocalClient(application.cacheDir, resources, runtime).shouldInterceptRequest(view, request)
        // The local client answers the request itself with status 200.
        assertEquals(200, response.statusCode)
        // The body matches the resources' bytes for that session and logo id.
        assertTrue(response.data.readBytes().contentEquals(resources.imageBytes("session-1", logo.getString("id"))))
    }
}
