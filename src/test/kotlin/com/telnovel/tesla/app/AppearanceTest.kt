/*
 * Hosts Compose screens in a bare ComponentActivity under Robolectric: the appearance route screen
 * with a ProductionVehicleRenderer talking to a StubBackend through a signed client, and the page
 * background settings screen backed by shared preferences. Before each test a generated EC key
 * pair is seeded into TestAndroidKeyStore and the base-URL property points the app at the backend.
 * With the choreographer paused, progress comes only from await, which alternates present,
 * reporting texture frames and window visibility, with single idle frames until its condition
 * holds or 300 rounds pass. Teardown releases the renderer, finishes the activity and clears any
 * pending Compose frame request.
 */
package com.telnovel.tesla.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.data.SharedPreferencesLocalSettingsRepository
import com.telnovel.tesla.model.VehicleAppearanceSelection
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.SignedCoreApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.softwareCredential
import com.telnovel.tesla.vehicleble.TestAndroidKeyStore
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend

/** The 3D car's paint applied from the appearance route screen, and a preset home background picked on its page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppearanceTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Started at construction; JUnit creates a new test instance per test, so each test gets its
     * own backend.
     */
    private val backend = StubBackend.start()
    /**
     * A P-256 pair used twice: seeded into the test keystore and wrapped by softwareCredential for
     * the client's signer.
     */
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * Lazy, so the activity is built on first use, after start has configured the environment.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @Before
    fun start() {
        // Paused before anything composes, so frames come only from the explicit idle and present
        // steps.
        ShadowChoreographer.setPaused(true)
        rearmComposeDispatcher()
        System.setProperty("maodou.api.baseUrl", backend.url)
        TestAndroidKeyStore.install()
        // Seeded under this alias so the app's key lookups find the same pair the test client
        // signs with.
        TestAndroidKeyStore.seed("maodou.device-auth.v2.production", keyPair)
    }

    @After
    fun stop() {
        System.clearProperty("maodou.api.baseUrl")
        backend.close()
        // Only the paint test sets the renderer, hence the safe call.
        renderer?.release()
        activity.finish()
        // Leave no frame request behind for the next test's compositions.
        clearComposeFrameRequest()
    }

    @Test
    @Config(shadows = [PresentedTextureView::class])
    fun chosenPaintIsAppliedAndTheHomeCarTakesIt() {
        val vin = backend.store.vin
        // Trims a trailing slash so paths appended to the base are not doubled.
        val url = backend.url.trimEnd('/')
        // The same URL serves as both environment bases, and the signer uses the test key pair.
        val client = SignedCoreApiClient(ApiEnvironment(url, url), AndroidInstallationRequestSigner(softwareCredential(keyPair)), UrlConnectionHttpTransport())
        // Also kept in the field so stop releases it even if an assertion fails midway.
        val renderer = ProductionVehicleRenderer(activity, vin, interactive = true).also { renderer = it }
        // Captured before applying, so the test can assert the store's revision grew.
        val revision = Vehicle3DAppearanceStore.revision.value
        var applied: VehicleAppearanceSelection? = null
        activity.setContent {
            VehicleAppearanceRouteScreen(
                templateId = null,
                hasMembership = false,
                hasAccountAuthorization = true,
                onOpenAuthorization = {},
                repository = remember { NetworkVehicleAppearanceRepository(activity, vin, renderer, client) },
                renderer = renderer,
                onBack = {},
                onOpenMembership = {},
                onApplied = { applied = it },
            )
        }
        // The paint options are clicked only once the renderer reports READY.
        await { renderer.status.availability == VehicleAppearanceRendererAvailability.READY }
        // Selects a paint option by its label.
        click("烈焰红车漆")
        // Waits until the apply control is present and carries no Disabled flag.
        await { enabled("应用") }
        click("应用")
        // onApplied fills applied, ending the wait.
        await { applied != null }
        // The selection carries this ARGB value, and the store saved the same value for the vin.
        assertEquals(0xFFA70000L, applied!!.paintColorArgb)
        assertEquals(0xFFA70000L, Vehicle3DAppearanceStore.savedPaint(application, vin))
        assertTrue(Vehicle3DAppearanceStore.revision.value > revision)
        // A second, non-interactive renderer built fresh on the application context must start
        // with the saved paint.
        val home = ProductionVehicleRenderer(application, vin, interactive = false)
        assertEquals(0xFFA70000L, home.currentPaintColorArgb)
        home.release()
    }

    @Test
    fun presetBackgroundPickedOnThePagerIsSaved() {
        val settings = SharedPreferencesLocalSettingsRepository(application)
        // The screen reads the repository's StateFlow and writes changes back through update.
        activity.setContent { PageBackgroundSettingsScreen(settings.settings.collectAsState().value, settings::update, {}) }
        idle(10)
        // The first node offering ScrollToIndex is taken as the pager and dragged one page left.
        swipeLeft(node { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null })
        // A new repository reads the persisted preferences, so this checks what was saved, not
        // only in-memory state.
        await { SharedPreferencesLocalSettingsRepository(application).settings.value.pageBackground.optionId == "asset-02" }
    }

    private fun idle(steps: Int) = idleFrames(steps)

    /**
     * Set by the paint test so stop can release it.
     */
    private var renderer: ProductionVehicleRenderer? = null

    private fun await(condition: () -> Boolean) {
        // Up to 300 rounds; each calls present before the frame so texture listeners see fresh
        // frames.
        repeat(300) { if (!condition()) { present(); idle(1) } }
        // On timeout the message shows the renderer status and on-screen texts.
        assertTrue("timed out on ${renderer?.status} ${texts()}", condition())
    }

    /** True once the labelled control is drawn enabled. */
    private fun enabled(label: String): Boolean {
        // Depth-first search for the first clickable node whose labels include this one.
        fun find(node: SemanticsNode): SemanticsNode? =
            if (node.config.getOrNull(SemanticsActions.OnClick) != null && label in semanticsLabels(node)) node else node.children.firstNotNullOfOrNull(::find)
        // Enabled means the node exists and has no Disabled property.
        return find(root())?.config?.getOrNull(SemanticsProperties.Disabled) == null && find(root()) != null
    }

    /**
     * Created once and handed to listeners when a TextureView has no surface texture of its own
     * yet.
     */
    private val latched by lazy { SurfaceTexture(false) }

    /** The compositor's part: each step the car's texture reports a new frame, as after Filament draws into it on a device. */
    private fun present() = generateSequence(listOf<View>(activity.window.decorView)) { views ->
        views.flatMap { (it as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) }.orEmpty() }.ifEmpty { null }
    }.flatten().filterIsInstance<TextureView>().forEach {
        // The window manager's part too: the window showing the texture reports itself visible.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnWindowVisibilityChange", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(it.viewTreeObserver, View.VISIBLE)
        // Falls back to the shared latched texture because the listener needs a non-null one.
        it.surfaceTextureListener?.onSurfaceTextureUpdated(it.surfaceTexture ?: latched)
    }

    /**
     * Fails immediately if the decor view holds no semantics root.
     */
    private fun root() = semanticsRoot(activity.window.decorView)!!

    private fun texts() = semanticsLabels(root())

    /**
     * Pre-order search that returns the first match and throws with the on-screen texts when none
     * is found.
     */
    private fun node(match: (SemanticsNode) -> Boolean): SemanticsNode {
        fun find(node: SemanticsNode): SemanticsNode? = if (match(node)) node else node.children.firstNotNullOfOrNull(::find)
        return find(root()) ?: throw AssertionError("no such node in ${texts()}")
    }

    /** A finger dragging the node's content one page to the left. */
    private fun swipeLeft(node: SemanticsNode) {
        // Walks the view tree level by level to find the Compose root view, which receives the
        // touch events.
        val view = generateSequence(listOf<View>(activity.window.decorView)) { views ->
            views.flatMap { (it as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().first { it is ViewRootForTest }
        val bounds = node.boundsInRoot
        // The drag runs horizontally along the node's vertical centre.
        val y = bounds.center.y
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, at: Long) {
            // Every event shares the down time start; only the event time advances.
            view.dispatchTouchEvent(MotionEvent.obtain(start, at, action, x, y, 0))
            // Each event is followed by 16 ms of main-looper time, about one frame.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
        // Starts 20 px inside the node's right edge.
        send(MotionEvent.ACTION_DOWN, bounds.right - 20f, start)
        (1..10).forEach { step -> send(MotionEvent.ACTION_MOVE, bounds.right - 20f - step * bounds.width * 0.07f, start + step * 16L) }
        // Lifts at the 70% offset of the last move, 16 ms later, at 176 ms.
        send(MotionEvent.ACTION_UP, bounds.right - 20f - bounds.width * 0.7f, start + 176L)
    }

    private fun click(label: String) = clickLabelled(activity, label)

}

/**
 * The texture's latched frame. The Filament stand-in draws nothing, so the app's check that a car was presented reads a blank
 * texture; this stands in for the compositor with a car-coloured block on the clear colour.
 */
@Implements(TextureView::class)
class PresentedTextureView : org.robolectric.shadows.ShadowView() {
    /**
     * Replaces the texture read with a synthetic frame of the requested size.
     */
    @Implementation
    fun getBitmap(width: Int, height: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        // The clear colour fills the whole frame first.
        eraseColor(Color.BLACK)
        // The middle half on each axis is white; for a 100 by 100 request that is pixels 25 to 74
        // in both directions.
        for (x in width / 4 until width * 3 / 4) for (y in height / 4 until height * 3 / 4) setPixel(x, y, Color.WHITE)
    }
}
