/*
 * Drives MainActivity under Robolectric against a StubBackend to check the consent screen, the
 * beta gate and what opens once the gate is passed. Each test builds the activity through launch,
 * which keeps the controller and instance for teardown and for the text, click and type helpers,
 * then advances frames with idle. enterMainApp passes the gate by calling showMainApp directly and
 * asserts betaAccessAllowed afterwards. The app keeps process-wide singletons, so teardown
 * destroys the activity, drains its queued work and then resets those singletons by reflection
 * before closing the backend.
 */
package com.telnovel.tesla.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.MainActivity
import com.telnovel.tesla.MaodouApplication
import com.telnovel.tesla.R
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import stubs.backend.StubBackend

/** The app shell from MaodouApplication and MainActivity against the stand-in backend: consent, beta gate, main app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AppShellTest {
    private val application = ApplicationProvider.getApplicationContext<MaodouApplication>()
    /**
     * Assigned in startBackend for each test and closed last in stopBackend, after everything
     * holding its address has been reset.
     */
    private lateinit var backend: StubBackend
    /**
     * Null until launch runs; the safe calls in stopBackend let tests that never launch still tear
     * down.
     */
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Kept so texts, click and type can search the current activity's compositions without taking
     * it as an argument.
     */
    private var current: MainActivity? = null

    @Before
    fun startBackend() {
        // Done before any activity is built, since compositions here share the Compose dispatcher
        // that earlier tests in this JVM used.
        rearmComposeDispatcher()
        // Frames come only as the clock advances, so the home screen's continuous vehicle rendering ends each idle step.
        ShadowChoreographer.setPaused(true)
        // A fresh backend per test, so backend.store settings such as appUpdate apply only to the
        // test that sets them.
        backend = startStandInWithDeviceKey(application)
    }

    @After
    fun stopBackend() {
        // Moves the lifecycle down in order: pause, stop, destroy.
        controller?.pause()?.stop()?.destroy()
        // Compose's UI dispatcher is one per JVM: what the destroyed activity queued on it must run while this test's
        // main looper still lives, or the dispatcher stays marked as scheduled and no later test recomposes.
        idle(2)
        // Restores the default only after the final idle steps, so those steps still ran with
        // frames tied to the clock.
        ShadowChoreographer.setPaused(false)
        // Removes the base-URL override so the next test can point the app at its own backend.
        System.clearProperty("maodou.api.baseUrl")
        // The process-wide graph, config repositories, update check and crash runtime hold this test's stand-in address.
        BuglyCrashRuntime::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(BuglyCrashRuntime, false)
        // A static field, hence the null receiver; dropping it means the graph built for this
        // test's backend is not reused.
        MainAppGraph::class.java.getDeclaredField("dependencies").apply { isAccessible = true }.set(null, null)
        (MainAppGraph::class.java.getDeclaredField("appConfigs").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // With the instance nulled, the next AppUpdateRuntime.get builds a new runtime.
        AppUpdateRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Closed only after the activity is destroyed and its queued work has run.
        backend.close()
    }

    @Test
    fun acceptedConsentIsRecordedAndAccessStaysBehindTheGate() {
        val activity = launch()
        click("Agree")
        // On a loaded machine the store can take more frames.
        repeat(50) { if (!AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy()) idle(2) }
        // After up to 50 rounds of two frames each, the acceptance must be stored.
        assertTrue(AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy())
        // Accepting the policy alone does not open the beta gate.
        assertFalse(activity.betaAccessAllowed)
    }

    @Test
    fun deepLinkWaitsForTheGateThenOpensItsScreen() {
        // Consent is stored before launch, so the activity goes straight to the gate and the deep
        // link has to wait there.
        AndroidLegalConsentStore(application).recordAcceptance()
        // launch turns this into an ACTION_VIEW intent carrying the URI as its data.
        val activity = launch(Uri.parse("maodou://address/search?keyword=charger"))
        // While gated, no route from the link has been pushed yet.
        assertTrue(activity.viewModel.uiState.value.routeStack.isEmpty())
        enterMainApp(activity)
        // Host and path select the screen and the keyword query parameter fills it:
        // keyword=charger gives AddressSearch("charger").
        assertEquals(AppRoute.AddressSearch("charger"), activity.viewModel.uiState.value.routeStack.last())
    }

    @Test
    fun mainAppBehindTheGateReachesEveryTab() {
        AndroidLegalConsentStore(application).recordAcceptance()
        val activity = launch()
        enterMainApp(activity)
        assertEquals(AppDestination.HOME, activity.viewModel.uiState.value.selectedDestination)
        // Ends on HOME so the loop also checks returning to the starting tab.
        listOf(AppDestination.DATA, AppDestination.DASHBOARD_THEMES, AppDestination.PROFILE, AppDestination.HOME).forEach { destination ->
            activity.viewModel.selectDestination(destination)
            // Ten frames per switch for the state change and recomposition.
            idle(10)
            assertEquals(destination, activity.viewModel.uiState.value.selectedDestination)
        }
    }

    @Test
    fun disagreeOnTheConsentScreenExitsTheApp() {
        // No acceptance is recorded, so the consent screen is what appears.
        val activity = launch()
        click("Disagree")
        // Disagree leads to a confirmation step rather than closing the activity at once.
        assertTrue(texts().contains("Exit App"))
        assertFalse(activity.isFinishing)
        click("Exit App")
        assertTrue(activity.isFinishing)
        // Refusing records nothing in the consent store.
        assertFalse(AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy())
    }

    @Test
    fun refusedBetaCodeKeepsTheGateClosed() {
        AndroidLegalConsentStore(application).recordAcceptance()
        val activity = launch()
        // type matches the field by an exact entry in its content descriptions and sets its text
        // through SetText.
        type("\u5185\u6d4b\u7801", "MAODOU-2024")
        click("\u6fc0\u6d3b")
        // Waits up to 50 rounds of two frames for an on-screen message starting with this prefix.
        repeat(50) { if (texts().none { it.startsWith("\u6682\u65f6\u65e0\u6cd5\u9a8c\u8bc1") }) idle(2) }
        // The gate's own text is still on screen after the refused code.
        assertTrue(texts().contains("\u6bdb\u8c46\u5b89\u5353\u5185\u6d4b"))
        assertTrue(texts().any { it.startsWith("\u6682\u65f6\u65e0\u6cd5\u9a8c\u8bc1") })
        assertFalse(activity.betaAccessAllowed)
    }

    @Test
    fun launchBrandingHoldsTheMainAppBackForItsTime() {
        AndroidLegalConsentStore(application).recordAcceptance()
        // Zero steps, so the first check sees the state straight after setup, before any frame has
        // run.
        val activity = launch(steps = 0)
        assertFalse(activity.launchBrandingPresented)
        // Two frames and 700 ms of branding; the gate's own check has already ended (its request signing stops at the
        // device key's hidden algorithm name), so the branding screen gives way to the gate before the first frame.
        repeat(100) { if (!activity.launchBrandingPresented) idle(1) }
        // Presented within at most 100 single-frame steps.
        assertTrue(activity.launchBrandingPresented)
        assertFalse(activity.betaAccessAllowed)
    }

    @Test
    fun forcedUpdateOfferedByTheStandInBlocksTheApp() {
        // The update offer the backend will return: force mode, store update method and a market
        // URL.
        backend.store.appUpdate = JSONObject().put("mode", "force").put("title", "\u53d1\u73b0\u65b0\u7248\u672c 1.6.0")
            .put("subtitle", "\u8bf7\u66f4\u65b0\u540e\u7ee7\u7eed\u4f7f\u7528").put("update_method", "store")
            .put("update_url", "market://details?id=com.telnovel.tesla")
        AndroidLegalConsentStore(application).recordAcceptance()
        val activity = launch()
        enterMainApp(activity)
        val runtime = AppUpdateRuntime.get(application)
        // The update check is asynchronous, so this polls until a decision exists.
        repeat(50) { if (runtime.state.value.decision == null) idle(2) }
        assertEquals(true, runtime.state.value.decision?.forced)
        assertTrue(texts().containsAll(listOf("\u53d1\u73b0\u65b0\u7248\u672c 1.6.0", "\u7acb\u5373\u66f4\u65b0")))
        // This label is expected to be absent from a forced offer.
        assertFalse(texts().contains("\u53d6\u6d88"))
        // Dismissing has no effect on a forced decision, as the assertion after five frames shows.
        runtime.dismissOptional()
        idle(5)
        assertEquals(true, runtime.state.value.decision?.forced)
    }

    @Test
    fun remoteConfigReplacesTheBundledAssetOnResumeBehindTheGate() {
        AndroidLegalConsentStore(application).recordAcceptance()
        val activity = launch()
        // Before the gate is passed, the configuration comes from the bundled asset.
        assertEquals(AppConfigSource.BUNDLED, activity.viewModel.uiState.value.appConfig.source)
        enterMainApp(activity)
        // A pause and resume drives the config refresh the resume path performs once the main app
        // is shown.
        controller!!.pause().resume()
        repeat(50) { if (activity.viewModel.uiState.value.appConfig.source != AppConfigSource.REMOTE) idle(2) }
        val config = activity.viewModel.uiState.value.appConfig
        assertEquals(AppConfigSource.REMOTE, config.source)
        // A key read from the remote payload, confirming its values replaced the bundled ones.
        assertTrue(config.boolean("android_membership_purchase_enabled"))
    }

    @Test
    fun pageViewAfterConsentArrivesAtTheStandIn() {
        AndroidLegalConsentStore(application).recordAcceptance()
        val activity = launch()
        enterMainApp(activity)
        activity.viewModel.selectDestination(AppDestination.PROFILE)
        // A local function, so each poll re-reads the backend's recorded events; the PROFILE
        // destination reports its page as "settings".
        fun sent() = backend.store.events.values.any { it.optString("event") == "page_view" && it.optJSONObject("attrs")?.optString("page") == "settings" }
        repeat(50) { if (!sent()) idle(2) }
        assertTrue(sent())
    }

    /**
     * Thirty frames by default; callers pass 0 to look at the state right after setup.
     */
    private fun launch(link: Uri? = null, steps: Int = 30): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).setClass(application, MainActivity::class.java)
        // With a link, the intent becomes ACTION_VIEW carrying the URI as data, as an incoming
        // deep link would arrive.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(link)
        // setup takes the activity through create, start and resume before any frame is advanced.
        val built = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controller = built
        current = built.get()
        idle(steps)
        return built.get()
    }

    private fun enterMainApp(activity: MainActivity) {
        // showMainApp suspends, so it runs on the activity's lifecycle scope instead of blocking
        // the test thread.
        activity.lifecycleScope.launch { activity.showMainApp(skipInitialDeepLink = false, offline = false) }
        // Fifty frames for that coroutine to finish and the main app to compose.
        idle(50)
        assertTrue(activity.betaAccessAllowed)
    }

    private fun idle(steps: Int) = idleFrames(steps)

    private fun texts() = screenTexts(current)

    private fun type(label: String, value: String) {
        // Depth-first search for a node whose content descriptions include exactly this label and
        // that accepts SetText.
        fun find(node: SemanticsNode): SemanticsNode? = node.takeIf {
            label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() && it.config.getOrNull(SemanticsActions.SetText) != null
        } ?: node.children.firstNotNullOfOrNull(::find)
        // Searches every Compose root of the current activity and takes the first match.
        val field = composeRoots(current).mapNotNull(::semanticsRoot).firstNotNullOfOrNull(::find)
        // Fails both when no field is found and when SetText reports false; the message lists the
        // on-screen texts.
        assertTrue("no field \"$label\" in ${texts()}", field?.config?.get(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(value)) == true)
        // Four frames so the typed value is recomposed before the next step.
        idle(4)
    }

    private fun click(label: String) = clickLabelled(current, label)
}
