/*
 * Renders the dashboard map from a theme data snapshot and builds the spoken description for a
 * navigation readout. When active and given a non-blank key, it shows the live map surface, fed
 * with coordinates, marker, destination and route from dashboardMapInput. Otherwise it shows the
 * last captured backdrop while the fold state is FOLDING, or a configuration message if the map is
 * active. Backdrop captures are held in a bitmap state tied to mapKey and are still forwarded to
 * the caller's callback.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
fun DashboardMapCanvas(
    snapshot: ThemeDataSnapshot,
    mapKey: String,
    active: Boolean,
    speedUnit: SpeedUnitPreference,
    twoThirdsAnchor: Boolean = false,
    onBackdropSnapshot: ((Bitmap) -> Unit)? = null,
    centerIndicator: Boolean = false,
) {
    val fold = LocalDashboardMapFold.current
    // Keying remember on mapKey resets the stored capture to null whenever the key changes, so a
    // backdrop captured under another key is never shown.
    var bitmap by remember(mapKey) { mutableStateOf<ImageBitmap?>(null) }
    // While the map is folding, the last captured backdrop stands in for the live surface.
    val frozenBitmap = bitmap.takeIf { fold == DashboardMapFold.FOLDING }
    val mapInput = dashboardMapInput(snapshot, twoThirdsAnchor, centerIndicator = centerIndicator)
    // A blank key skips the live map even when active.
    if (active && mapKey.isNotBlank()) {
        DashboardNativeThemeSurface {
            BaiduMapSurface(
                userSegment = mapKey,
                coordinate = mapInput.coordinate,
                modifier = Modifier.fillMaxSize(),
                markerCoordinate = mapInput.markerCoordinate,
                followMarker = true,
                destination = mapInput.destination,
                navigatingRoute = mapInput.route,
                onBackdropSnapshot = if (fold == DashboardMapFold.DISABLED) {
                    onBackdropSnapshot
                } else {
                    { captured ->
                        bitmap = captured.asImageBitmap()
                        onBackdropSnapshot?.invoke(captured)
                    }
                },
                dashboardInput = mapInput,
                speedUnit = speedUnit,
            )
        }
    } else if (frozenBitmap != null) {
        // FillBounds stretches the frozen frame to the full area, ignoring aspect ratio.
        Image(
            bitmap = frozenBitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
    } else if (active) {
        // Only reached when active, the key is blank and no frozen frame exists.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            MaodouText(text = "请配置百度地图 Android AK", color = MaodouColors.dimText)
        }
    }
}

internal fun navigationReadoutSemantics(
    readout: DashboardNavigationReadout,
    semantics: SemanticsPropertyReceiver,
) {
    // The title and value are joined by a full-width comma, so title "A" and value "3" give "A，3".
    semantics.contentDescription = buildString {
        append(readout.title)
        append("，")
        append(readout.value)
    }
}
