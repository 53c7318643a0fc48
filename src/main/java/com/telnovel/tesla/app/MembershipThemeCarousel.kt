/*
 * Builds a looping, slowly auto-scrolling pager of theme preview cards for the membership section.
 * The carousel loads the theme catalog and the package statuses from the repository, then starts
 * the pager in the middle of a huge page range, so that page modulo theme count picks each card.
 * One effect can jump to a target theme during an acceptance run. The other effect drives a
 * frame-by-frame marquee scroll that yields to user drags. Each page turns its package status into
 * a ThemePackageState and hands it, with the shared speed snapshot, to ThemePreviewArtwork, which
 * draws the name, the speed and a status line.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeRenderer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

/**
 * Keeps the order that iosOrderedThemeCatalog returns and drops every theme whose id
 * isNativeRuntimeSupported rejects.
 */
internal fun membershipPreviewThemes(configuredThemes: List<DashboardTheme>): List<DashboardTheme> =
    iosOrderedThemeCatalog(configuredThemes)
        .filter { theme -> DashboardThemeSelection.isNativeRuntimeSupported(theme.id) }

/**
 * Live-dashboard preview carousel of the membership themes. The pager loops over
 * the themes and slowly auto-scrolls while the section is active.
 */
@Composable
internal fun MembershipThemeCarousel(
    configuredThemes: List<DashboardTheme>,
    active: Boolean,
    speedUnit: SpeedUnitPreference,
) {
    val context = LocalContext.current
    val acceptance = dashboardCollectionAcceptance()
    val coreBaseUrl = ApiServerSelection.coreBaseUrl(context)
    // The repository is remembered per context and base URL, so switching the API server yields a
    // fresh lookup.
    val repository = remember(context, coreBaseUrl) { WebV2CatalogRuntime.repository(context) }
    // Collecting the statuses as state makes any package status change recompose the pages that
    // read them.
    val packageStates by repository.statuses.collectAsState()
    // Web-rendered themes stay in the list whatever their native support; every other theme needs
    // native runtime support.
    val themes = rememberWebV2Catalog(configuredThemes).filter { theme ->
        theme.renderer == ThemeRenderer.WEB ||
            DashboardThemeSelection.isNativeRuntimeSupported(theme.id)
    }
    // Rounds the midpoint down to a multiple of the theme count so the first page shows theme 0.
    // For example, with 5 themes, 1073741823 / 5 * 5 = 1073741820, which is 0 mod 5. Because the
    // remember has no key, this runs only once.
    val startPage = remember { Int.MAX_VALUE / 2 / themes.size * themes.size }
    // A page count of Int.MAX_VALUE gives a practically endless loop in both directions from
    // startPage.
    val pagerState = rememberPagerState(initialPage = startPage, pageCount = { Int.MAX_VALUE })
    // Reruns when the list or the target changes. It jumps without animation to the target's page
    // in the same block as startPage.
    LaunchedEffect(themes, acceptance?.targetThemeId) {
        val targetThemeId = acceptance?.targetThemeId ?: return@LaunchedEffect
        val targetIndex = themes.indexOfFirst { it.id == targetThemeId }
        if (targetIndex < 0) return@LaunchedEffect
        val pageBase = Int.MAX_VALUE / 2 / themes.size * themes.size
        pagerState.scrollToPage(pageBase + targetIndex)
    }
    // Auto-scroll only while the lifecycle owner is resumed.
    val activeLifecycleOwner = LocalLifecycleOwner.current
    val resumedLifecycle by activeLifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val resumed = resumedLifecycle.isAtLeast(Lifecycle.State.RESUMED)
    val dragged by pagerState.interactionSource.collectIsDraggedAsState()
    // The long-running marquee effect reads this updated value instead of restarting on every drag
    // change.
    val latestDragged by rememberUpdatedState(dragged)
    // True while the marquee itself drives the pager, so its own scroll does not
    // count as user interaction.
    var marqueeScrolling by remember { mutableStateOf(false) }
    // The marquee's own scroll also sets isScrollInProgress, so marqueeScrolling exempts it. This
    // value only gates card animation.
    val shouldScroll = active &&
        resumed &&
        !dragged &&
        (!pagerState.isScrollInProgress || marqueeScrolling)
    // An acceptance run treats animators as enabled even when the system has turned animations
    // off.
    val animatorsEnabled = acceptance != null || ValueAnimator.areAnimatorsEnabled()
    // 60 dp per second, converted to pixels for the current density.
    val scrollPixelsPerSecond = with(LocalDensity.current) { 60.dp.toPx() }

    // Marquee auto-scroll; disabled during a collection acceptance run.
    LaunchedEffect(
        pagerState,
        active,
        resumed,
        animatorsEnabled,
        scrollPixelsPerSecond,
        themes.size,
    ) {
        // The effect restarts whenever one of its keys changes, so these conditions are checked
        // afresh after each change.
        if (acceptance != null || !active || !resumed || !animatorsEnabled || themes.size < 2) {
            return@LaunchedEffect
        }
        while (isActive) {
            // Adds a half-second pause before each scroll attempt, including after a user gesture
            // has interrupted the previous one.
            delay(500L)
            // Wait until the user is neither dragging nor settling the pager.
            snapshotFlow { !latestDragged && !pagerState.isScrollInProgress }
                .first { it }
            // Set before scrolling so that shouldScroll stays true while the marquee itself is
            // moving the pager.
            marqueeScrolling = true
            try {
                pagerState.scroll {
                    // Measure each frame's elapsed time, clamped to 50 ms, so a
                    // stalled frame cannot cause a large jump.
                    var previousFrame = withFrameNanos { it }
                    while (currentCoroutineContext().isActive) {
                        val frame = withFrameNanos { it }
                        // At 60 dp/s on a 2.625 density (157.5 px/s), a 16.7 ms frame scrolls
                        // about 2.6 px. A 200 ms stall is clamped to 0.05 s, or about 7.9 px.
                        val seconds = ((frame - previousFrame) / 1_000_000_000f).coerceIn(0f, 0.05f)
                        scrollBy(scrollPixelsPerSecond * seconds)
                        previousFrame = frame
                    }
                }
            } catch (e: CancellationException) {
                // A user gesture cancels the marquee scroll; only the effect's own
                // cancellation ends the loop.
                currentCoroutineContext().ensureActive()
            } finally {
                // Resets the flag on every exit path, both when the scroll is cancelled and when
                // the effect ends.
                marqueeScrolling = false
            }
        }
    }

    // Receives whether the carousel is both active and allowed to animate; every page reads the
    // same snapshot value.
    val snapshot = rememberDashboardDemoSnapshot(active && animatorsEnabled)
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp),
        pageSpacing = 12.dp,
    ) { page ->
        val theme = themes[page % themes.size]
        // Only the centered card animates.
        val animate = shouldScroll && animatorsEnabled && page == pagerState.currentPage
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(16.dp))
                .semantics { contentDescription = "${theme.displayName}主题预览" },
        ) {
            DashboardNativeThemeSurface {
                // Any non-web theme counts as bundled and never looks up a package status.
                val packageState = if (theme.renderer != ThemeRenderer.WEB) {
                    ThemePackageState.Bundled
                } else {
                    // A theme with no package key, or with no status for its key yet, falls
                    // through to NotDownloaded.
                    val packageStatus = theme.webV2PackageKey?.let { packageKey -> packageStates[packageKey] }
                    when {
                        packageStatus == null -> ThemePackageState.NotDownloaded
                        packageStatus.phase == WebThemePackagePhase.READY ->
                            if (repository.entryPoint(theme) != null) {
                                ThemePackageState.Cached
                            } else {
                                ThemePackageState.Failed("主题缓存校验失败")
                            }
                        packageStatus.phase == WebThemePackagePhase.DOWNLOADING ->
                            ThemePackageState.Downloading(packageStatus.progress)
                        packageStatus.phase == WebThemePackagePhase.FAILED ->
                            ThemePackageState.Failed(packageStatus.message ?: "主题下载失败")
                        else -> ThemePackageState.NotDownloaded
                    }
                }
                ThemePreviewArtwork(
                    theme = theme,
                    packageState = packageState,
                    animate = animate,
                    speedUnit = speedUnit,
                    snapshot = snapshot.value,
                )
            }
        }
    }
}

// A plain preview card for one theme: its name, the live speed and the state of its package.
@Composable
internal fun ThemePreviewArtwork(
    theme: DashboardTheme,
    packageState: ThemePackageState,
    animate: Boolean,
    speedUnit: SpeedUnitPreference,
    snapshot: ThemeDataSnapshot,
) {
    // The speed is shown only while this card animates; otherwise no speed line is drawn.
    val kph = snapshot.speedKilometersPerHour.takeIf { animate }
    // Converts to mph by dividing: 100 km/h becomes 62.14, and toInt later truncates it to 62.
    val speed = kph?.let { if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) it / 1.609344 else it }
    // A download progress of 0.42 reads as 42%. A null progress reads as 0%.
    val stateText = when (packageState) {
        is ThemePackageState.Downloading -> "主题下载中 ${((packageState.progress ?: 0f) * 100).toInt()}%"
        is ThemePackageState.Failed -> packageState.message
        is ThemePackageState.Unavailable -> packageState.reason
        ThemePackageState.NotDownloaded -> "主题未下载"
        // Bundled and cached packages show no status line at all.
        ThemePackageState.Bundled, ThemePackageState.Cached -> null
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF101820)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MaodouText(text = theme.displayName, color = Color.White, fontSize = 18.sp)
        speed?.let {
            MaodouText(
                text = "${it.toInt()} ${if (speedUnit == SpeedUnitPreference.MILES_PER_HOUR) "mph" else "km/h"}",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 28.sp,
            )
        }
        stateText?.let { MaodouText(text = it, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp) }
    }
}
