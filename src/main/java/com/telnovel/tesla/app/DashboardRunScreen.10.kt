/*
 * Renders the dashboard's navigation map and a row of navigation readouts that can sit on a glass
 * card over it. mapContent returns a composable taking an access token that draws BaiduMapSurface;
 * when a capture is wanted, it passes a callback that writes each map bitmap into a shared
 * MutableState. recordNavigationMapBackdrop reads that same state and records the bitmap into a
 * GraphicsLayer, which DashboardMapNavigationSummary can receive as the backdrop for its card. The
 * summary appears only after it has stayed presentable for 300 ms while the lifecycle is resumed.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.ui.components.FrostedGlassSurface
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouFonts
import kotlinx.coroutines.delay

// Map content of the navigation map card; hands captured map bitmaps to the given state.
private fun mapContent(
    input: DashboardMapInput,
    state: DashboardRunUiState,
    fold: DashboardMapFold,
    navigationReadouts: List<DashboardNavigationReadout>,
    navigationMapBitmap: MutableState<ImageBitmap?>,
): @Composable (String) -> Unit = { accessToken: String ->
    val coordinate = input.coordinate
    val markerCoordinate = input.markerCoordinate
    val route = input.route
    val destination = input.destination
    val speedUnit = state.speedUnit
    val onMapBitmapReady = if (fold == DashboardMapFold.DISABLED && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || navigationReadouts.isEmpty())) {
        // No capture callback is passed only when the fold is DISABLED and either the SDK is below
        // S or there are no readouts. For example, DISABLED on SDK 33 with an empty list gives
        // null, while any other fold value always gets a callback.
        null
    } else {
        // Keyed on the state object, so the same lambda is reused across recompositions and a new
        // one is built only for a different state object.
        remember(navigationMapBitmap) {
            { bitmap: Bitmap ->
                navigationMapBitmap.value = bitmap.asImageBitmap()
            }
        }
    }
    BaiduMapSurface(
        accessToken = accessToken,
        coordinate = coordinate,
        modifier = Modifier.fillMaxSize(),
        markerCoordinate = markerCoordinate,
        fallbackToMarkerWhenVehicleOverlayUnavailable = true,
        destination = destination,
        route = route,
        onMapBitmapReady = onMapBitmapReady,
        mapInput = input,
        speedUnit = speedUnit,
    )
}

// Records the captured map bitmap, stretched to the canvas size, into the backdrop layer.
private fun DrawScope.recordNavigationMapBackdrop(
    navigationMapBitmap: MutableState<ImageBitmap?>,
    backdrop: GraphicsLayer,
) {
    val bitmap = navigationMapBitmap.value
    // The state is null until the first bitmap arrives, and in that case the layer is not recorded
    // at all.
    if (bitmap != null) {
        record(backdrop) {
            // The bitmap is stretched to the canvas, ignoring its aspect ratio, and toInt
            // truncates, so a width of 1079.6 becomes 1079.
            drawImage(bitmap, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
        }
    }
}

@Composable
fun DashboardMapNavigationSummary(
    readouts: List<DashboardNavigationReadout>,
    active: Boolean,
    scale: Float,
    contentScale: Float,
    modifier: Modifier,
    backdrop: GraphicsLayer?,
    backdropPosition: Offset = Offset.Zero,
) {
    // Collecting the lifecycle state makes a drop below RESUMED recompose and hide the summary.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    val canPresent = active && lifecycleState.isAtLeast(Lifecycle.State.RESUMED) && readouts.isNotEmpty()
    // Keyed on canPresent, so visibility resets to false whenever canPresent changes and every new
    // presentable period waits the full delay again.
    var summaryVisible by remember(canPresent) { mutableStateOf(false) }
    // Shows the summary only after it has stayed presentable for a short moment.
    LaunchedEffect(canPresent) {
        if (canPresent) {
            // If canPresent turns false within 300 ms, the effect is cancelled and visibility
            // never becomes true.
            delay(300L)
            summaryVisible = true
        }
    }
    // Checking canPresent again hides the row in the same composition in which it stops being
    // presentable, without waiting for the reset state.
    if (canPresent && summaryVisible) {
        // The radius is half the 41 dp height, so the ends are fully round; with scale 2 the row
        // is 82 dp tall with a 41 dp radius.
        val shape = RoundedCornerShape(20.5.dp * scale)
        // Dividing by the system font scale cancels the user's font size setting: with
        // contentScale 1 and fontScale 1.3, 21 sp becomes about 16.15 sp, which still renders at
        // 21 dp.
        val fontScale = contentScale / LocalDensity.current.fontScale
        Row(
            modifier = modifier
                .padding(6.dp)
                .fillMaxWidth()
                .height(41.dp * scale)
                .maodouGlassCard(shape, backdrop, backdropPosition, surface = FrostedGlassSurface.Overlay)
                .padding(horizontal = 12.dp * scale, vertical = 5.dp * scale),
            horizontalArrangement = Arrangement.spacedBy(5.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (readout in readouts) {
                // Equal weights give every readout the same width. Text shrinks in 0.5 sp steps
                // from 21 to 10.5 to fit on one line, and tabular figures keep digits at a fixed
                // width so changing values do not shift.
                MaodouText(
                    readout.value,
                    Modifier
                        .weight(1f)
                        .semantics { contentDescription = readout.value },
                    Color.White,
                    TextAutoSize.StepBased(
                        minFontSize = (10.5f * fontScale).sp,
                        maxFontSize = (21f * fontScale).sp,
                        stepSize = 0.5.sp,
                    ),
                    (21f * fontScale).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}
