package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import com.telnovel.tesla.R
import kotlinx.coroutines.flow.StateFlow

// The part of ProductionVehicleRenderer that draws the vehicle appearance, covering the live
// renderer with a cached snapshot that fades out once the renderer is ready.
// Members used here but declared in other parts:
//   private val initialSnapshotPending: Boolean
//   private val persistingSnapshot: Boolean
//   private val homeSnapshotCameraActive: Boolean
//   private val snapshotCaptureCover: Bitmap?
//   private fun appearanceSnapshotKey(width: Int, height: Int): VehicleAppearanceSnapshotKey
//   internal fun applySnapshotAlpha(f: Float, scope: GraphicsLayerScope)
//   internal fun applyCoverLayer(f: Float, bitmap: Bitmap?, renderer: ProductionVehicleRenderer, scope: GraphicsLayerScope)
//   internal fun syncPersistence(renderer: ProductionVehicleRenderer, z: Boolean)
//   internal fun recordSize(state: MutableState<IntSize>, size: IntSize)
//   @Composable private fun RenderSurface(modifier: Modifier, onPreviewTap: (() -> Unit)?)
class ProductionVehicleRenderer(
    private val snapshotCache: VehicleAppearanceSnapshotCache,
    private val statusUpdates: StateFlow<VehicleAppearanceRendererStatus>,
) : VehicleAppearanceRenderer {
    @Composable
    private fun AppearanceContent(
        modifier: Modifier,
        onPreviewTap: (() -> Unit)?,
    ) {
        val status = statusUpdates.collectAsState().value
        val isReady = status.availability == VehicleAppearanceRendererAvailability.READY
        // Until the first onSizeChanged, the key is built from a 0×0 size.
        val size = remember { mutableStateOf(IntSize.Zero) }
        val snapshotKey = appearanceSnapshotKey(size.value.width, size.value.height)
        // A new key (for example, after a resize) resets the frame to null until the effect loads
        // the frame for that key.
        val cachedFrame = remember(snapshotKey) { mutableStateOf<Bitmap?>(null) }

        LaunchedEffect(snapshotKey) {
            cachedFrame.value = snapshotCache.frameFor(snapshotKey)
        }

        val snapshotAlphaState = animateFloatAsState(
            targetValue = if (isReady) 0f else 1f,
            animationSpec = if (isReady) tween(durationMillis = 120) else snap(),
            label = "appearanceSnapshotAlpha",
        )
        // While the home snapshot camera is active or the renderer is not ready, the cover stays
        // fully opaque. Otherwise it fades from 1 to 0 over 120 ms; losing readiness snaps it back
        // to 1 at once.
        val snapshotAlpha = if (homeSnapshotCameraActive || !isReady) {
            1f
        } else {
            snapshotAlphaState.value
        }
        // Persisting is allowed only once the cover has fully faded, and not while a persist is
        // already running or the initial snapshot is pending.
        val shouldPersistSnapshot = isReady &&
            snapshotAlpha == 0f &&
            !persistingSnapshot &&
            !initialSnapshotPending
        // Runs after each committed composition, so persistence follows the state that was
        // actually shown.
        SideEffect {
            syncPersistence(this, shouldPersistSnapshot)
        }
        val showInitialCover = snapshotAlpha > 0f

        Box(
            modifier = modifier.onSizeChanged {
                recordSize(size, it)
            },
            contentAlignment = Alignment.TopStart,
        ) {
            RenderSurface(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { applySnapshotAlpha(snapshotAlpha, this@graphicsLayer) },
                onPreviewTap = onPreviewTap.takeIf { shouldPersistSnapshot },
            )
            if (showInitialCover) {
                // A capture cover wins over the cached frame; if both are null, the default
                // drawable is shown.
                val coverSnapshotBitmap = snapshotCaptureCover ?: cachedFrame.value
                val coverSnapshotPainter = coverSnapshotBitmap?.let {
                    remember(it) { BitmapPainter(it.asImageBitmap()) }
                }
                val coverSnapshotModifier = Modifier
                    .fillMaxSize()
                    .appearanceSnapshotTap(onPreviewTap)
                    .graphicsLayer { applyCoverLayer(snapshotAlpha, coverSnapshotBitmap, this@ProductionVehicleRenderer, this@graphicsLayer) }
                Image(
                    painter = coverSnapshotPainter ?: painterResource(R.drawable.vehicle_appearance_default_snapshot),
                    contentDescription = "车辆外观加载快照",
                    contentScale = ContentScale.Fit,
                    modifier = coverSnapshotModifier,
                )
            }
        }
    }
}
