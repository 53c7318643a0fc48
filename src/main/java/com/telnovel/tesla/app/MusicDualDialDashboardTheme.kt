package com.telnovel.tesla.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlin.math.abs

const val MusicDualDialDashboardThemeId: String = "music-dual-dial-dashboard"

val MusicDualDialDashboardRequirements: Set<ThemeDataRequirement> = setOf(
    ThemeDataRequirement.SPEED,
    ThemeDataRequirement.VEHICLE,
    ThemeDataRequirement.CURRENT_TRIP,
    ThemeDataRequirement.NAVIGATION,
    ThemeDataRequirement.MEDIA,
)

private const val MusicDualDialTransitionMillis: Int = 200
private const val MusicDualDialGaugeDesignDiameter: Float = 260f
/**
 * 260 + 40 = 300.
 */
private const val MusicDualDialGaugeSize: Float = MusicDualDialGaugeDesignDiameter + 40f
private const val MusicDualDialMusicWidth: Float = 164f
private const val MusicDualDialArtworkSize: Float = 102f
private const val MusicDualDialMilesPerKilometer: Double = 0.6213711922
private val MusicDualDialBackgroundTop: Color = Color(0xFF5C4D00)
private val MusicDualDialBackgroundBottom: Color = Color(0xFF2B2D01)
private val MusicDualDialAccent: Color = Color(0xFFFFD401)
private val MusicDualDialRegeneration: Color = Color(0xFF0AFFD2)
private val MusicDualDialTrack: Color = Color.White.copy(alpha = 0.10f)
private val MusicDualDialGaugeCenter: Color = Color.White.copy(alpha = 0.21f)
private val MusicDualDialArtworkSurface: Color = Color.White.copy(alpha = 0.11f)
private val MusicDualDialLowBattery: Color = Color(0xFFFFE100)
private val MusicDualDialCriticalBattery: Color = Color(0xFFFF4A4A)

@Composable
fun MusicDualDialDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    previewEnabled: Boolean =
        snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT,
    previewAppearanceEnabled: Boolean = previewEnabled,
    liveArtwork: ImageBitmap? = null,
    navigationProgress: Double? = snapshot.preferredNavigation.progress,
    laneGuidanceContent: (@Composable BoxScope.() -> Unit)? = null,
) {
    val artworkVisible = navigationDashboardArtworkVisible(snapshot, active, false)
    // Called even when artwork is hidden, with null names, so the composable call structure stays
    // the same across frames.
    val navigationArtwork = rememberNavigationArtwork(
        if (artworkVisible) snapshot.junctionImageAssetName else null,
        if (artworkVisible) snapshot.junctionImageFilePath else null,
        true,
    ).takeIf {
        // Keeps the artwork only when there is a file path or the asset name resolves to a
        // guidance resource.
        artworkVisible && (
            !snapshot.junctionImageFilePath.isNullOrBlank() ||
                navigationGuidanceResource(snapshot.junctionImageAssetName) != null
            )
    }
    // Rebuilt only when one of these four inputs changes.
    val presentation = remember(snapshot, speedUnit, previewEnabled, navigationProgress) {
        musicDualDialPresentation(
            snapshot = snapshot,
            speedUnit = speedUnit,
            previewEnabled = previewEnabled,
            navigationProgress = navigationProgress,
        )
    }
    // Also honours the system setting that turns animator animations off.
    val motionEnabled = active && ValueAnimator.areAnimatorsEnabled()
    val speed = presentation.speed.toFloat()
    val speedProgress = animateFloatAsState(
        targetValue = presentation.speedFraction,
        animationSpec = if (motionEnabled && presentation.speedAvailable && presentation.speedFraction > 0f) {
            tween(MusicDualDialTransitionMillis)
        } else {
            snap()
        },
        label = "music-dual-dial-speed-ring",
    )
    // Readings under 1 kW either way are shown as zero, so 0.8 or -0.6 display as 0.0 while -1.0
    // is kept.
    val displayPower = presentation.powerKilowatts?.let { if (abs(it) < 1.0) 0.0 else it }
    // Smoothing is fed null while the RPM display is on, because that path reads the raw power
    // instead.
    val smoothedPower = rememberMusicDualDialSmoothedPower(
        if (presentation.vehicle.rpmDisplayEnabled) null else presentation.powerKilowatts,
        motionEnabled,
    )
    val rpmPower = if (presentation.vehicle.rpmDisplayEnabled) {
        presentation.powerKilowatts
    } else {
        smoothedPower?.let { if (abs(it) < 1.0) 0.0 else it }
    }
    // With the RPM display off, regeneration is scaled against 100 kW and drive against 300 kW,
    // then clamped to 0..1: -50 kW gives 0.5, 150 kW gives 0.5, 450 kW gives 1. No power reading
    // gives 0.
    val rpmProgressValue = rpmPower
        ?.let { power ->
            if (presentation.vehicle.rpmDisplayEnabled) {
                // With the RPM display on, the raw power is passed through unsmoothed.
                dashboardRPMProgress(power).toDouble()
            } else {
                (abs(power) / if (power < 0) 100.0 else 300.0).coerceIn(0.0, 1.0)
            }
        }
        ?.toFloat()
        ?: 0f
    var previousRegeneration by remember { mutableStateOf<Boolean?>(null) }
    val regenerating = !presentation.vehicle.rpmDisplayEnabled &&
        rpmPower?.let { it < 0 } == true
    // The power ring only sweeps while the power direction stays the same as last time.
    val rpmAnimationTransitionAllowed = previousRegeneration in setOf(null, regenerating)
    // Records the direction only after composition, so this frame still compares against the
    // previous one; frames with no power keep the last direction.
    LaunchedEffect(regenerating, rpmPower != null) {
        if (rpmPower != null) {
            previousRegeneration = regenerating
        }
    }
    val rpmProgress = animateFloatAsState(
        targetValue = rpmProgressValue,
        animationSpec = if (
            motionEnabled &&
            rpmPower != null &&
            rpmProgressValue > 0f &&
            rpmAnimationTransitionAllowed
        ) {
            tween(MusicDualDialTransitionMillis)
        } else {
            snap()
        },
        label = "music-dual-dial-power-ring",
    )
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(MusicDualDialBackgroundTop, MusicDualDialBackgroundBottom),
                ),
            ),
    ) {
        musicDualDialContent(
            previewAppearanceEnabled = previewAppearanceEnabled,
            previewEnabled = previewEnabled,
            laneGuidanceContent = laneGuidanceContent,
            speed = speed,
            presentation = presentation,
            speedState = speedProgress,
            liveArtwork = liveArtwork,
            navigationArtwork = navigationArtwork,
            displayPower = displayPower,
            regenerating = regenerating,
            rpmState = rpmProgress,
            scope = this,
        )
    }
}
