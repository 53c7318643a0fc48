/*
 * Drives MainActivity under Robolectric against a StubBackend and checks the profile tab's rows
 * and the pages they open: About with its legal documents and logo-tap gestures, the debug page's
 * log export and server switch, the contact page's clipboard copy and photo save, and the share,
 * rate and email intents. The Choreographer stays paused, so compositions only move forward when
 * the test idles frames. profile() builds the activity, passes the gate and selects the profile
 * destination. click() and tap() then find Compose semantics nodes by label or content description
 * and idle, so the route stack and on-screen texts can be asserted. A few tests skip the activity
 * and call a view model, a config repository or one screen directly, while startBackend resets
 * process-wide statics by reflection because each test runs under a new Application.
 */
package com.telnovel.tesla.app

import android.app.Application
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.MainActivity
import com.telnovel.tesla.MaodouApplication
import com.telnovel.tesla.data.NetworkMembershipRepository
import com.telnovel.tesla.data.SharedPreferencesLocalSettingsRepository
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.model.VehicleSettingsSnapshot
import com.telnovel.tesla.model.VehicleSettingsState
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.vehicleble.TestAndroidKeyStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend
import stubs.backend.markPaid

/**
 * Membership on the profile and the profile tab with its settings and support pages (and the account deletion entry): MainActivity
 * behind the gate against the stand-in backend, its routes opened from the profile rows as the user taps them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ProfileSettingsTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backend: StubBackend
    /**
     * Kept so stopBackend can take the activity through pause, stop and destroy; it stays null in
     * tests that never call profile().
     */
    private var controller: ActivityController<MainActivity>? = null
    /**
     * The activity whose windows texts(), roots() and node() search; it is set in profile() before
     * any idling, so lookups made during that first composition already see it.
     */
    private var current: MainActivity? = null

    /**
     * Order matters here: frames are paused and the Compose dispatcher rearmed before anything
     * composes, and the backend and the recorded legal consent exist before any test builds
     * MainActivity.
     */
    @Before
    fun startBackend() {
        // With frames paused, a composition only advances when the test idles frames, which keeps
        // each step's outcome repeatable.
        ShadowChoreographer.setPaused(true)
        rearmComposeDispatcher()
        backend = startStandInWithDeviceKey(application)
        AndroidLegalConsentStore(application).recordAcceptance()
        // The graph and key manager are process-wide: drop any built for an earlier test's application.
        MainAppGraph.releaseVehicleBleManager(MainAppGraph.acquireVehicleBleManager(application))
        // The cached app configs are cleared by reflection, so no config fetched for an earlier
        // test's application carries over.
        @Suppress("UNCHECKED_CAST")
        (MainAppGraph::class.java.getDeclaredField("appConfigs").apply { isAccessible = true }.get(MainAppGraph) as MutableMap<String, *>).clear()
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        // FileProvider keeps the share roots it resolved for an earlier test's application directories.
        @Suppress("UNCHECKED_CAST")
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<String, *>).clear()
    }

    /**
     * The null-aware calls skip teardown when no MainActivity was built, and the activity is taken
     * down before its backend closes.
     */
    @After
    fun stopBackend() {
        controller?.pause()?.stop()?.destroy()
        backend.close()
        // Cleared so a later test does not pick up this test's backend address.
        System.clearProperty("maodou.api.baseUrl")
        // Leave no frame request behind for the next test's compositions.
        clearComposeFrameRequest()
    }

    @Test
    fun profileTabShowsTheOwnerCenterRows() {
        // containsAll only requires the listed labels, so extra rows do not fail the test but any
        // missing one does.
        profile()
        assertTrue(texts().containsAll(listOf("车主中心", "授权管理", "车辆外观", "联系开发者", "分享给朋友", "关于")))
    }

    @Test
    fun aboutOpensItsLegalPagesAndThreeLogoTapsOpenTheDebugPage() {
        val activity = profile()
        // Each legal page is left with navigateBack plus a few idle frames, so About is composed
        // again before the next click looks for its rows.
        click("关于")
        // The top page is always the last entry of the route stack.
        assertEquals(AppRoute.About, activity.viewModel.uiState.value.routeStack.last())
        click("User Agreement")
        assertEquals(AppRoute.WebDocument("User Agreement", "https://legal.example/static/android/terms.html?lang=en"),
            activity.viewModel.uiState.value.routeStack.last())
        activity.viewModel.navigateBack()
        idle(5)
        click("ICP Filing")
        assertEquals("https://beian.miit.gov.cn/", (activity.viewModel.uiState.value.routeStack.last() as AppRoute.WebDocument).url)
        activity.viewModel.navigateBack()
        idle(5)
        // Three quick taps on the logo open Debug; compare the two-tap test below, which uploads
        // the log instead.
        repeat(3) { tap(aboutLogo()) }
        // Polls up to 100 single frames until Debug is on top, and then asserts, so a timeout
        // fails with the actual route in the message.
        repeat(100) { if (activity.viewModel.uiState.value.routeStack.last() != AppRoute.Debug) idle(1) }
        assertEquals(AppRoute.Debug, activity.viewModel.uiState.value.routeStack.last())
    }

    @Test
    fun twoLogoTapsOnAboutUploadTheLogToTheStandIn() {
        // The log store is process-wide: start it over in this test's application, as after the consent screen.
        AndroidAppLogStore::class.java.getDeclaredField("root").apply { isAccessible = true }.set(null, null)
        // Started again on this test's application after the reflection above nulls its root.
        AndroidAppLogStore.initialize(application)
        // Gives the upload at least one recorded line to carry.
        AndroidAppLogStore.record("profile_test", "uploaded")
        profile()
        click("关于")
        repeat(2) { tap(aboutLogo()) }
        // Polls up to 100 frames for the upload notice; the assertion below prints every text if
        // it never shows.
        repeat(100) { if ("日志上传成功" !in texts()) idle(1) }
        assertTrue(texts().toString(), "日志上传成功" in texts())
        // Exactly one upload reaches the backend store for the two taps.
        assertEquals(1, backend.store.uploads.size)
    }

    @Test
    fun debugPageExportsTheLogFileAndStoresTheServerSwitch() {
        val activity = profile()
        // As after the consent screen: the diagnostic log starts once the policy is accepted.
        AndroidAppLogStore.initialize(application)
        AndroidAppLogStore.record("profile_test", "exported")
        // Debug is opened by navigating directly rather than through the logo taps.
        activity.viewModel.navigate(AppRoute.Debug)
        idle(10)
        click("导出日志")
        // peekNextStartedActivity leaves the intent in place for the next line to take, and up to
        // 200 frames are idled while the export is built.
        repeat(200) { if (shadowOf(activity).peekNextStartedActivity() == null) idle(1) }
        val chooser = shadowOf(activity).nextStartedActivity ?: throw AssertionError("no export in ${texts()}")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(application.contentResolver.openInputStream(stream)!!.use { it.readBytes() }.decodeToString().contains("profile_test"))
        // The finally turns the test server off again even when an assertion fails, so later tests
        // do not start on it.
        try {
            // The server switch is taken as the first toggleable node node() finds.
            val switch = node { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            // Calling the OnClick action directly skips touch dispatch.
            switch.config[SemanticsActions.OnClick].action!!()
            idle(15)
            assertTrue(ApiServerSelection.isTestServer(application))
            // Within 15 frames either the restart notice is showing or the activity is already
            // finishing; both count.
            assertTrue("切换完成，App 即将退出，请重新打开" in texts() || activity.isFinishing)
        } finally {
            ApiServerSelection.setTestServer(application, false)
        }
    }

    @Test
    fun contactDeveloperCopiesTheIdAndSavesTheQrCodeToPhotos() {
        // Chinese is set before the activity starts so the contact row opens its QR page, unlike
        // the email intent in shareRateAndEmailRowsHandTheirIntentsToTheSystem.
        val settings = SharedPreferencesLocalSettingsRepository(application)
        settings.update(settings.settings.value.copy(languageTag = "zh-Hans"))
        // PhotoLibrary is registered under the MediaStore authority, so the QR save inserts its
        // row there.
        val photos = PhotoLibrary().also { ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, it) }
        val activity = profile()
        val written = java.io.ByteArrayOutputStream()
        // PhotoLibrary gives its first insert the id 1, so this stream receives whatever the app
        // writes to that first image URI.
        shadowOf(activity.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written)
        click("联系开发者")
        assertEquals(AppRoute.ContactDeveloper, activity.viewModel.uiState.value.routeStack.last())
        click("复制去微信添加")
        val clipboard = application.getSystemService(ClipboardManager::class.java)!!
        assertEquals("ExampleContactId", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The id must also appear in the page's text, after the 微信号 label.
        assertTrue(texts().toString(), "微信号： ExampleContactId" in texts())
        click("保存二维码")
        // Waits up to 100 frames for the image bytes to arrive.
        repeat(100) { if (written.size() == 0) idle(1) }
        // single() also fails unless exactly one row was inserted.
        assertTrue(photos.rows.single().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("maodou-contact-qrcode-"))
        // The first four written bytes must match the start of the PNG signature.
        assertTrue(written.toByteArray().copyOf(4).contentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())))
    }

    @Test
    fun accountRowOfTheGeneralSettingsOpensThePhoneAccountPage() {
        val activity = profile()
        // Goes through the view model action without a tap; any PhoneLogin route on top passes.
        activity.viewModel.handleGeneralSettingsAction(GeneralSettingsFeatureAction.OpenAccount)
        assertTrue(activity.viewModel.uiState.value.routeStack.last() is AppRoute.PhoneLogin)
    }

    @Test
    fun shareRateAndEmailRowsHandTheirIntentsToTheSystem() {
        val activity = profile()
        click("分享给朋友")
        // The share chooser starts right away, so it is read without idling beyond click()'s own 8
        // frames.
        val chooser = shadowOf(activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://share.example"))
        // Back in the foreground the app refreshes its remote config, which names the rate page.
        controller!!.pause().resume()
        // Polls up to 300 frames until the refreshed config has a non-blank rate_url and the 五星好评
        // row is composed, since the click below needs both.
        repeat(300) { if (activity.viewModel.uiState.value.appConfig.string("rate_url").isBlank() || "五星好评" !in texts()) idle(1) }
        click("五星好评")
        // The rate row opens the market details URI built from this app's package name.
        assertEquals("market://details?id=${application.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        // Outside Chinese the contact row writes an email instead of opening the QR page.
        click("联系开发者")
        val mail = shadowOf(activity).nextStartedActivity
        // Comparing action and scheme as one pair shows both values if either is wrong.
        assertEquals(Intent.ACTION_SENDTO to "mailto", mail.action to mail.data!!.scheme)
        assertTrue(mail.dataString!!.startsWith("mailto:developer@mail.example"))
    }

    @Test
    fun shareMembershipPageStaysHiddenWithoutItsRemoteConfiguration() {
        val activity = profile()
        // Opened directly; with no share configuration the page must show its 活动暂未开放 notice.
        activity.viewModel.navigate(AppRoute.ShareMembership)
        idle(10)
        assertTrue(texts().toString(), "活动暂未开放" in texts())
    }

    @Test
    @Config(application = Application::class)
    fun paidMembershipShowsOnTheProfileWithItsExpiry() {
        // Under a plain Application the view model is built by hand from a copy of the graph whose
        // account, membership and realtime parts use SoftwareSignedGraph's client.
        val signed = SoftwareSignedGraph(backend)
        TestAndroidKeyStore.seed("maodou.device-auth.v2.production", signed.keyPair)
        val account = signed.linkAccount("smu_profile")
        // Marking the linked account paid on the backend is what the later membership fetch turns
        // into ACTIVE.
        backend.markPaid(account.id)
        val vm = MainViewModel(application, MainAppGraph.get(application).copy(
            accountRepository = signed.accountRepository(),
            membershipRepository = NetworkMembershipRepository(signed.client, signed.client, signed.credential.publicIdentity()),
            realtimeClient = signed.client,
        ))
        // resumeHomeCards starts the loads, and the wait holds until the membership state is
        // ACTIVE.
        vm.resumeHomeCards()
        awaitLooper { vm.uiState.value.membership.state == MembershipState.ACTIVE }
        val state = vm.uiState.value
        // With null as the second argument, the shown membership must still come out ACTIVE from
        // the live and fetched states.
        val shown = ownerCenterMembership(state.profileMembership.live, null, state.membership)
        assertEquals(MembershipState.ACTIVE, shown.state)
        // With subscribed = true the expiry text is non-null and starts with the 有效期至 prefix and a
        // space.
        assertTrue(membershipExpiryText(shown, subscribed = true)!!.startsWith("有效期至 "))
    }

    @Test
    @Config(application = Application::class)
    fun authorizationTrialIsNotOfferedWhileTheRemoteConfigTurnsItOff() = runBlocking {
        val config = AndroidAppConfigRepository(application)
        config.refreshIfNeeded(true)
        val snapshot = config.config.value
        // The REMOTE source shows the flag below came from the fetched config and not a default.
        assertEquals(AppConfigSource.REMOTE, snapshot.source)
        assertFalse(snapshot.authorizationTrialEnabled())
        // The config's trial flag is the last input; with it off and the other inputs shown, the
        // benefit is not offered.
        assertFalse(shouldPresentNewUserBenefit(NewUserBenefitHostInput(true, true, true, true, false, false, false, snapshot.authorizationTrialEnabled())))
    }

    @Test
    fun vehicleSettingsFailureToastLeavesWhenTheSettingsReloadMeanwhile() {
        // Composes GeneralSettingsFeatureScreen alone in a bare ComponentActivity and drives it
        // through a mutableStateOf, so each assignment to state.value recomposes it.
        val settings = VehicleSettingsSnapshot(hasEtc = false, tripRecordingEnabled = true, tripPlaceNamesEnabled = true, revision = 1)
        val state = mutableStateOf(GeneralSettingsFeatureUiState(vehicleAuthorizationAvailable = true, selectedVin = backend.store.vin,
            vehicleSettings = VehicleSettingsState.Ready(settings, setOf("has_etc"))))
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = screen.get()
        activity.setContent { GeneralSettingsFeatureScreen(state.value, PageBackgroundPreference(), {}) }
        idle(5)
        // Switching to a network-failure Error shows the 设置保存失败 toast within 3 frames.
        state.value = state.value.copy(vehicleSettings = VehicleSettingsState.Error(settings, "vehicle_settings_network_failure", canRetryUpdate = true))
        idle(3)
        assertTrue(screenTexts(activity).toString(), "设置保存失败" in screenTexts(activity))
        // The page reloads its settings (as on resume) before the toast's time is up.
        state.value = state.value.copy(vehicleSettings = VehicleSettingsState.Loading(settings))
        idle(30)
        assertFalse(screenTexts(activity).toString(), "设置保存失败" in screenTexts(activity))
        // Its loading state animates: the composition ends with the activity, so no later test's looper runs its frames.
        screen.pause().stop().destroy()
    }

    /**
     * Builds MainActivity through setup, runs showMainApp as after the gate, and selects PROFILE;
     * it fails if beta access is refused or the 车主中心 row never shows, printing the selected
     * destination and texts.
     */
    private fun profile(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).setClass(application, MainActivity::class.java)
        val built = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controller = built
        current = built.get()
        idle(30)
        val activity = built.get()
        // showMainApp runs in the activity's lifecycle scope, and the 50 frames that follow let it
        // complete before the checks.
        activity.lifecycleScope.launch { activity.showMainApp(skipInitialDeepLink = false, offline = false) }
        idle(50)
        assertTrue(activity.betaAccessAllowed)
        activity.viewModel.selectDestination(AppDestination.PROFILE)
        idle(10)
        assertTrue("${activity.viewModel.uiState.value.selectedDestination} ${texts()}", "车主中心" in texts())
        return activity
    }

    /** MediaStore's image table as a plain provider; the bytes go to the stream registered for the row. */
    private class PhotoLibrary : ContentProvider() {
        /**
         * Each insert's values, in order; the returned row id is the list size after adding, so
         * the first insert gets id 1.
         */
        val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows += ContentValues(values)
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        /**
         * update reports one changed row without storing anything, delete reports none, and query
         * returns no cursor.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 1
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
        override fun getType(uri: Uri) = "image/png"
    }

    private fun idle(steps: Int) = idleFrames(steps)

    private fun roots() = composeRoots(current)

    /**
     * Depth-first search of a view tree for the first view implementing ViewRootForTest; tap()
     * sends its touch events there.
     */
    private fun composeView(view: View): View? {
        if (view is ViewRootForTest) return view
        if (view is android.view.ViewGroup) for (index in 0 until view.childCount) composeView(view.getChildAt(index))?.let { return it }
        return null
    }

    private fun texts() = screenTexts(current)

    private fun node(match: (SemanticsNode) -> Boolean): SemanticsNode {
        // Depth-first search, returning the first node in pre-order that matches.
        fun find(node: SemanticsNode): SemanticsNode? = if (match(node)) node else node.children.firstNotNullOfOrNull(::find)
        // Roots are tried from the last back to the first, and the first one holding a match wins.
        return roots().reversed().mapNotNull(::semanticsRoot).firstNotNullOfOrNull(::find) ?: throw AssertionError("no such node in ${texts()}")
    }

    /**
     * The logo is found by a content description that contains the app's label as loaded from the
     * package manager.
     */
    private fun aboutLogo() = node { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(application.applicationInfo.loadLabel(application.packageManager).toString()) }

    /** A finger tap at the node's centre, for controls that listen to gestures rather than clicks. */
    private fun tap(node: SemanticsNode) {
        // Events go to the first root that hosts Compose, at the centre of the node's
        // boundsInRoot.
        val view = roots().firstNotNullOf(::composeView)
        val centre = node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centre.x, centre.y, 0))
        // The up event comes 20 ms after the down at the same point, and 50 ms of main-looper time
        // then lets the queued work run.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, centre.x, centre.y, 0))
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }

    private fun click(label: String) {
        fun press(node: SemanticsNode): Boolean {
            // Children are tried first, so the deepest matching clickable node is pressed instead
            // of its clickable ancestors.
            if (node.children.any(::press)) return true
            val action = node.config.getOrNull(SemanticsActions.OnClick)?.action ?: return false
            val own = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            // A node matches when a content description contains the label or, if it has none,
            // when one of its semantics labels equals the label exactly; the action's Boolean
            // result decides whether the press counts.
            return (own.any { label in it } || own.isEmpty() && semanticsLabels(node).any { label == it }) && action()
        }
        // any() stops at the first root, taken from the last, where a press succeeded.
        assertTrue("no control \"$label\" in ${texts()}", roots().reversed().mapNotNull(::semanticsRoot).any(::press))
        // Eight frames let the click's navigation compose before the caller asserts.
        idle(8)
    }
}
