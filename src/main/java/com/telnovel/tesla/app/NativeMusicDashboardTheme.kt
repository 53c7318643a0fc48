/*
 * Renders a music dashboard as a black full-screen box with artwork behind a large centered speed
 * and an optional one-line lyric below it. The artwork is the current media artwork or a bundled
 * frosted image, scaled past the edges, color-filtered, blurred and dimmed. The composable first
 * clamps the background tuning. It then folds the snapshot into a presentation holding the speed
 * in the chosen unit, its availability, the unit text and the lyric, and picks live, retained or
 * default artwork. Plain helper functions compute the displayed blur radius, the adaptive speed
 * font size and the lyric band, all in dp, so they can be checked without Compose. The lyric band
 * depends on the speed text's measured height, which is kept in state and fed back into the next
 * composition.
 */
package com.telnovel.tesla.app

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telnovel.tesla.R
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Multiplier from km/h to mph, used whenever the unit preference is anything other than kilometers
 * per hour.
 */
private const val NativeMusicMilesPerKilometer = 0.6213711922
private val NativeMusicBackground = Color.Black
private val NativeMusicArtworkPlaceholder = Color(0xFF050816)
private val NativeMusicForeground = Color.White

internal val NativeMusicDashboardRequirements = setOf(
    ThemeDataRequirement.SPEED,
    ThemeDataRequirement.MEDIA,
)

/**
 * Draws the speed over the blurred album artwork.
 *
 * The current lyric is shown only while [renderingActive] and
 * [liveUpdatesEnabled] are both set; the speed is always shown.
 */
@Composable
internal fun NativeMusicDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    themeDataAccessEnabled: Boolean,
    renderingActive: Boolean,
    modifier: Modifier = Modifier,
    liveArtwork: ImageBitmap? = null,
    liveUpdatesEnabled: Boolean = true,
    tuning: NativeMusicBackgroundTuning = NativeMusicBackgroundTuning(),
    reduceMotion: Boolean = false,
) {
    // Keyed on the tuning instance, so clamping reruns only when a new tuning value arrives; all
    // later drawing reads the clamped copy.
    val normalizedTuning = remember(tuning) { nativeMusicNormalizeTuning(tuning) }
    // Recomputed only when the snapshot, unit or access flag changes; the lyric is also gated by
    // the access flag inside this call.
    val presentation = remember(snapshot, speedUnit, themeDataAccessEnabled) {
        nativeMusicPresentation(snapshot, speedUnit, themeDataAccessEnabled)
    }
    val media = snapshot.media
    // Restarts whenever the playing media or the access state changes; it does no work.
    LaunchedEffect(
        media?.source,
        media?.playing,
        media?.title,
        renderingActive,
        liveUpdatesEnabled,
        themeDataAccessEnabled,
    ) {
    }
    // Holds the last artwork seen while live updates were on, so the background stays put after
    // they are turned off. It starts null, so turning updates off before any artwork arrives falls
    // back to the default image.
    var retainedArtwork: ImageBitmap? by remember {
        mutableStateOf(null)
    }
    // Copies only while live updates are enabled; a null live artwork in that state also clears
    // the retained copy.
    LaunchedEffect(liveUpdatesEnabled, liveArtwork) {
        if (liveUpdatesEnabled) {
            retainedArtwork = liveArtwork
        }
    }
    val effectiveArtwork = when (
        nativeMusicArtworkSource(
            liveUpdatesEnabled = liveUpdatesEnabled,
            liveArtworkAvailable = liveArtwork != null,
            retainedArtworkAvailable = retainedArtwork != null,
        )
    ) {
        NativeMusicArtworkSource.LIVE -> liveArtwork
        NativeMusicArtworkSource.RETAINED -> retainedArtwork
        NativeMusicArtworkSource.DEFAULT -> null
    }
    // The speed is already in the chosen unit here and is rounded only for display and speech.
    val renderedSpeed = presentation.displayedSpeed.toFloat()
    // Measured pixel height of the speed text, 0 until the first layout pass; the lyric layout
    // takes the larger of this and the computed font size, so the first frame still reserves room
    // for the digits.
    var speedTextHeight by remember { mutableStateOf(0) }
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(NativeMusicBackground)
            .clipToBounds(),
    ) {
        val density = LocalDensity.current
        NativeMusicArtworkBackground(
            bitmap = effectiveArtwork,
            tuning = normalizedTuning,
            width = maxWidth,
            height = maxHeight,
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics {
                    // Spoken text follows speedAvailable, so an absent reading is announced as
                    // having no data while the visible digits still read 0.
                    contentDescription = if (presentation.speedAvailable) {
                        "速度 ${renderedSpeed.roundToInt()} ${presentation.unitText}"
                    } else {
                        "速度，暂无数据"
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            val formattedSpeed = if (presentation.speedAvailable) {
                renderedSpeed.roundToInt().toString()
            } else {
                "0"
            }
            // The width leaves 16 dp on each side and is clamped to zero on very narrow boxes;
            // onSizeChanged feeds the measured height back into speedTextHeight for the lyric
            // layout.
            MaodouText(
                text = formattedSpeed,
                modifier = Modifier
                    .width(max(0f, this@BoxWithConstraints.maxWidth.value - 32f).dp)
                    .onSizeChanged { speedTextHeight = it.height },
                color = NativeMusicForeground,
                fontSize = with(density) {
                    // Sized in dp and converted with toSp, which divides out the font scale, so
                    // the digits keep the same physical size whatever the system text-size
                    // setting.
                    nativeMusicAdaptiveSpeedFontSize(
                        width = this@BoxWithConstraints.maxWidth.value,
                        height = this@BoxWithConstraints.maxHeight.value,
                    ).dp.toSp()
                },
                fontWeight = FontWeight.Bold,
                fontFamily = dashboardSpeedFont,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    fontFeatureSettings = "tnum",
                ),
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }

        // A lyric appears only when data access is enabled (checked in the presentation),
        // rendering is active and live updates are on; in every other case the whole lyric block
        // is skipped.
        val currentLyric = presentation.currentLyric
            .takeIf { renderingActive && liveUpdatesEnabled }
        if (currentLyric != null) {
            val safeDrawing = WindowInsets.safeDrawing
            val layoutDirection = LocalLayoutDirection.current
            // Insets arrive in pixels and are converted to dp values, so every input is in the
            // same unit as maxWidth and maxHeight.
            val lyricLayout = with(density) {
                nativeMusicLyricLayout(
                    width = maxWidth.value,
                    height = maxHeight.value,
                    safeLeft = safeDrawing.getLeft(
                        this,
                        layoutDirection,
                    ).toDp().value,
                    safeRight = safeDrawing.getRight(
                        this,
                        layoutDirection,
                    ).toDp().value,
                    safeBottom = safeDrawing.getBottom(this).toDp().value,
                    speedTextHeight = speedTextHeight.toDp().value,
                )
            }
            // A band with no width or no font size is not drawn at all, for example when the speed
            // text leaves no spare height.
            if (lyricLayout.width > 0f && lyricLayout.fontSize > 0f) {
                // Positioned from the top edge by the computed offset rather than centered, so it
                // sits just below the speed slot; its line height uses the same 1.1 factor that
                // sized the band.
                MaodouText(
                    text = currentLyric,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = lyricLayout.top.dp)
                        .width(lyricLayout.width.dp),
                    color = NativeMusicForeground.copy(alpha = 0.88f),
                    fontSize = with(density) { lyricLayout.fontSize.dp.toSp() },
                    lineHeight = with(density) { (lyricLayout.fontSize * 1.10f).dp.toSp() },
                    fontFamily = MaodouFonts.text,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        shadow = Shadow(
                            color = Color.Black.copy(alpha = 0.18f),
                            offset = Offset(0f, with(density) { 1.dp.toPx() }),
                            blurRadius = with(density) { 10.dp.toPx() },
                        ),
                        // Compose can otherwise leave blank space for the language
                        // font padding around a single line. The lyric slot is an
                        // exact layout band, so the glyph box must fill its height.
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
            }
        }
    }
}

/**
 * Fills the parent with a placeholder color and draws the artwork oversized, tinted by the
 * saturation filter and optionally blurred. A black dim layer goes on top, with its alpha taken
 * from the tuning.
 */
@Composable
private fun NativeMusicArtworkBackground(
    bitmap: ImageBitmap?,
    tuning: NativeMusicBackgroundTuning,
    width: Dp,
    height: Dp,
) {
    // The matrix and filter are rebuilt only when the saturation changes.
    val colorMatrix = remember(tuning.saturation) {
        // With setToSaturation, 0 gives grayscale, 1 leaves colors unchanged and values up to 2
        // boost them.
        ColorMatrix().apply { setToSaturation(tuning.saturation) }
    }
    val colorFilter = remember(colorMatrix) {
        ColorFilter.colorMatrix(colorMatrix)
    }
    // Without a bitmap, a 496 by 496 source size is used to scale the radius.
    val blurRadius = nativeMusicDisplayedBlurRadius(
        viewportWidth = width.value,
        viewportHeight = height.value,
        sourcePixelWidth = bitmap?.width ?: 496,
        sourcePixelHeight = bitmap?.height ?: 496,
        tuning = tuning,
    )
    // The image is larger than the viewport by the outset on each side, so with the unbounded blur
    // its soft edges fall outside the area kept by the outer clipToBounds. Example: an 800 by 480
    // viewport with a 40 dp outset gives an 880 by 560 image.
    val artworkModifier = Modifier
        .requiredSize(
            width + (tuning.artworkOutset * 2f).dp,
            height + (tuning.artworkOutset * 2f).dp,
        )
        .then(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && blurRadius > 0.1f) {
                // Blur is only applied from Android 12 on.
                Modifier.blur(
                    radius = blurRadius.dp,
                    edgeTreatment = BlurredEdgeTreatment.Unbounded,
                )
            } else {
                // Below Android 12, or with a negligible radius, the image is drawn sharp.
                Modifier
            },
        )

    Box(
        Modifier
            .fillMaxSize()
            .background(NativeMusicArtworkPlaceholder),
        contentAlignment = Alignment.TopStart,
    ) {
        // Both branches share the same size, crop and filter, so switching between live artwork
        // and the bundled drawable leaves the layout unchanged.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = artworkModifier,
                contentScale = ContentScale.Crop,
                colorFilter = colorFilter,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.music_frosted_artwork),
                contentDescription = null,
                modifier = artworkModifier,
                contentScale = ContentScale.Crop,
                colorFilter = colorFilter,
            )
        }

        // The dim layer is drawn last, so it darkens both the artwork and the placeholder;
        // dimAlpha 0 leaves them as they are and 1 hides them completely.
        Box(
            Modifier
                .fillMaxSize()
                .background(NativeMusicBackground.copy(alpha = tuning.dimAlpha)),
        )
    }
}

/**
 * Converts the snapshot into the values the theme displays.
 *
 * Invalid speed is represented as absent rather than zero.
 */
internal fun nativeMusicPresentation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    dataAccessEnabled: Boolean,
): NativeMusicPresentation {
    // With access disabled, the speed is forced to 0.0 and counts as available, so 0 is shown and
    // spoken. With access, null or non-finite readings become null and mark the speed as
    // unavailable.
    val speed = if (dataAccessEnabled) {
        snapshot.speedKilometersPerHour?.takeIf { it.isFinite() }
    } else {
        0.0
    }
    // Negative readings are clamped to zero before conversion. For example, 100 km/h in mph gives
    // 62.137, later shown as 62.
    val displayedSpeed = max(0.0, speed ?: 0.0) *
        if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) {
            1.0
        } else {
            NativeMusicMilesPerKilometer
        }
    // The unit text follows the same rule as the factor: anything other than kilometers per hour
    // is labeled mph.
    return NativeMusicPresentation(
        displayedSpeed = displayedSpeed,
        speedAvailable = speed != null,
        unitText = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) {
            "km/h"
        } else {
            "mph"
        },
        currentLyric = snapshot.media?.currentLyric.takeIf { dataAccessEnabled },
    )
}

/** Clamps every tuning value to its supported range. */
internal fun nativeMusicNormalizeTuning(
    tuning: NativeMusicBackgroundTuning,
): NativeMusicBackgroundTuning =
    NativeMusicBackgroundTuning(
        artworkOutset = tuning.artworkOutset.coerceIn(40f, 260f),
        blurRadius = tuning.blurRadius.coerceIn(0f, 80f),
        dimAlpha = tuning.dimAlpha.coerceIn(0f, 1f),
        saturation = tuning.saturation.coerceIn(0f, 2f),
    )

/**
 * While live updates are enabled only the live artwork is used; otherwise the
 * last retained artwork is kept. The default image is used when neither applies.
 */
internal fun nativeMusicArtworkSource(
    liveUpdatesEnabled: Boolean,
    liveArtworkAvailable: Boolean,
    retainedArtworkAvailable: Boolean,
): NativeMusicArtworkSource =
    when {
        // Order matters: the live case is checked first, and the next branch keeps a retained
        // image from showing while live updates are on but no live artwork exists.
        liveUpdatesEnabled && liveArtworkAvailable -> NativeMusicArtworkSource.LIVE
        liveUpdatesEnabled -> NativeMusicArtworkSource.DEFAULT
        retainedArtworkAvailable -> NativeMusicArtworkSource.RETAINED
        else -> NativeMusicArtworkSource.DEFAULT
    }

/**
 * Scales the tuned blur radius by how much the source image is enlarged to
 * cover the viewport plus its outset. A radius at or below 0.1 disables blur.
 */
internal fun nativeMusicDisplayedBlurRadius(
    viewportWidth: Float,
    viewportHeight: Float,
    sourcePixelWidth: Int,
    sourcePixelHeight: Int,
    tuning: NativeMusicBackgroundTuning,
): Float {
    // Zero or negative source dimensions would break the division below, so they also disable
    // blur.
    if (tuning.blurRadius <= 0.1f || sourcePixelWidth <= 0 || sourcePixelHeight <= 0) {
        return 0f
    }
    // The outset is added on both sides, matching the oversized image drawn in
    // NativeMusicArtworkBackground.
    val targetWidth = max(0f, viewportWidth + tuning.artworkOutset * 2f)
    val targetHeight = max(0f, viewportHeight + tuning.artworkOutset * 2f)
    // Crop scaling uses the larger ratio, and the blur grows by that factor. Example: a viewport
    // of 800 by 480, an outset of 40 and a 496 by 496 source give ratios 1.774 and 1.129, so a
    // tuned radius of 20 becomes about 35.5.
    val expansion = max(
        targetWidth / sourcePixelWidth,
        targetHeight / sourcePixelHeight,
    )
    return tuning.blurRadius * expansion
}

/** Computes in dp and converts once at the font boundary. */
internal fun nativeMusicAdaptiveSpeedFontSize(width: Float, height: Float): Float {
    // Only the shorter side drives the size, capped at 200 in landscape and 190 otherwise.
    // Example: 800 by 480 gives min(480*200/430 = 223.3, 200) = 200, while 390 by 844 gives
    // 390*190/430 = 172.3, rounded to 172.
    val maximum = if (width > height) 200f else 190f
    return kotlin.math.round(
        kotlin.math.min(
            kotlin.math.min(width, height) * maximum / 430f,
            maximum,
        ),
    )
}

/**
 * Determines the lyric band below the measured speed text.
 *
 * The font size is fitted to the spare height using a 1.1× line height; only
 * landscape then pushes the top down toward the bottom safe area.
 */
internal fun nativeMusicLyricLayout(
    width: Float,
    height: Float,
    safeLeft: Float,
    safeRight: Float,
    safeBottom: Float,
    speedTextHeight: Float =
        nativeMusicAdaptiveSpeedFontSize(width, height),
): NativeMusicLyricLayout {
    val landscape = width > height
    // The slot bottom assumes the speed text is vertically centered. Taking the larger of the
    // computed font size and the measured height keeps the band clear of the digits both before
    // and after measurement.
    val speedSlotBottom = height * 0.5f + maxOf(
        nativeMusicAdaptiveSpeedFontSize(width, height),
        speedTextHeight,
    ) * 0.5f
    // Portrait leaves a 50 dp gap under the speed, landscape only 4 dp.
    val lyricGap = if (landscape) 4f else 50f
    val minimumBottomGap = 8f
    // The bottom stays at least 8 dp above the edge, or further when the safe-drawing inset is
    // larger.
    val effectiveBottom = height - kotlin.math.max(minimumBottomGap, safeBottom)
    val spareHeight = effectiveBottom - speedSlotBottom - lyricGap
    // The font is capped at 56 dp on boxes 360 dp wide or narrower and at 64 dp otherwise. It
    // shrinks so that a 1.1 line band fits the spare height, and a negative spare height yields 0,
    // which the caller treats as no lyric.
    val fontSize = kotlin.math.min(
        if (width <= 360f) 56f else 64f,
        kotlin.math.max(0f, spareHeight) / 1.10f,
    )
    val lineBandHeight = 1.10f * fontSize
    // Landscape example: 800 by 480 with speed height 200 and no inset gives slot bottom 340,
    // effective bottom 472, spare 128, font 64, band 70.4 and top max(344, 401.6) = 401.6, pinning
    // the lyric to the bottom. Portrait 390 by 844 with speed 172 places it straight after the
    // gap, at 558.
    val resolvedTop = if (landscape) {
        kotlin.math.max(
            speedSlotBottom + lyricGap,
            effectiveBottom - lineBandHeight,
        )
    } else {
        speedSlotBottom + lyricGap
    }
    // The wider of the two side insets is applied on both sides, plus a 24 dp margin, so the band
    // stays centered. Width is then capped at 720 dp, so an 800 dp wide box gives 720 and a 390 dp
    // wide box gives 342.
    val horizontalInset = kotlin.math.max(safeLeft, safeRight) + 24f
    val lyricWidth = kotlin.math.min(
        720f,
        kotlin.math.max(0f, width - horizontalInset * 2f),
    )
    return NativeMusicLyricLayout(
        width = lyricWidth,
        top = resolvedTop,
        fontSize = fontSize,
    )
}
