package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

private fun vehiclePaintWheelBitmap(side: Int): Bitmap {
    val pixels = IntArray(side * side)
    // (side - 1) / 2 centres on pixel centres, e.g. side 4 gives 1.5, so the disc is symmetric.
    val center = (side - 1) / 2.0
    val radius = side / 2.0
    for (y in 0 until side) {
        for (x in 0 until side) {
            val dx = x - center
            val dy = y - center
            val distance = sqrt(dx * dx + dy * dy)
            // Pixels outside the circle keep 0, which is fully transparent in ARGB_8888.
            if (distance > radius) continue
            // atan2 gives -π..π, so adding 1 and taking % 1 maps the angle to 0..1 before scaling
            // to six sectors. For example, -π/2 gives -0.25, then 0.75, then 4.5, which is sector
            // 4.
            val h = ((atan2(dy, dx) / (2.0 * PI) + 1.0) % 1.0) * 6.0
            val sector = floor(h).toInt()
            val f = h - sector
            val saturation = distance / radius
            val r = when (sector) {
                0 -> 1.0; 1 -> 1.0 - f; 2 -> 0.0; 3 -> 0.0; 4 -> f; 5 -> 1.0; else -> 0.0
            }
            val g = when (sector) {
                0 -> f; 1 -> 1.0; 2 -> 1.0; 3 -> 1.0 - f; 4 -> 0.0; else -> 0.0
            }
            val b = when (sector) {
                0 -> 0.0; 1 -> 0.0; 2 -> f; 3 -> 1.0; 4 -> 1.0; 5 -> 1.0 - f; else -> 0.0
            }
            fun channel(value: Double) =
                (255.0 * (1.0 - saturation * (1.0 - value))).roundToInt()
            pixels[y * side + x] = android.graphics.Color.rgb(
                channel(r),
                channel(g),
                channel(b),
            )
        }
    }
    return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
}

private fun selectWheelColor(position: Offset, width: Int, height: Int, onColor: (Long) -> Unit) {
    val x = position.x - width / 2f
    val y = position.y - height / 2f
    val radius = minOf(width, height) / 2f
    // Taps outside the circle clamp to full saturation instead of failing.
    val saturation = (sqrt(x * x + y * y) / radius).coerceIn(0f, 1f)
    val hue = ((Math.toDegrees(atan2(y.toDouble(), x.toDouble())) + 360.0) % 360.0).toFloat()
    // Opaque colours are negative as Int, so toLong() sign-extends them. The mask keeps only the
    // 32 ARGB bits, so 0xFFFF0000 stays 0xFFFF0000L.
    onColor(android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, 1f)).toLong() and 0xffff_ffffL)
}

@Composable
private fun WrapEditor(
    state: VehicleAppearanceUiState,
    onAction: (VehicleAppearanceAction) -> Unit,
    modifier: Modifier,
    landscape: Boolean = false,
) {
    val wrapGridState = rememberLazyGridState()
    // Requests the next page once the grid shows one of its last four items.
    LaunchedEffect(
        wrapGridState,
        state.selectedWrapCategoryId,
        state.nextWrapCursor,
        state.loadingMoreWraps,
        state.wrapPaginationError,
        state.savePhase,
    ) {
        // The effect restarts whenever a key changes, so paging resumes after loading ends, an
        // error clears or saving finishes.
        if (state.nextWrapCursor == null ||
            state.loadingMoreWraps ||
            state.wrapPaginationError != null ||
            state.savePhase == AppearanceSavePhase.SAVING
        ) {
            return@LaunchedEffect
        }
        // distinctUntilChanged fires only when the grid enters the near-end zone, not on every
        // layout pass.
        snapshotFlow {
            val info = wrapGridState.layoutInfo
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            info.totalItemsCount > 0 && lastVisible >= info.totalItemsCount - 4
        }
            .distinctUntilChanged()
            .collect { nearEnd -> if (nearEnd) onAction(VehicleAppearanceAction.LoadMoreWraps) }
    }
    // While loading or after an error, the grid and footer show instead of the empty message.
    if (state.wraps.isEmpty() && !state.loadingMoreWraps && state.wrapPaginationError == null) {
        CenterPanelMessage("该分类暂无车衣", modifier = modifier)
        return
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .maodouScrollEdge(wrapGridState, 0.dp),
            state = wrapGridState,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(
                state.wraps,
                key = { it.id },
            ) { wrap ->
                WrapSelectionTile(wrap, wrap.id == state.selectedWrapId, landscape) {
                    onAction(VehicleAppearanceAction.SelectWrap(wrap.id))
                }
            }
        }
        when {
            state.loadingMoreWraps -> CenterPanelMessage("加载中…", modifier = Modifier.height(28.dp))
            state.wrapPaginationError != null -> AppearanceRetryMessage(
                onRetry = { onAction(VehicleAppearanceAction.RetryWrapPage) },
                modifier = Modifier.height(28.dp),
            )
        }
    }
}
