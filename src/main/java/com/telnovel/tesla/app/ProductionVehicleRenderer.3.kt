package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

// This excerpt shows part of ProductionVehicleRenderer. It covers the routine that decides whether
// to capture the home startup snapshot and the coroutine that captures and stores it.
// Members used here, declared in other parts:
//   private fun currentSurfaceSize(): IntSize
//   private fun setHomeStartupSnapshotPending(pending: Boolean)
//   private fun homeStartupSnapshotKey(): VehicleAppearanceSnapshotKey (called with its default argument)
//   private fun captureHomeStartupSnapshot(key: VehicleAppearanceSnapshotKey): Bitmap?
//   private fun restoreHomeState()
//   private fun isStartupSnapshotCurrent(modelToken: Int, surfaceToken: Int, captureToken: Int, key: VehicleAppearanceSnapshotKey): Boolean
//   private suspend fun awaitRenderedFrame()
class ProductionVehicleRenderer(
    override val context: Context,
    override val interactive: Boolean,
) : VehicleAppearanceRenderer {
    private val snapshotCache = VehicleAppearanceSnapshotCache.instance(context)
    private val snapshotScope: CoroutineScope = MainScope()
    /**
     * Read once at construction. The widget appearance is recorded only while the store revision
     * still equals this value, so a store change after construction stops it.
     */
    private val appearanceRevision = Vehicle3DAppearanceStore.revision.value
    private var scene: VehicleLabRenderer? = null

    private var dashboardPose = false
    private var emptyStateCapture = false

    private var generation = 0

    private var surfaceGeneration = 0

    private var startupSnapshotToken = 0

    private var startupSnapshotGeneration = 0

    private var startupSnapshotSurface = 0

    private fun rememberInitialHomeStartupSnapshot() {
        // Interactive renderers never capture a startup snapshot.
        if (interactive) return
        val targetGeneration = generation
        val targetSurfaceGeneration = surfaceGeneration
        if (startupSnapshotGeneration == targetGeneration &&
            startupSnapshotSurface == targetSurfaceGeneration
        ) return
        val target = currentSurfaceSize()
        val key = homeStartupSnapshotKey()
        // The epoch and revision are read at request time, before the coroutine runs.
        val widgetEpoch =
            TodayTripWidgetStore.captureAppearanceEpoch(context, key)
        val widgetRevision = Vehicle3DAppearanceStore.revision.value
        val captureGeneration = startupSnapshotToken
        // The pair is marked before launching, so a repeat call for the same generation and
        // surface returns early. A failed capture is not retried for that pair.
        startupSnapshotGeneration = targetGeneration
        startupSnapshotSurface = targetSurfaceGeneration
        snapshotScope.launch {
            try {
                val cachedFrame = snapshotCache.frameFor(key)
                if (cachedFrame != null) {
                    // A cached frame only shows a snapshot exists. It is recycled at once and
                    // nothing is captured.
                    cachedFrame.recycle()
                    if (
                        isStartupSnapshotCurrent(
                            targetGeneration,
                            targetSurfaceGeneration,
                            captureGeneration,
                            key,
                        ) &&
                        appearanceRevision == widgetRevision
                    ) {
                        TodayTripWidgetStore.rememberAppearance(
                            context,
                            key,
                            widgetEpoch,
                            widgetRevision,
                        )
                    }
                    return@launch
                }
                if (
                    !isStartupSnapshotCurrent(
                        targetGeneration,
                        targetSurfaceGeneration,
                        captureGeneration,
                        key,
                    )
                ) return@launch
                setHomeStartupSnapshotPending(true)
                // The finally block restores home state only when this flag is set, so returns
                // before this line leave the scene untouched.
                emptyStateCapture = true
                scene?.setInteractionEnabled(false)
                scene?.reset()
                scene?.setWheelRolling(0)
                awaitRenderedFrame()
                // Tokens, surface size and key are checked again because any of them may change
                // while awaiting the frame.
                if (
                    !isStartupSnapshotCurrent(
                        targetGeneration,
                        targetSurfaceGeneration,
                        captureGeneration,
                        key,
                    ) ||
                    target != currentSurfaceSize() ||
                    key != homeStartupSnapshotKey()
                ) return@launch
                val frame = captureHomeStartupSnapshot(key) ?: return@launch
                try {
                    snapshotCache.rememberFrame(key, frame)
                } finally {
                    // The frame is recycled even when rememberFrame throws.
                    frame.recycle()
                }
                if (
                    isStartupSnapshotCurrent(
                        targetGeneration,
                        targetSurfaceGeneration,
                        captureGeneration,
                        key,
                    ) &&
                    appearanceRevision == widgetRevision
                ) {
                    TodayTripWidgetStore.rememberAppearance(
                        context,
                        key,
                        widgetEpoch,
                        widgetRevision,
                    )
                }
            } catch (e: TimeoutCancellationException) {
                // Snapshot capture is best effort; a timeout is ignored.
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Snapshot capture is best effort; a failure is ignored.
            } finally {
                if (
                    isStartupSnapshotCurrent(
                        targetGeneration,
                        targetSurfaceGeneration,
                        captureGeneration,
                        key,
                    ) &&
                    emptyStateCapture
                ) {
                    restoreHomeState()
                    try {
                        awaitRenderedFrame()
                    } catch (e: TimeoutCancellationException) {
                        // The home state is handed back even without a rendered frame.
                    }
                    // Checked again because awaitRenderedFrame suspended.
                    if (
                        isStartupSnapshotCurrent(
                            targetGeneration,
                            targetSurfaceGeneration,
                            captureGeneration,
                            key,
                        )
                    ) {
                        setHomeStartupSnapshotPending(false)
                        // Interaction stays off while the dashboard pose is active.
                        scene?.setInteractionEnabled(!dashboardPose)
                    }
                }
            }
        }
    }

}
