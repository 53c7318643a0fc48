package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.view.TextureView
import androidx.compose.ui.unit.IntSize
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer
import com.telnovel.tesla.vehiclelab.containsRenderedVehicle
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductionVehicleRenderer(
    context: Context,
    private val snapshotCache: VehicleAppearanceSnapshotCache,
    private val interactive: Boolean = false,
) : VehicleAppearanceRenderer {
    /**
     * SupervisorJob keeps one failed capture from cancelling the others, and Main.immediate keeps
     * TextureView access on the main thread.
     */
    private val snapshotScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var scene: VehicleLabRenderer? = null
    private var snapshotGeneration = -1
    private var snapshotSize: IntSize = IntSize.Zero
    private var snapshotCaptureToken = 0
    private var startupSnapshotToken = 0
    private var surfaceGeneration = 0
    private var generation = 0
    private var released = false

    // Whether a home startup snapshot request still matches the renderer's latest state.
    private fun isCurrentInitialHomeStartupSnapshot(
        modelGeneration: Int,
        surfaceToken: Int,
        startupToken: Int,
        key: VehicleAppearanceSnapshotKey,
    ): Boolean = !released &&
        modelGeneration == generation &&
        surfaceToken == surfaceGeneration &&
        startupToken == startupSnapshotToken &&
        key == homeStartupSnapshotKey()

    private fun captureAppearanceSnapshot(): Bitmap? {
        if (released || !interactive) return null
        if (status.availability != VehicleAppearanceRendererAvailability.READY) return null
        val textureView = scene?.surface as? TextureView ?: return null
        if (!textureView.isAvailable || textureView.width <= 0 || textureView.height <= 0) return null
        if (!renderedAppearanceMatches(appearanceSnapshotKey(textureView.width, textureView.height))) return null
        // A 64x64 probe checks for a rendered vehicle before the full-size copy; the finally block
        // recycles the probe even if the check throws.
        val probe = textureView.getBitmap(64, 64) ?: return null
        val hasRenderedVehicle = try {
            val pixels = IntArray(probe.width * probe.height)
            probe.getPixels(pixels, 0, probe.width, 0, 0, probe.width, probe.height)
            containsRenderedVehicle(pixels, true)
        } finally {
            probe.recycle()
        }
        if (!hasRenderedVehicle) return null
        // Downscales to fit within 1206x2172 and never upscales; a 2412x4344 view gives min(1,
        // 0.5, 0.5) = 0.5, so 1206x2172.
        val longEdgeScale = minOf(1f, 1206f / textureView.width.toFloat(), 2172f / textureView.height.toFloat())
        return textureView.getBitmap(
            (textureView.width * longEdgeScale).toInt().coerceAtLeast(1),
            (textureView.height * longEdgeScale).toInt().coerceAtLeast(1),
        )
    }

    suspend fun captureAiWrapShareImage(): Bitmap? = withContext(Dispatchers.Main.immediate) {
        if (status.availability != VehicleAppearanceRendererAvailability.READY) return@withContext null
        awaitRenderedFrame()
        val textureView = scene?.surface as? TextureView ?: return@withContext null
        if (!textureView.isAvailable || textureView.width <= 0 || textureView.height <= 0) return@withContext null
        val probe = textureView.getBitmap(64, 64) ?: return@withContext null
        val hasRenderedVehicle = try {
            val pixels = IntArray(probe.width * probe.height)
            probe.getPixels(pixels, 0, probe.width, 0, 0, probe.width, probe.height)
            containsRenderedVehicle(pixels, true)
        } finally {
            probe.recycle()
        }
        if (!hasRenderedVehicle) return@withContext null
        val longEdgeScale = minOf(1f, 1206f / textureView.width.toFloat(), 2172f / textureView.height.toFloat())
        textureView.getBitmap(
            (textureView.width * longEdgeScale).toInt().coerceAtLeast(1),
            (textureView.height * longEdgeScale).toInt().coerceAtLeast(1),
        )
    }

    private fun rememberInitialAppearanceSnapshot() {
        if (!interactive) return
        val size = currentSurfaceSize()
        if (snapshotGeneration == surfaceGeneration && snapshotSize == size) return
        val targetGeneration = surfaceGeneration
        val snapshotKey = appearanceSnapshotKey(size.width, size.height)
        val targetModelGeneration = generation
        val captureToken = snapshotCaptureToken + 1
        // The token and size are recorded before launching, so repeat calls are skipped and any
        // earlier job sees it is stale.
        snapshotCaptureToken = captureToken
        snapshotGeneration = targetGeneration
        snapshotSize = size
        setInitialSnapshotPending(true)
        snapshotScope.launch {
            try {
                awaitRenderedFrame()
                // State is checked again after the suspension because the surface, model or
                // capture token may have changed while waiting for a frame.
                if (
                    released ||
                    targetGeneration != surfaceGeneration ||
                    targetModelGeneration != generation ||
                    captureToken != snapshotCaptureToken ||
                    size != currentSurfaceSize()
                ) return@launch
                if (snapshotKey != appearanceSnapshotKey(size.width, size.height)) return@launch
                captureAppearanceSnapshot()?.let { snapshotCache.rememberFrame(snapshotKey, it) }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                // A failed capture is skipped and leaves the cache unchanged.
            } finally {
                // Only the newest capture clears the pending flag, so an older job that finishes
                // late cannot clear it while a newer capture is still running.
                if (captureToken == snapshotCaptureToken) setInitialSnapshotPending(false)
            }
        }
    }

    private fun currentSurfaceSize(): IntSize {
        return scene?.surface?.let { surface -> IntSize(surface.width, surface.height) } ?: IntSize.Zero
    }

    fun setPresentationScale(scale: Float) {
        if (currentPresentationScale == scale) return
        currentPresentationScale = scale
        // Setting -1 makes the next rememberInitialAppearanceSnapshot call capture again unless
        // surfaceGeneration is also -1.
        snapshotGeneration = -1
        scene?.setPresentationScale(scale)
    }
}
