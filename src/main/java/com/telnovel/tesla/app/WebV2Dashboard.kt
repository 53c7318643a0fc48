/*
 * Renders a downloaded web dashboard theme inside a WebView, with an optional native map drawn
 * beneath a transparent page. The composable takes the release from an explicit descriptor or from
 * the repository's catalog, and while driving it may keep a release it chose earlier. A launched
 * effect then installs or prepares that release and records any failure. One WebView is built for
 * each combination of release, installation directory and map mode. It is wired to a WebV2Runtime
 * and a WebV2LocalClient and torn down in onRelease. Each composition pushes the latest snapshot
 * and active flag to the runtime, and the lifecycle's resumed state controls both display and
 * failure reporting.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.ThemeAccess
import com.telnovel.tesla.model.ThemeRenderer
import java.net.URI
import org.json.JSONObject
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import java.net.URLConnection
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.max
import kotlin.math.min

/**
 * Draws only the black background until an installation exists and no failure is recorded.
 * Failures go to onFailure at most once per release and direction, and only when not previewing,
 * active and resumed.
 */
@Composable
internal fun WebV2DashboardTheme(
    theme: DashboardTheme,
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    active: Boolean,
    modifier: Modifier = Modifier,
    previewAppearance: Boolean = false,
    onFailure: (String) -> Unit = {},
    identityKey: String = "",
    mapKey: String = "",
    mapSnapshot: ThemeDataSnapshot = snapshot,
    packageDescriptor: WebV2Dashboard? = null,
    selectedForDriving: Boolean = true,
    drivingDirection: DashboardDirection? = null,
    requiresCurrentRelease: Boolean = false,
    onInstalledReleaseMissing: (WebV2Dashboard) -> Boolean = { false },
) {
    val context = LocalContext.current
    // Read on every composition, so switching servers changes the repository key below.
    val coreBaseUrl = ApiServerSelection.coreBaseUrl(context)
    // Keyed on the base URL so a server switch picks the repository cached for that URL instead of
    // reusing the old one.
    val repository = remember(context, coreBaseUrl) { WebV2CatalogRuntime.repository(context) }
    // Keeping the callbacks in updated state lets effects call the newest lambdas without being
    // restarted when the caller passes new ones.
    val currentFailure = rememberUpdatedState(onFailure)
    val currentInstalledReleaseMissing = rememberUpdatedState(onInstalledReleaseMissing)
    val coroutineScope = rememberCoroutineScope()
    val dashboards by repository.dashboards.collectAsState()
    val hasCatalogSnapshot by repository.hasCatalogSnapshot.collectAsState()
    val expectedPackageKey = theme.webV2PackageKey
    val expectedBaseUrl = repository.baseUrl.trimEnd('/')
    // An explicit descriptor is accepted only when it matches the theme's expected package key and
    // this repository's base URL, and a mismatch gives null, which later becomes a failure.
    // Without a descriptor, the catalog is searched by theme id and base URL, and in preview the
    // package key must match as well.
    val liveDashboard =
        if (packageDescriptor == null) {
            dashboards.firstOrNull {
                it.id == theme.id &&
                    it.baseUrl == expectedBaseUrl &&
                    (!previewAppearance || it.packageKey == expectedPackageKey)
            }
        } else if (
            packageDescriptor.packageKey == expectedPackageKey &&
            packageDescriptor.baseUrl == expectedBaseUrl
        ) {
            packageDescriptor
        } else {
            null
        }
    // Holds the release last chosen while driving. It resets to null when the repository, theme
    // id, identity key or driving direction changes, so a retained release never carries across
    // those changes.
    val dashboard =
        remember(repository, theme.id, identityKey, drivingDirection) { mutableStateOf<WebV2Dashboard?>(null) }
    // Preview rendering never retains a release.
    val drivingSelected = !previewAppearance && selectedForDriving
    val retainedDashboard = dashboard.value
    // Keep running the previously selected release while driving if it can stand in for the new one.
    val resolvedDashboard =
        if (
            liveDashboard != null &&
            retainedDashboard != null &&
            drivingSelected &&
            canRunInPlaceOf(retainedDashboard, liveDashboard, drivingDirection)
        ) {
            // For example, if the catalog swaps the theme to a new package while driving and the
            // retained release supports the current direction, the old release keeps running and
            // its WebView is not recreated.
            retainedDashboard
        } else {
            liveDashboard
        }
    // Reset to null whenever the chosen release or any install input changes, so files from a
    // previous release are never shown for a new one.
    val install =
        remember(repository, resolvedDashboard, previewAppearance, drivingDirection, requiresCurrentRelease) {
            mutableStateOf<InstalledWebV2Release?>(null)
        }
    // The failure and its reported flag reset together for each release and direction, which
    // allows exactly one report for each.
    val failure =
        remember(repository, resolvedDashboard, drivingDirection) { mutableStateOf<String?>(null) }
    val reportedFailure =
        remember(repository, resolvedDashboard, drivingDirection) { mutableStateOf(false) }
    // The WebView and runtime belong to one release. onRelease clears them only if they still
    // point at the instance being released.
    val view = remember(repository, resolvedDashboard) { mutableStateOf<WebView?>(null) }
    val activeRuntime = remember(repository, resolvedDashboard) { mutableStateOf<WebV2Runtime?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Non-null only between resume and pause. Each resume stores a fresh object, which also
    // restarts every effect keyed on it.
    val resumeToken =
        remember(lifecycleOwner) { mutableStateOf<Any?>(null) }
    val mapMode = webV2MapMode(previewAppearance, mapKey)
    // Drives the WebView's alpha: the page stays invisible until the runtime reports the document
    // ready.
    val animationReady =
        remember(repository, resolvedDashboard, mapMode) { mutableStateOf(false) }
    // Stores viewports reported in live map mode before the live map is ready, so a folding map
    // can still be placed after display stops. It also resets when the identity key changes.
    val liveViewport =
        remember(repository, resolvedDashboard, mapMode, identityKey) {
            mutableStateOf<WebV2SessionMapViewport?>(null)
        }
    // The page's latest reported map viewport, used while the dashboard is displayable.
    val sessionViewport =
        remember(repository, resolvedDashboard, mapMode) { mutableStateOf<WebV2SessionMapViewport?>(null) }
    // A stored viewport is used only when its identity equals this value, so a viewport recorded
    // for another snapshot identity is ignored.
    val sessionIdentity = webV2SessionIdentity(snapshot, identityKey)
    val mapFold = LocalDashboardMapFold.current
    val screenConfiguration = LocalConfiguration.current
    // When this is null, the diagnostics polling effect below returns at once.
    val diagnostics = dashboardCollectionAcceptance()
    // Display needs the caller's active flag, a current resume token and no recorded failure.
    val canDisplay = active && resumeToken.value != null && failure.value == null
    // Outside preview, a verified installation is required. With requiresCurrentRelease it must
    // also carry the target's exact package key, so a retained installation of a different package
    // is rejected. In preview the package is only prepared. A null result records the failure
    // message, which hides the WebView.
    LaunchedEffect(repository, resolvedDashboard, previewAppearance, drivingDirection, requiresCurrentRelease) {
        val target = resolvedDashboard ?: return@LaunchedEffect
        install.value =
            if (!previewAppearance) {
                repository.verifiedInstallation(target, drivingDirection)?.takeIf { installed ->
                    !requiresCurrentRelease || installed.descriptor.packageKey == target.packageKey
                }
            } else {
                repository.prepare(target)?.let { InstalledWebV2Release(target, it) }
            }
        if (install.value == null) {
            failure.value = "Web 主题包不可用"
        }
    }
    // With no release resolved, this counts as a failure only once the catalog has a snapshot, a
    // descriptor was given, or the theme has no expected package key. Before the first catalog
    // snapshot it keeps waiting.
    LaunchedEffect(resolvedDashboard, hasCatalogSnapshot, packageDescriptor, expectedPackageKey) {
        if (resolvedDashboard == null && (hasCatalogSnapshot || packageDescriptor != null || expectedPackageKey == null)) {
            failure.value = "Web 主题包不可用"
        }
    }
    // Restarts on every resume, so a failure recorded while paused or inactive is reported once
    // the dashboard is resumed and active again.
    LaunchedEffect(failure.value, active, resumeToken.value) {
        val message = failure.value ?: return@LaunchedEffect
        if (
            !previewAppearance &&
            active &&
            lifecycleOwner.lifecycle.currentState == Lifecycle.State.RESUMED &&
            !reportedFailure.value
        ) {
            reportedFailure.value = true
            // When an explicit descriptor resolved but produced no installation,
            // onInstalledReleaseMissing may take over, and returning true stops onFailure from
            // being called. In every other case the message goes to onFailure.
            if (
                packageDescriptor == null ||
                resolvedDashboard == null ||
                install.value != null ||
                !currentInstalledReleaseMissing.value(resolvedDashboard)
            ) {
                currentFailure.value(message)
            }
        }
    }
    val currentRuntime = activeRuntime.value
    // Restarts when the runtime changes, so a newly created WebView gets a fresh resume token and
    // a pause clears it.
    LifecycleResumeEffect(currentRuntime, lifecycleOwner) {
        resumeToken.value = Any()
        onPauseOrDispose { resumeToken.value = null }
    }
    // Runs after every successful composition. It records the driving release for retention and
    // pushes the current data to the runtime. The runtime counts as active only while display is
    // allowed and the lifecycle is resumed at that moment. The map is kept while it is folding.
    SideEffect {
        dashboard.value = if (drivingSelected) resolvedDashboard else null
        currentRuntime?.update(
            snapshot = snapshot,
            speedUnit = speedUnit,
            identityKey = identityKey,
            active =
                canDisplay &&
                    lifecycleOwner.lifecycle.currentState == Lifecycle.State.RESUMED,
            retainMapForFold = mapFold == DashboardMapFold.FOLDING,
        )
    }
    // Diagnostics polling. Every 500 ms while displayable, it reads the page's viewport sizes and
    // data snapshot and passes them to the collector together with the installed package hash. The
    // loop stops when the runtime tag is cleared or the renderer is no longer available.
    LaunchedEffect(view.value, diagnostics, canDisplay) {
        val acceptance = diagnostics ?: return@LaunchedEffect
        val web = view.value ?: return@LaunchedEffect
        if (!canDisplay) return@LaunchedEffect
        while (isActive) {
            val runtime = web.tag as? WebV2Runtime
            if (runtime == null || !runtime.rendererAvailable) break
            web.evaluateJavascript(
                "JSON.stringify({inner:[innerWidth,innerHeight],root:[document.documentElement.clientWidth,document.documentElement.clientHeight],state:window.SpeedMeterData?.getSnapshot?.()??null})",
            ) { value ->
                if (view.value === web) {
                    acceptance.onWebRuntime(
                        theme.id,
                        install.value?.descriptor?.sha256.orEmpty(),
                        value,
                    )
                }
            }
            delay(500)
        }
    }
    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .clipToBounds()
                .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        val installation = install.value
        if (installation == null || failure.value != null) return@BoxWithConstraints
        // The configuration's screen size in dp is the design size the page is laid out at.
        val configuredWidth = screenConfiguration.screenWidthDp.toFloat()
        val configuredHeight = screenConfiguration.screenHeightDp.toFloat()
        val placedWidth: Float
        val placedHeight: Float
        // Match the screen dimensions to the orientation of the available space.
        if ((maxWidth > maxHeight) != (configuredWidth > configuredHeight)) {
            // For example, an 800×1280 configuration placed in a wider-than-tall box becomes
            // 1280×800.
            placedWidth = configuredHeight
            placedHeight = configuredWidth
        } else {
            placedWidth = configuredWidth
            placedHeight = configuredHeight
        }
        // In preview the full-screen layout is scaled down to fit the box, so a 1280×800 design in
        // a 640×400 box gives 0.5. The max(…, 1f) and the lower clamp keep both divisions away
        // from zero.
        val normalizationScale =
            if (previewAppearance) {
                val widthScale = maxWidth.value / max(placedWidth, 1f)
                val heightScale = maxHeight.value / max(placedHeight, 1f)
                min(widthScale, heightScale)
                    .coerceAtLeast(0.001f)
            } else {
                1f
            }
        // Layout size before scaling: 640 dp divided by 0.5 is 1280 dp, so the page lays out at
        // screen size and the graphics layer shrinks it back to the box.
        val dashboardWidth = maxWidth / normalizationScale
        val dashboardHeight = maxHeight / normalizationScale
        // While displayable, the page's current viewport is used. Otherwise a folding live map
        // keeps the viewport stored before it was ready, and in any other case no map is drawn.
        val mapViewport =
            when {
                canDisplay -> sessionViewport.value
                mapMode == WebV2MapMode.LIVE && mapFold == DashboardMapFold.FOLDING -> liveViewport.value
                else -> null
            }?.takeIf { it.identity == sessionIdentity }?.viewport
        mapViewport?.let { scaledViewport ->
            val x = maxWidth * scaledViewport.x
            val y = maxHeight * scaledViewport.y
            val width = maxWidth * scaledViewport.width
            val height = maxHeight * scaledViewport.height
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .absoluteOffset(x, y)
                        .requiredSize(width, height)
                        .clip(RoundedCornerShape(minOf(width, height) * scaledViewport.cornerRadius)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Preview map mode shows a recording preview that plays only for demo data; every
                // other mode draws the map snapshot with the live canvas.
                if (mapMode == WebV2MapMode.PREVIEW) {
                    NavigationMapRecordingPreview(
                        playbackActive = mapSnapshot.presentationSource == PresentationSource.DEMO,
                    )
                } else {
                    DashboardMapCanvas(
                        mapSnapshot,
                        mapKey,
                        active = canDisplay,
                        speedUnit = speedUnit,
                    )
                }
            }
        }
        // A new WebView is created whenever the release, its files or the map mode change.
        key(repository, resolvedDashboard, installation.directory, mapMode) {
            // The factory runs once per key, so settings and wiring below are applied only to a
            // newly created WebView.
            AndroidView(
                factory = {
                    WebView(it).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // Transparent when the map mode supports a map, so the native map drawn
                        // beneath shows through the page.
                        setBackgroundColor(
                            if (mapMode.supported) android.graphics.Color.TRANSPARENT else android.graphics.Color.BLACK,
                        )
                        // The dashboard is display-only, with no scrolling, clicks, long presses
                        // or focus.
                        isVerticalScrollBarEnabled = false
                        isHorizontalScrollBarEnabled = false
                        isLongClickable = false
                        isClickable = false
                        isFocusable = false
                        overScrollMode = View.OVER_SCROLL_NEVER
                        // JavaScript runs the bundle, while file and content access, databases,
                        // DOM storage, caching, popups and mixed content are off. Text zoom and
                        // zoom are fixed so page scale follows the viewport alone.
                        settings.javaScriptEnabled = true
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        settings.textZoom = 100
                        settings.setSupportZoom(false)
                        settings.javaScriptCanOpenWindowsAutomatically = false
                        settings.setSupportMultipleWindows(false)
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.databaseEnabled = false
                        settings.domStorageEnabled = false
                        settings.cacheMode = WebSettings.LOAD_NO_CACHE
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        settings.mediaPlaybackRequiresUserGesture = true
                        settings.safeBrowsingEnabled = true
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                        val resources = WebV2Resources(it.applicationContext)
                        // The runtime reads repository state lazily and reports viewport,
                        // readiness and failure back into this composable's state. A failure set
                        // here removes the WebView on the next composition.
                        val runtime =
                            WebV2Runtime(
                                webView = this,
                                resources = resources,
                                scope = coroutineScope,
                                dashboards = { repository.state.value },
                                mapMode = mapMode,
                                onMapViewport = { viewport, readyForLiveViewport ->
                                    sessionViewport.value = viewport
                                    if (
                                        mapMode == WebV2MapMode.LIVE &&
                                        !readyForLiveViewport
                                    ) {
                                        // In live mode, viewports reported before the live map is
                                        // ready are also kept for the folding case.
                                        liveViewport.value = viewport
                                    }
                                },
                                onDocumentReady = { animationReady.value = it },
                                onFailure = { failure.value = it },
                            )
                        // Each layout pass forwards the new pixel width, height and display
                        // density to the runtime.
                        addOnLayoutChangeListener { candidate, left, top, right, bottom, _, _, _, _ ->
                            runtime.resize(right - left, bottom - top, candidate.resources.displayMetrics.density)
                        }
                        // The tag lets the polling effect and onRelease find the runtime from the
                        // view alone.
                        tag = runtime
                        activeRuntime.value = runtime
                        // Serves only this installation's directory and routes page events to the
                        // runtime.
                        webViewClient =
                            WebV2LocalClient(
                                directory = installation.directory,

                                resources = resources,
                                runtime = runtime,
                            )
                        // A WebView created while not displayable starts paused.
                        if (!canDisplay) {
                            onPause()
                        }
                        // The fixed main document URL, which the client serves from index.html in
                        // the installation.
                        loadUrl("https://maodou-dashboard.local/bundle/index.html")
                        // Publishing the view starts the polling effect when diagnostics are on.
                        view.value = this
                    }
                },
                modifier =
                    Modifier
                        .requiredSize(dashboardWidth, dashboardHeight)
                        .graphicsLayer {
                            // Scales back to the available box; alpha stays 0 until the document
                            // reports ready.
                            scaleX = normalizationScale
                            scaleY = normalizationScale
                            alpha = if (animationReady.value) 1f else 0f
                        },
                onRelease = { webView ->
                    val runtime = webView.tag as? WebV2Runtime
                    runtime?.dispose()
                    if (runtime?.rendererAvailable != false) {
                        // Calls that need a live renderer are skipped once it is gone, while
                        // destroy is still attempted with its exceptions ignored. The view and
                        // runtime references are cleared only when they still name this instance,
                        // so a newer WebView is left alone.
                        webView.stopLoading()
                        webView.webViewClient = WebViewClient()
                        webView.removeAllViews()
                    }
                    webView.tag = null
                    runCatching { webView.destroy() }
                    if (view.value === webView) view.value = null
                    if (activeRuntime.value === runtime) activeRuntime.value = null
                },
            )
        }
        DashboardNativeThemeSurface {}
    }
}

// A retained release keeps running for the same theme while it still supports the driving direction.
private fun canRunInPlaceOf(retained: WebV2Dashboard, live: WebV2Dashboard, direction: DashboardDirection?): Boolean =
    retained.id == live.id && (direction == null || retained.supports(direction))
