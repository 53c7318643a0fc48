/*
 * Renders navigation artwork in Compose: a maneuver icon that pulses as the turn nears, and a row
 * of lane guidance images. Bitmaps come from bundled drawables looked up by asset name or from
 * files on disk, decoded on the IO dispatcher inside produceState through decodeNavigationArtwork.
 * The maneuver composable latches an activation distance once the remaining distance falls inside
 * a trigger derived from speed, then loops a scale and fade animation while it is active and the
 * lifecycle is at least resumed. Lane images are first turned into white alpha masks, then drawn
 * side by side on a Canvas with one shared fit scale and a tint.
 */
package com.telnovel.tesla.app

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.model.LaneGuidanceSnapshot
import com.telnovel.tesla.model.ManeuverArtworkSnapshot
import com.telnovel.tesla.model.ManeuverSnapshot
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

@Composable
internal fun NavigationManeuverArtwork(
    maneuver: ManeuverSnapshot,
    modifier: Modifier = Modifier,
    speedKilometersPerHour: Double? = null,
    active: Boolean = true,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Distance at which breathing was first activated for the current maneuver.
    var activationMeters by remember(
        maneuver.type,
        maneuver.stepIndex,
        maneuver.roadName ?: maneuver.instruction,
    ) { mutableStateOf<Double?>(null) }
    // Runs again whenever the maneuver or speed changes, but the null check latches the first
    // trigger distance, so later speed changes do not move it; a null or non-finite speed is
    // treated as 0. The latch is cleared only when the remember keys above (type, step index, road
    // name or instruction) change.
    LaunchedEffect(maneuver, speedKilometersPerHour) {
        val triggerMeters = navigationManeuverBreathingTrigger(
            speedKilometersPerHour?.takeIf { it.isFinite() } ?: 0.0,
        )
        if (
            navigationManeuverBreathes(maneuver.type) &&
            activationMeters == null &&
            maneuver.remainingMeters.isFinite() &&
            maneuver.remainingMeters in 0.0..triggerMeters
        ) {
            activationMeters = triggerMeters
        }
    }
    val shouldBreathe = active &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
        activationMeters != null
    // rememberUpdatedState lets the running loop read the newest duration on every cycle without
    // restarting the effect. The 1.0 fallback only matters before activation, when the loop does
    // not run.
    val durationMilliseconds by rememberUpdatedState(
        navigationManeuverBreathingDuration(maneuver.remainingMeters, activationMeters ?: 1.0),
    )
    val pulse = remember { Animatable(0f) }

    LaunchedEffect(
        shouldBreathe,
        maneuver.type,
        maneuver.stepIndex,
        maneuver.roadName ?: maneuver.instruction,
    ) {
        // Resetting first means a new maneuver, or a stop, always starts from the resting size and
        // full opacity.
        pulse.snapTo(0f)
        if (!shouldBreathe) return@LaunchedEffect

        val easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
        // When the context has no MotionDurationScale this stays null and the loop never pauses.
        val infiniteDurationScale = coroutineContext[MotionDurationScale]
        while (isActive) {
            if (
                infiniteDurationScale != null &&
                infiniteDurationScale.scaleFactor <= 0f
            ) {
                // Animations are disabled: rest at zero until the scale becomes positive again.
                pulse.snapTo(0f)
                snapshotFlow { infiniteDurationScale.scaleFactor }
                    .first { it > 0f }
            }

            // Integer halving: 1000 ms gives 500 up and 500 down, while 999 gives 499 each way.
            val halfDuration = durationMilliseconds / 2
            pulse.animateTo(
                1f,
                tween(durationMillis = halfDuration, easing = easing),
            )
            pulse.animateTo(
                0f,
                tween(durationMillis = halfDuration, easing = easing),
            )
        }
    }

    // The pulse is read inside the layer block, so each frame updates only the layer rather than
    // recomposing. At phase 1 the icon is scaled to 1.12 with alpha 0.8; at phase 0 it is 1.0 with
    // alpha 1.
    val artworkModifier = modifier.graphicsLayer {
        val phase = if (shouldBreathe) pulse.value else 0f
        scaleX = 0.12f * phase + 1f
        scaleY = scaleX
        alpha = 1f - phase * 0.2f
    }
    // A resolved painter wins; otherwise the fallback asset is tried, and when neither resolves
    // nothing is drawn.
    val artworkPainter = rememberNavigationManeuverPainter(maneuver.artwork)
    if (artworkPainter != null) {
        Image(
            painter = artworkPainter,
            contentDescription = null,
            modifier = artworkModifier,
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(Color.White),
        )
    } else {
        navigationManeuverFallbackResource(maneuver.artwork)?.let { resourceId ->
            Image(
                painter = painterResource(resourceId),
                contentDescription = null,
                modifier = artworkModifier,
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(Color.White),
            )
        }
    }
}

/**
 * Returns a painter for the maneuver artwork: a bundled HUD resource when one
 * matches the asset name, otherwise the decoded artwork file, or null.
 */
@Composable
internal fun rememberNavigationManeuverPainter(
    artwork: ManeuverArtworkSnapshot?,
): Painter? {
    val resourceId = navigationHudAssetResource(artwork?.assetName)
    if (resourceId != null) return painterResource(resourceId)

    // Keying on the artwork discards the loaded state when the artwork object changes, so a stale
    // bitmap from the previous maneuver is not reused.
    val bitmap = key(artwork) {
        rememberNavigationArtwork(
            assetName = null,
            filePath = artwork?.filePath,
        )
    }
    // Remembering by bitmap keeps one painter instance across recompositions until a new bitmap
    // arrives.
    return bitmap?.let { remember(it) { BitmapPainter(it) } }
}

internal fun navigationManeuverFallbackResource(artwork: ManeuverArtworkSnapshot?): Int? =
    navigationHudAssetResource(artwork?.fallbackAssetName)

/**
 * Maps a fixed set of bundled asset names to drawable ids; null or any other name yields null.
 */
internal fun navigationGuidanceResource(assetName: String?): Int? = when (assetName) {
    "dashboard-demo-sdk-07c97e5e764d7695d929" ->
        R.drawable.dashboard_demo_sdk_07c97e5e764d7695d929
    "dashboard-demo-sdk-d4d0799806da35c7b985" ->
        R.drawable.dashboard_demo_sdk_d4d0799806da35c7b985
    "dashboard-demo-sdk-8308fe13ff9243533023" ->
        R.drawable.dashboard_demo_sdk_8308fe13ff9243533023
    "dashboard-demo-sdk-cb83b98d287e0a5e633f" ->
        R.drawable.dashboard_demo_sdk_cb83b98d287e0a5e633f
    "dashboard-demo-sdk-18566a3a8853d090451f" ->
        R.drawable.dashboard_demo_sdk_18566a3a8853d090451f
    "navigation_dashboard_album_preview" ->
        R.drawable.navigation_dashboard_album_preview
    else -> null
}

/**
 * Accepts either 2 to 16 non-blank file paths, or no file paths and at least two asset names that
 * all resolve to bundled drawables. A list with one file path, or more than 16, returns false and
 * does not fall back to the asset names.
 */
internal fun navigationLaneGuidanceAvailable(guidance: LaneGuidanceSnapshot?): Boolean {
    guidance ?: return false
    if (guidance.imageFilePaths.size in 2..16) {
        return guidance.imageFilePaths.none { it.isBlank() }
    }
    return guidance.imageFilePaths.isEmpty() &&
        guidance.imageAssetNames.size > 1 &&
        guidance.imageAssetNames.all { navigationGuidanceResource(it) != null }
}

@Composable
internal fun rememberNavigationArtwork(
    assetName: String?,
    filePath: String? = null,
    retainWhileLoading: Boolean = false,
    diagnosticHost: String? = null,
): ImageBitmap? {
    val context = LocalContext.current
    val resources = context.resources
    // Diagnostics are created only when a host is given; without one the record call below is
    // skipped.
    val diagnostics = remember(diagnosticHost) {
        diagnosticHost?.let { NavigationJunctionDiagnostics() }
    }

    // produceState restarts the block whenever any listed key changes, cancelling a decode still
    // in progress.
    val bitmap by produceState<ImageBitmap?>(
        initialValue = null,
        resources,
        assetName,
        filePath,
        retainWhileLoading,
        diagnosticHost,
    ) {
        // With retainWhileLoading the previous bitmap stays on screen during a reload, unless
        // there is neither a file nor a matching asset to load.
        if (!retainWhileLoading ||
            (filePath.isNullOrBlank() && navigationGuidanceResource(assetName) == null)
        ) {
            value = null
        }
        val decoded = withContext(Dispatchers.IO) {
            decodeNavigationArtwork(
                resources = resources,
                assetName = assetName,
                filePath = filePath,
            )?.asImageBitmap()
        }
        value = decoded
        // Only presence flags and the decoded dimensions are recorded.
        diagnostics?.record(
            "junction_decode",
            mapOf(
                "host" to diagnosticHost,
                "file_present" to !filePath.isNullOrBlank(),
                "asset_present" to (navigationGuidanceResource(assetName) != null),
                "decoded" to (value != null),
                "width" to value?.width,
                "height" to value?.height,
            ),
        )
    }
    return bitmap
}

/**
 * Decodes the artwork from [filePath] when it is set, otherwise from the
 * bundled resource matching [assetName].
 */
internal fun decodeNavigationArtwork(
    resources: Resources,
    assetName: String?,
    filePath: String?,
): Bitmap? {
    // inScaled false keeps the decoded bitmap at its stored pixel size instead of scaling it by
    // screen density.
    val options = BitmapFactory.Options().apply {
        inScaled = false
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    // A non-blank file path takes priority, and the asset name is then ignored even if the file
    // fails to decode.
    if (!filePath.isNullOrBlank()) {
        return BitmapFactory.decodeFile(filePath, options)
    }
    return navigationGuidanceResource(assetName)?.let { resourceId ->
        BitmapFactory.decodeResource(resources, resourceId, options)
    }
}

/**
 * Returns the lane guidance content for the snapshot, or null when no usable
 * lane guidance is present.
 */
internal fun navigationLaneGuidanceContent(
    snapshot: ThemeDataSnapshot,
    laneWidth: Float = 52f,
): (@Composable BoxScope.() -> Unit)? {
    val laneGuidance = snapshot.laneGuidance
    // Returning null instead of an empty lambda lets callers leave the lane slot out entirely.
    return laneGuidance?.takeIf(::navigationLaneGuidanceAvailable)?.let { guidance ->
        {
            NavigationLaneGuidanceArtwork(
                guidance = guidance,
                laneWidth = laneWidth,
            )
        }
    }
}

/**
 * Draws the lane images side by side, scaled to fit the available space and
 * tinted with [tint].
 */
@Composable
internal fun NavigationLaneGuidanceArtwork(
    guidance: LaneGuidanceSnapshot,
    modifier: Modifier = Modifier,
    contentScale: Float? = null,
    laneWidth: Float = 52f,
    maximumIconHeight: Float = 42f,
    tint: Color = Color.White,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
) {
    val context = LocalContext.current
    val resources = context.resources
    val layoutDirection = LocalLayoutDirection.current
    val images by produceState<List<ImageBitmap>?>(
        initialValue = null,
        resources,
        guidance,
    ) {
        // Clearing first hides the old lanes while the new guidance decodes.
        value = null
        value = withContext(Dispatchers.IO) {
            val bitmaps = if (guidance.imageFilePaths.isNotEmpty()) {
                guidance.imageFilePaths.map { path -> decodeNavigationArtwork(resources, null, path) }
            } else {
                guidance.imageAssetNames.map { name -> decodeNavigationArtwork(resources, name, null) }
            }
            // Images that fail to decode are dropped, so fewer lanes than entries may be drawn; if
            // none decode the result is null and nothing is shown.
            bitmaps.mapNotNull { bitmap -> bitmap?.let { navigationLaneMonochromeBitmap(it).asImageBitmap() } }
                .takeIf { it.isNotEmpty() }
        }
    }

    val loadedImages = images ?: return
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val laneCount = loadedImages.size
        // For a lane width of 44 the scale follows width, so 264 dp wide gives 1.0. Otherwise it
        // follows height, capped at 1.2: 78 dp gives 1.0, and 117 dp gives 1.5, which is capped to
        // 1.2.
        val resolvedScale = contentScale ?: if (laneWidth == 44f) {
            maxWidth.value / 264f
        } else {
            min(1.2f, maxHeight.value / 78f)
        }
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .semantics(mergeDescendants = false) {
                    // Indexes are zero-based here and spoken one-based, so [0, 2] is read as lanes
                    // 1 and 3.
                    val recommended = guidance.recommendedIndexes.takeIf(List<Int>::isNotEmpty)
                    contentDescription = buildString {
                        append("车道引导，共 ")
                        append(laneCount)
                        append(" 条车道")
                        if (recommended != null) {
                            append("，从左数强推荐第 ")
                            recommended.joinToString("、") { index -> (index + 1).toString() }
                                .let { append(it) }
                            append(" 条")
                        }
                    }
                },
        ) {
            // laneScale converts the design units to pixels: density 2 and scale 1 give laneScale
            // 2 and an inset of 36 px. On a 400 by 200 px canvas this leaves a content area of 328
            // by 128.
            val scaleFactor = resolvedScale.coerceAtLeast(0.1f)
            val laneScale = density * scaleFactor
            val inset = 18f * laneScale
            val contentWidth = size.width - inset * 2f
            val contentHeight = size.height - inset * 2f
            if (contentWidth <= 0f || contentHeight <= 0f) return@Canvas
            // Continuing the example with three lanes: width is min(104, 109.3) = 104 and height
            // is min(84, 128) = 84.
            val width = min(laneWidth * laneScale, contentWidth / loadedImages.size)
            val height = min(maximumIconHeight * laneScale, contentHeight)
            // One common scale so that every lane image fits its slot.
            val fitScale = loadedImages.fold(
                min(width * 0.8f / loadedImages.first().width, height / loadedImages.first().height),
            ) { fitScale, image ->
                min(fitScale, min(width * 0.8f / image.width, height / image.height))
            }
            // Three 104 px slots give a group 312 px wide; centered in 328 px it starts 8 px in,
            // plus the 36 px inset, so startX is 44.
            val groupWidth = (loadedImages.size * width).roundToInt()
            val startX = horizontalAlignment.align(
                size = groupWidth,
                space = contentWidth.roundToInt(),
                layoutDirection = layoutDirection,
            ) + inset

            // For a 40 by 60 image the fit scale is min(83.2/40, 84/60) = 1.4, giving a 56 by 84
            // destination. Lane 0 is centered at 52, so it is drawn at x = 52 + 44 - 28 = 68 and y
            // = (200 - 84) / 2 = 58.
            loadedImages.forEachIndexed { index, image ->
                val destinationWidth = (image.width * fitScale).roundToInt().coerceAtLeast(1)
                val destinationHeight = (image.height * fitScale).roundToInt().coerceAtLeast(1)
                val centerX = (index + 0.5f) * width
                drawImage(
                    image = image,
                    dstOffset = IntOffset(
                        (centerX + startX - destinationWidth / 2f).roundToInt(),
                        ((size.height - destinationHeight) / 2f).roundToInt(),
                    ),
                    dstSize = IntSize(destinationWidth, destinationHeight),
                    colorFilter = ColorFilter.tint(tint),
                )
            }
        }
    }
}

// Turns a lane image into white pixels whose alpha follows the source's luminance and alpha.
internal fun navigationLaneMonochromeBitmap(source: Bitmap): Bitmap {
    // Copies every pixel into one int array, so memory grows with width times height.
    val pixels = IntArray(source.width * source.height)
    source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
    for (index in pixels.indices) {
        val pixel = pixels[index]
        // The top byte is the source alpha, scaled to the range 0 to 1.
        val alpha = (pixel ushr 24) / 255.0
        val luminance = (
            0.2126 * ((pixel ushr 16) and 0xff) +
                0.7152 * ((pixel ushr 8) and 0xff) +
                0.0722 * (pixel and 0xff)
            ) / 255.0 * alpha
        // Luminance of 0.5 or below clamps to a tone of 0.6; 0.75 gives 0.85; 1.0 gives 1.1, which
        // clamps to 1.0. An opaque black pixel therefore keeps alpha 153, and opaque white keeps
        // 255.
        val tone = (0.6 + (luminance - 0.5) * 0.4 / 0.4)
            .coerceIn(0.6, 1.0)
        val outAlpha = (alpha * tone * 255.0).roundToInt().coerceIn(0, 255)
        // The RGB channels are forced to white, so only alpha carries the shape and the tint
        // applied at draw time sets the color.
        pixels[index] = (outAlpha shl 24) or 0xffffff
    }
    // Returns a new bitmap and leaves the source unchanged.
    return Bitmap.createBitmap(pixels, source.width, source.height, Bitmap.Config.ARGB_8888)
}
