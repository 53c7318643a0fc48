package com.telnovel.tesla.app

import android.content.ContextWrapper
import android.content.Intent
import android.view.View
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
import com.telnovel.tesla.data.NetworkTeslaAccountRepository
import com.telnovel.tesla.model.BuiltInDashboardThemes
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.network.softwareCredential
import com.telnovel.tesla.vehicleble.TestAndroidKeyStore
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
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
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        System.clearProperty("maodou.api.baseUrl")
        backend.close()
    }

    /** The app's graph with its Tesla account and membership repositories signing in software; MainActivity takes it. */
    private fun installGraph() {
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        val graph = MainAppGraph.get(application).copy(
            accountRepository = NetworkTeslaAccountRepository(client, credential.publicIdentity()),
            membershipRepository = NetworkMembershipRepository(client, client, credential.publicIdentity()),
            realtimeClient = client,
        )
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

    /**
     * Compose's UI dispatchers are process-wide and outlive a test; when an earlier test's page left one waiting on a
     * message or frame the looper reset dropped, it never runs again. Each step runs their queued tasks and a frame.
     */
    private fun pumpComposeDispatchers() {
        val type = androidx.compose.ui.platform.AndroidUiDispatcher::class.java
        val callback = type.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        listOf(androidx.compose.ui.platform.AndroidUiDispatcher.Main, androidx.compose.ui.platform.AndroidUiDispatcher.CurrentThread)
            .mapNotNull { it[kotlin.coroutines.ContinuationInterceptor] as? androidx.compose.ui.platform.AndroidUiDispatcher }.distinct()
            .forEach { dispatcher ->
                val pump = callback.get(dispatcher)
                (pump as Runnable).run()
                (pump as android.view.Choreographer.FrameCallback).doFrame(System.nanoTime())
            }
    }

    private fun idle(steps: Int) = repeat(steps) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        pumpComposeDispatchers()
        Thread.sleep(10)
    }

    private fun await(condition: () -> Boolean) {
        repeat(200) { if (condition()) return; idle(1) }
        assertTrue("timed out: ${current?.viewModel?.uiState?.value?.let { it.selectedDestination to it.routeStack }} ${texts()}", condition())
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return listOfNotNull(current?.window?.decorView) + views.filter { view ->
            generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }.any { it === current }
        }
    }

    private fun rootNode(view: View): SemanticsNode? {
        if (view is ViewRootForTest) return view.semanticsOwner.unmergedRootSemanticsNode
        if (view is android.view.ViewGroup) for (index in 0 until view.childCount) rootNode(view.getChildAt(index))?.let { return it }
        return null
    }

    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap(::labels)

    private fun texts(): List<String> = roots().mapNotNull(::rootNode).flatMap(::labels)

    private fun tap() {
        val view = current!!.window.decorView
        val start = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int) = android.view.MotionEvent.obtain(start, android.os.SystemClock.uptimeMillis(), action, view.width / 2f, view.height / 2f, 0)
            .also { view.dispatchTouchEvent(it); it.recycle() }
        touch(android.view.MotionEvent.ACTION_DOWN)
        touch(android.view.MotionEvent.ACTION_UP)
        idle(5)
    }

    private fun click(label: String, settle: Boolean = true) {
        fun press(node: SemanticsNode): Boolean {
            if (node.children.any(::press)) return true
            val action = node.config.getOrNull(SemanticsActions.OnClick)?.action ?: return false
            val own = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            return (label in own || own.isEmpty() && label in labels(node)) && action()
        }
        assertTrue("no control \"$label\" in ${texts()}", roots().reversed().mapNotNull(::rootNode).any(::press))
        if (settle) idle(8)
    }

    /**
     * I1, I2 (one launch: a second MainActivity in the same test class stops redrawing): the dashboard route stays behind
     * membership (the unpaid owner gets the prompt, tapping it opens membership); for a member it runs, and every built-in
     * native theme the app lists draws its own face.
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

        // I10: on the navigation theme a tap shows the controls, whose background button opens the picker; the swatch is kept.
        org.robolectric.Shadows.shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        vm.back()
        idle(3)
        vm.navigate(AppRoute.DashboardRun("navigation-dashboard"))
        await { dashboardShown() && "需要定位权限" !in texts() }
        idle(10)
        tap()
        click("背景颜色")
        await { "青色背景" in texts() }
        click("青色背景")
        assertEquals("asset-05", ThemeBackgroundSelection.read(application, "navigation-dashboard"))
    }
}
