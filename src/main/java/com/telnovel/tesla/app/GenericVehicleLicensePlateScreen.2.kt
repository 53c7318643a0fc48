package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.FrostedBackdropSource
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.CoroutineScope

/**
 * Draws content as a full-size backdrop, then overlays a 64dp header and the plate editor on top
 * of it in the same BoxScope.
 */
@Composable
private fun BoxScope.FrostedOverlayHostContent(
    frostedBackdropSource: FrostedBackdropSource,
    backdropLayer: GraphicsLayer,
    content: @Composable () -> Unit,
    onBack: () -> Unit,
    backDisabledState: MutableState<Boolean>,
    initialPlateNumber: String,
    onPlateSaved: (String, String, String, String) -> Unit,
    isEditable: Boolean,
    plateInput: MutableState<String?>,
    regionState: MutableState<String?>,
    confirmState: MutableState<String?>,
    errorState: MutableState<String?>,
    shouldLoadInitialPlate: Boolean,
    onConfirm: (() -> Unit)?,
    focusIndex: MutableIntState,
    repository: GenericVehicleLicensePlateRepository,
    pendingResponse: MutableState<GenericVehicleLicensePlateResponse?>,
    haptic: HapticFeedback,
    coroutineScope: CoroutineScope,
    statusDialog: MutableState<StatusDialogState?>,
    lastSavedValue: MutableState<String?>,
    saveMenuState: MutableState<SaveMenuState?>,
) {
    // The on-screen position is stored with the source each time layout changes, so readers of the
    // source get the layer together with where it sits on screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                frostedBackdropSource.position = coordinates.positionOnScreen()
            }
            .drawWithContent {
                // Capture the content into the backdrop layer, then draw that layer.
                backdropLayer.record {
                    // The qualified receiver is required because drawContent belongs to the outer
                    // ContentDrawScope, not to the scope that record provides.
                    this@drawWithContent.drawContent()
                }
                // Content is drawn only through the layer, so removing this line leaves the
                // backdrop area blank.
                drawLayer(backdropLayer)
            }
    ) {
        content()
    }

    // Only the overlay sees this source; the backdrop Box above is outside the provider.
    CompositionLocalProvider(
        LocalPageWallpaperBackdrop provides frostedBackdropSource
    ) {
        // System-bar padding applies only to the overlay, so the backdrop still fills behind the
        // status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
            ) {
                val backDescription = stringResource(R.string.owner_settings_back)
                // Enabled is derived from backDisabledState on each composition.
                MaodouBackButton(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 16.dp),
                    contentDescription = backDescription,
                    enabled = !isBackDisabled(backDisabledState),
                    onClick = onBack
                )
                MaodouText(
                    text = stringResource(R.string.owner_license_plate),
                    color = MaodouColors.primaryText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            // weight(1f) gives the editor all height left after the 64dp header.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // The final argument passes this BoxWithConstraintsScope so the editor can read
                // the measured constraints.
                boxWithConstraintsContent(
                    initialPlateNumber,
                    onPlateSaved,
                    isEditable,
                    plateInput,
                    regionState,
                    confirmState,
                    errorState,
                    shouldLoadInitialPlate,
                    onConfirm,
                    backDisabledState,
                    focusIndex,
                    repository,
                    pendingResponse,
                    haptic,
                    coroutineScope,
                    onBack,
                    statusDialog,
                    lastSavedValue,
                    saveMenuState,
                    this
                )
            }
        }
    }
}
