package com.telnovel.tesla.app

import android.content.Intent
import android.content.ContextWrapper
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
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
import com.telnovel.tesla.R
import com.telnovel.tesla.vehicleble.TestAndroidKeyStore
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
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
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend

/** The app shell from MaodouApplication and MainActivity against the stand-in backend: consent, beta gate, main app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AppShellTest {
    private val application = ApplicationProvider.getApplicationContext<MaodouApplication>()
    private lateinit var backend: StubBackend
    private var controller: ActivityController<MainActivity>? = null
    private var current: MainActivity? = null

    @Before
    fun startBackend() {
        // Frames come only as the clock advances, so the home screen's continuous vehicle rendering ends each idle step.
        ShadowChoreographer.setPaused(true)
        backend = StubBackend.start(0)
        System.setProperty("maodou.api.baseUrl", backend.url)
        // The device key store holds this installation's signing key, as after an earlier start.
        TestAndroidKeyStore.install()
        KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
            val alias = "maodou.device-auth.v2." + ApiServerSelection.environmentName(application)
            initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).build())
        }.generateKeyPair()
    }

    @After
    fun stopBackend() {
        controller?.pause()?.stop()?.destroy()
        backend.close()
    }

    @Test
    fun acceptedConsentIsRecordedAndAccessStaysBehindTheGate() {
        val activity = launch()
        click("Agree")
        // On a loaded machine the store can take more frames.
        repeat(50) { if (!AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy()) idle(2) }
        assertTrue(AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy())
        assertFalse(activity.betaAccessAllowed)
    }

    @Test
    fun deepLinkWaitsForTheGateThenOpensItsScreen() {
        AndroidLegalConsentStore(application).recordAcceptance()
        val activity = launch(Uri.parse("maodou://address/search?keyword=charger"))
        assertTrue(activity.viewModel.uiState.value.routeStack.isEmpty())
        enterMainApp(activity)
        assertEquals(AppRoute.AddressSearch("charger"), activity.viewModel.uiState.value.routeStack.last())
    }

    @Test
    fun mainAppBehindTheGateReachesEveryTab() {
        AndroidLegalConsentStore(application).recordAcceptance()
        val activity = launch()
        enterMainApp(activity)
        assertEquals(AppDestination.HOME, activity.viewModel.uiState.value.selectedDestination)
        listOf(AppDestination.DATA, AppDestination.DASHBOARD_THEMES, AppDestination.PROFILE, AppDestination.HOME).forEach { destination ->
            activity.viewModel.selectDestination(destination)
            idle(10)
            assertEquals(destination, activity.viewModel.uiState.value.selectedDestination)
        }
    }

    private fun launch(link: Uri? = null): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).setClass(application, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(link)
        val built = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controller = built
        current = built.get()
        idle(30)
        return built.get()
    }

    private fun enterMainApp(activity: MainActivity) {
        activity.lifecycleScope.launch { activity.showMainApp(skipInitialDeepLink = false, offline = false) }
        idle(50)
        assertTrue(activity.betaAccessAllowed)
    }

    private fun idle(steps: Int) = repeat(steps) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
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

    private fun click(label: String) {
        fun press(node: SemanticsNode): Boolean {
            if (node.children.any(::press)) return true
            val action = node.config.getOrNull(SemanticsActions.OnClick)?.action ?: return false
            val own = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            return (label in own || own.isEmpty() && label in labels(node)) && action()
        }
        assertTrue("no control \"$label\" in ${texts()}", roots().reversed().mapNotNull(::rootNode).any(::press))
        idle(8)
    }

}
