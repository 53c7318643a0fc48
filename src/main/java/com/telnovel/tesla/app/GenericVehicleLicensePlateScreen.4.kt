package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun PlateVehiclePreview(
    plateConfiguration: GenericVehiclePlateConfiguration,
    isPlateModelLoading: Boolean,
    renderPlate: @Composable (GenericVehiclePlateConfiguration, Modifier) -> Unit,
) {
    // For example, 300dp of width gives 210dp; 600dp would give 420dp, so 360dp is used.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Preview height follows 70% of the available width, capped at 360dp.
        val previewHeight = (maxWidth * 0.7f).coerceAtMost(360.dp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(previewHeight)
                .testTag("plateVehiclePreview"),
            contentAlignment = Alignment.TopStart,
        ) {
            renderPlate(plateConfiguration, Modifier.fillMaxSize())
            // Declared after renderPlate so the Box draws the spinner on top of the plate.
            if (isPlateModelLoading) {
                val loadingText = stringResource(R.string.generic_plate_model_loading)
                // Keyed on the text so the semantics lambda is rebuilt only when the localized
                // string changes.
                val onLoading = remember(loadingText) {
                    { semanticsReceiver: SemanticsPropertyReceiver -> loadingDescription(loadingText, semanticsReceiver) }
                }
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(24.dp)
                        .semantics(properties = onLoading),
                    color = MaodouColors.primaryText,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

@Composable
private fun PlatePreviewColumn(
    statusText: String?,
    isPlateModelLoading: Boolean,
    plateConfiguration: GenericVehiclePlateConfiguration,
    previewBitmap: Bitmap?,
    isPreviewRenderLoading: Boolean,
    isPreviewRenderFailed: Boolean,
    isRenderStatus: Boolean,
    onRetryRender: () -> Unit,
    isRetryLocked: Boolean,
    renderRetryCount: MutableIntState,
    renderPlate: @Composable (GenericVehiclePlateConfiguration, Modifier) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(top = 8.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PlateVehiclePreview(
            plateConfiguration = plateConfiguration,
            isPlateModelLoading = isPlateModelLoading,
            renderPlate = renderPlate,
        )
        // The fixed 56dp height keeps the layout from shifting between bitmap, spinner and empty
        // states.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            contentAlignment = Alignment.Center,
        ) {
            previewBitmap?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // The spinner shows only while no bitmap exists, so an earlier bitmap stays visible
            // during a re-render.
            if (previewBitmap == null && isPreviewRenderLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaodouColors.primaryText,
                    strokeWidth = 2.dp,
                )
            }
        }
        // A render failure replaces statusText, so a failure message is shown even when statusText
        // is null.
        val renderStatusText = if (isPreviewRenderFailed) {
            stringResource(R.string.generic_plate_preview_failed)
        } else {
            statusText
        }
        if (renderStatusText != null) {
            MaodouText(
                renderStatusText,
                color = MaodouColors.secondaryText,
                fontSize = 13.sp,
            )
            // The retry button only appears under a status line; if both the failure text and
            // statusText are absent, neither is shown.
            if (isPreviewRenderFailed || isRenderStatus) {
                TextButton(
                    onClick = remember(onRetryRender) {
                        {
                            // The count rises before onRetryRender runs, once per click, so
                            // whatever the callback reads from renderRetryCount already includes
                            // this attempt.
                            renderRetryCount.intValue += 1
                            onRetryRender()
                        }
                    },
                    enabled = !isRetryLocked,
                ) {
                    Text(stringResource(R.string.game_settings_edit_cancel))
                }
            }
        }
    }
}

/**
 * Gives the loading spinner the localized loading text as its accessibility description.
 */
private fun loadingDescription(text: String, properties: SemanticsPropertyReceiver) {
    properties.contentDescription = text
}
