package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext

class ProductionVehicleRenderer(
    private val context: Context,
    private val interactive: Boolean,
    private val snapshotCache: VehicleAppearanceSnapshotCache
) : VehicleAppearanceRenderer {
    private var generation = 0
    private var released = false
    private var scene: VehicleLabRenderer? = null
    private var surfaceGeneration = 0

    suspend fun persistAppearanceSnapshot() {
        withContext(Dispatchers.Main.immediate) {
            // Only a live interactive renderer persists snapshots.
            if (released || !interactive) return@withContext
            setPersistingSnapshot(true)
            scene?.setAutomaticRotation(false)
            scene?.setInteractionEnabled(false)
            scene?.resetCamera()
            try {
                awaitRenderedFrame()
                val size = currentSurfaceSize
                val frame = captureAppearanceSnapshot() ?: return@withContext
                snapshotCache.rememberFrame(appearanceSnapshotKey(size.width, size.height), frame)
                setSnapshotCaptureCover(frame)
                // Captured only after the first frame, so the checks below catch any change made
                // while the home-camera frame renders.
                val startGeneration = generation
                val startSurfaceGeneration = surfaceGeneration
                val key = homeStartupSnapshotKey()
                val epoch = TodayTripWidgetStore.captureAppearanceEpoch(context, key)
                val revision = Vehicle3DAppearanceStore.revision.value
                // Render one frame from the home camera so the startup snapshot can be stored.
                setHomeSnapshotCameraActive(true)
                scene?.reset()
                scene?.setHomeSnapshotCamera(true)
                try {
                    awaitRenderedFrame()
                    // Only store the frame if nothing about the surface or appearance changed meanwhile.
                    if (!released &&
                        startGeneration == generation &&
                        startSurfaceGeneration == surfaceGeneration &&
                        size == currentSurfaceSize &&
                        key == homeStartupSnapshotKey()
                    ) {
                        val homeFrame = captureHomeStartupSnapshot(key)
                        if (homeFrame != null) {
                            // The frame is recycled even if rememberFrame throws.
                            try {
                                snapshotCache.rememberFrame(key, homeFrame)
                            } finally {
                                homeFrame.recycle()
                            }
                            // The key is checked again so the widget record is only written for
                            // the appearance that is still current.
                            if (!released && key == homeStartupSnapshotKey()) {
                                TodayTripWidgetStore.rememberAppearance(context, key, epoch, revision)
                            }
                        }
                    }
                } finally {
                    // After release the scene is no longer restored or drawn.
                    if (!released) {
                        scene?.setHomeSnapshotCamera(false)
                        scene?.setPresentationScale(currentPresentationScale)
                        awaitRenderedFrame()
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // A frame that never arrives just skips the snapshot.
            } catch (e: CancellationException) {
                // Must stay after the TimeoutCancellationException catch, which is a subtype, and
                // before the Exception catch, so real cancellation still propagates.
                throw e
            } catch (e: Exception) {
                // Snapshot persistence is best effort.
            } finally {
                // Runs on every exit, including the early return when no frame is captured and
                // cancellation, so the cover and persisting flag never stay set.
                setHomeSnapshotCameraActive(false)
                setSnapshotCaptureCover(null)
                setPersistingSnapshot(false)
            }
        }
    }
}
