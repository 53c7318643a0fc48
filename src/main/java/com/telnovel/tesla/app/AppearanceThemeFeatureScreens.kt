package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.ui.theme.MaodouColors

// Switches between a landscape and a portrait layout by the box's size.
@Composable
fun VehicleAppearanceFeatureScreen(
    state: VehicleAppearanceUiState,
    onBack: () -> Unit,
    onAiWrap: (() -> Unit)? = null,
    onAction: (VehicleAppearanceAction) -> Unit,
    modifier: Modifier = Modifier,
    rendererContent: (@Composable (Modifier, Float, () -> Unit) -> Unit)? = null,
    rendererManagesSnapshot: Boolean = false,
    landscapeRequested: Boolean = false,
    onLandscapeRequestedChange: (Boolean) -> Unit = {}
) {
    // Intercepts system back only while landscape is requested, so back first drops the request;
    // otherwise back falls through to the normal handler.
    BackHandler(enabled = landscapeRequested) { onLandscapeRequestedChange(false) }
    // Captured during composition so the landscape callback checks the lifecycle state at tap
    // time, not at composition time.
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    BoxWithConstraints(modifier.fillMaxSize()) {
        // A square box (equal width and height) gets the portrait layout.
        if (maxWidth > maxHeight) {
            // Landscape's back action only clears the landscape request instead of calling onBack,
            // so leaving landscape returns to the portrait layout rather than closing the screen.
            LandscapeAppearanceContent(
                state = state,
                onBack = { onLandscapeRequestedChange(false) },
                onAction = onAction,
                rendererContent = rendererContent,
                rendererManagesSnapshot = rendererManagesSnapshot
            )
        } else {
            PortraitAppearanceContent(
                state = state,
                onBack = onBack,
                onAiWrap = onAiWrap,
                onShowLandscape = {
                    // Only request landscape once, and only while the screen is resumed.
                    if (!landscapeRequested && lifecycleOwner.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        onLandscapeRequestedChange(true)
                    }
                },
                onAction = onAction,
                rendererContent = rendererContent,
                rendererManagesSnapshot = rendererManagesSnapshot
            )
        }
    }
}

private const val AppearanceReferenceAspectRatio = 0.5552486f

// Factory paint presets as ARGB colours.
internal val iosPaintPresets: List<FactoryPaintOption> = listOf(
    FactoryPaintOption("tesla-pearl-white", "珍珠白（多涂层）车漆", 0xFFF2F2F2),
    FactoryPaintOption("tesla-quicksilver", "快银车漆", 0xFFC7C7C7),
    FactoryPaintOption("tesla-stealth-gray", "星空灰车漆", 0xFF36363F),
    FactoryPaintOption("tesla-marine-blue", "海洋蓝车漆", 0xFF09234F),
    FactoryPaintOption("tesla-ultra-red", "烈焰红车漆", 0xFFA70000),
    FactoryPaintOption("tesla-diamond-black", "星钻黑车漆", 0xFF151515)
)

/**
 * These are read once, when this file's top-level values are first initialised.
 */
private val OverlayBackground: Color = MaodouColors.overlayBackground
private val SectionText: Color = MaodouColors.sectionHeaderText
private val SubtleBorder: Color = MaodouColors.subtleBorder
private val OptionBorder: Color = MaodouColors.vehicleOptionBorder
