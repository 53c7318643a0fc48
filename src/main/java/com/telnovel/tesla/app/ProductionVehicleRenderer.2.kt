package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.view.TextureView
import com.telnovel.tesla.vehiclelab.LabChargingState
import com.telnovel.tesla.vehiclelab.homeVehicleSnapshotCrop
import com.telnovel.tesla.vehiclelab.containsRenderedVehicle
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

class ProductionVehicleRenderer(
    private val context: Context,
    private val snapshotCache: VehicleAppearanceSnapshotCache,
    private val interactive: Boolean,
    private val appearanceRevision: Int,
) : VehicleAppearanceRenderer {
    private var scene: VehicleLabRenderer? = null
    private var chargingState: LabChargingState? = null
    private var chargingPowerKilowatts: Float? = null
    private var dashboardPose = false
    private var dashboardReturning = false
    private var dashboardWheelDirection = 0
    private var generation = 0
    private var settledHomeFrames = 0
    private var emptyStateCapture = false
    private var released = false

    private fun captureHomeStartupSnapshot(
        key: VehicleAppearanceSnapshotKey,
    ): Bitmap? {
        if (released ||
            status.availability != VehicleAppearanceRendererAvailability.READY ||
            !renderedAppearanceMatches(key)
        ) return null
        val view = scene?.surface as? TextureView ?: return null
        if (!view.isAvailable || view.width <= 0 || view.height <= 0) return null
        val maxWidth = 1_206f
        val maxHeight = 2_172f
        // Caps the capture without upscaling. A 2412x4344 view gives scale 0.5 and a 1206x2172
        // bitmap. A smaller view keeps scale 1.
        val scale = minOf(1f, maxWidth / view.width, maxHeight / view.height)
        // Truncation could give 0 on a tiny view, and a bitmap needs at least 1 pixel.
        val width = (view.width * scale).toInt().coerceAtLeast(1)
        val height = (view.height * scale).toInt().coerceAtLeast(1)
        val bitmap = view.getBitmap(width, height) ?: return null
        val crop = homeVehicleSnapshotCrop(bitmap.width, bitmap.height)
        val vehicleOnly = Bitmap.createBitmap(
            bitmap,
            crop[0],
            crop[1],
            crop[2],
            crop[3],
        )
        val exactSize = Bitmap.createScaledBitmap(
            vehicleOnly,
            key.width,
            key.height,
            true,
        )
        // Android may return the source bitmap itself when the crop covers it all or the scale
        // keeps its size, so recycle only a distinct copy.
        if (vehicleOnly !== bitmap && vehicleOnly !== exactSize) vehicleOnly.recycle()
        if (bitmap !== exactSize) bitmap.recycle()
        // A small thumbnail is enough to check that the vehicle was actually drawn.
        val thumbnail = Bitmap.createScaledBitmap(exactSize, 64, 36, true)
        val pixels = IntArray(thumbnail.width * thumbnail.height)
        thumbnail.getPixels(
            pixels,
            0,
            thumbnail.width,
            0,
            0,
            thumbnail.width,
            thumbnail.height,
        )
        val containsRenderedVehicle = containsRenderedVehicle(pixels, requireBase = true)
        thumbnail.recycle()
        // A frame without the vehicle is dropped, so a blank snapshot is never returned.
        if (!containsRenderedVehicle) {
            exactSize.recycle()
            return null
        }
        return exactSize
    }

    private fun restoreHomeState() {
        emptyStateCapture = false
        scene?.setCharging(chargingState, chargingPowerKilowatts, settle = false)
        settledHomeFrames = 0
        applyHomeControls(animated = false)
        // The dashboard pose is reapplied after the home controls, animated only when not
        // returning.
        if (dashboardPose) scene?.setDashboardPose(active = true, animated = !dashboardReturning)
        scene?.setWheelRolling(dashboardWheelDirection)
    }

    suspend fun observeWidgetStartupSnapshot(landscape: Boolean) {
        if (interactive) return
        combine(
            TodayTripWidgetStore.appearanceEpochUpdates,
            VehicleAppearanceSnapshotCache.frameUpdates,
        ) { _, _ -> }.collectLatest { bindWidgetStartupSnapshot(landscape) }
    }

    private suspend fun bindWidgetStartupSnapshot(landscape: Boolean) {
        if (released || appearanceRevision != Vehicle3DAppearanceStore.revision.value) return
        val renderGeneration = generation
        val key = homeStartupSnapshotKey(landscape)
        val epoch = TodayTripWidgetStore.captureAppearanceEpoch(context, key) ?: return
        // The widget already shows this key's image.
        if (TodayTripWidgetStore.readAppearance(context) == key.fileName()) return
        // State may have changed while the calls above ran. Bind only if the frame is verified and
        // the renderer, generation, revision and key are still the ones this call started with.
        if (!snapshotCache.hasVerifiedFrame(key) || released ||
            generation != renderGeneration ||
            appearanceRevision != Vehicle3DAppearanceStore.revision.value ||
            key != homeStartupSnapshotKey(landscape)
        ) return
        TodayTripWidgetStore.rememberAppearance(
            context = context,
            key = key,
            epoch = epoch,
            appearanceRevision = appearanceRevision,
        )
    }

}
