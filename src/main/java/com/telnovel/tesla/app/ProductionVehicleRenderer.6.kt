package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telnovel.tesla.model.VehicleModelAsset
import com.telnovel.tesla.vehiclelab.LabChargingState
import com.telnovel.tesla.vehiclelab.VehicleLabAssets
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Renders the vehicle either as interactive appearance content or as a non-interactive home
 * surface; the home-only update methods return early when interactive is true.
 */
internal class ProductionVehicleRenderer(
    private val context: Context,
    selectedModelId: String?,
    private val vin: String,
    private val interactive: Boolean = true,
    dashboardVisible: Boolean = false,
    private val onHomeSnapshot: ((HomeVehicleSnapshotKey, Bitmap) -> Unit)? = null
) : VehicleAppearanceRenderer {
    private val models = VehicleLabAssets.models(context)
    val modelAssets: List<VehicleModelAsset> = models.map(VehicleLabAssets::modelAsset)
    private var model = VehicleLabAssets.start(context, selectedModelId)
    private var currentModelId: String? = model.identifier
    private var currentTemplateId = VehicleLabAssets.templateIdentifier(context, model)
    private val environment = VehicleLabAssets.imageEnvironment(context)
    private var color = VehicleLabAssets.appearanceIdentity(model.identifier)
    private val appearanceRevision = VehicleLabAssets.appearanceRevision(context)
    private val snapshotScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var snapshotGeneration = 0
    private val mutableStatus = MutableStateFlow(
        VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.PREPARING)
    )

    private var chargingState = LabChargingState.STOPPED
    private var chargingPowerKilowatts: Float? = null
    private var controlState = HomeVehicleControlState.default(selectedModelId, vin)
    private var scene: VehicleLabRenderer? = null
    private var active = false
    private var released = false
    private var generation = 0
    private var surfaceGeneration = 0
    private var dashboardPose = false
    private var dashboardReturning = false
    private var dashboardWheelDirection = 0
    private var homeLandscape = true
    private var emptyStateCapture = false
    private var settledHomeFrames = 0
    private var capturedSnapshotKey: HomeVehicleSnapshotKey? = null

    fun homeSnapshotKey(
        state: LabChargingState = chargingState,
        controls: HomeVehicleControlState? = controlState,
        landscape: Boolean = homeLandscape
    ): HomeVehicleSnapshotKey =
        HomeVehicleSnapshotKey(
            environment, vin, currentModelId, color, appearanceRevision,
            state, controlState.merging(controls).snapshotSignature, landscape
        )

    private fun captureHomeSnapshot(): Bitmap? {
        if (released || interactive || status.availability != VehicleAppearanceRendererAvailability.READY) return null
        val surface = scene?.surface as? TextureView ?: return null
        if (!surface.isAvailable || surface.width <= 0 || surface.height <= 0) return null
        // Downscale so the snapshot fits within 1206x681, never upscale.
        val scale = minOf(1f, 1206f / surface.width, 681f / surface.height)
        // A getBitmap failure becomes null, so a snapshot is skipped rather than thrown. For a
        // 3000x900 surface, scale is min(1, 0.402, 0.757) = 0.402, giving 1206x361; coerceAtLeast
        // keeps each side at least 1 pixel.
        return runCatching {
            surface.getBitmap(
                (surface.width * scale).toInt().coerceAtLeast(1),
                (surface.height * scale).toInt().coerceAtLeast(1)
            )
        }.getOrNull()
    }

    private fun rememberHomeSnapshot(force: Boolean = false) {
        // Captures only a steady home view: camera and controls settled, at least two settled
        // frames, no dashboard pose, no visible cabin airflow and no empty-state capture.
        if (
            homeStartupSnapshotPending ||
            emptyStateCapture ||
            scene?.hasVisibleCabinAirflow == true ||
            dashboardPose ||
            scene?.cameraSettled != true ||
            onHomeSnapshot == null ||
            settledHomeFrames < 2 ||
            scene?.controlsSettled != true
        ) return
        val key = homeSnapshotKey()
        // An unchanged key means this exact view is already stored, so no new bitmap is taken.
        if (!force && capturedSnapshotKey == key) return
        val bitmap = captureHomeSnapshot() ?: return
        onHomeSnapshot.invoke(key, bitmap)
        capturedSnapshotKey = key
    }

    fun updateCharging(state: LabChargingState, powerKilowatts: Float?) {
        if (released || interactive || (state == chargingState && powerKilowatts == chargingPowerKilowatts)) return
        chargingState = state
        chargingPowerKilowatts = powerKilowatts
        // Restarts the settled-frame count so the next snapshot waits for the new charging state
        // to settle.
        settledHomeFrames = 0
        // During empty-state capture the state is still recorded but the scene is left unchanged.
        if (!emptyStateCapture) {
            scene?.setCharging(state, powerKilowatts)
        }
    }

    fun updateControls(state: HomeVehicleControlState?) {
        if (released || interactive) return
        val resolved = controlState.merging(state)
        if (resolved == controlState) return
        // Animates only for an incremental update within the same authorization generation; a null
        // state or a new generation applies the controls without animation.
        val animate = state != null && controlState.authorizationGeneration == resolved.authorizationGeneration
        controlState = resolved
        settledHomeFrames = 0
        if (!emptyStateCapture) {
            applyHomeControls(animate)
        }
    }

    fun updateDashboardPresentation(sideFacing: Boolean, returning: Boolean, wheels: Int) {
        if (released || interactive) return
        if (dashboardPose != sideFacing || dashboardReturning != returning) {
            // Bounds stay null until the exit appearance is marked ready again after the pose
            // change.
            setDashboardExitAppearanceReady(false)
            dashboardPose = sideFacing
            dashboardReturning = returning
            settledHomeFrames = 0
            if (!emptyStateCapture) {
                scene?.setDashboardPose(active = sideFacing, animate = !returning)
                scene?.setInteractionEnabled(!sideFacing)
            }
        }
        // The wheel direction is applied on every call, even when the pose is unchanged.
        dashboardWheelDirection = wheels
        if (!emptyStateCapture) scene?.setWheelRolling(wheels)
    }

    fun dashboardVehicleHorizontalBounds(): Pair<Float, Float>? =
        if (dashboardExitAppearanceReady) scene?.visibleVehicleHorizontalBounds() else null

    private fun applyHomeControls(animate: Boolean) {
        if (interactive) return
        homeVehicleControlBindings.keys.forEach { type ->
            scene?.setControl(type, controlState.openings[type] == true, animate)
        }
        scene?.setLights(controlState.lightsEnabled)
        scene?.setCabinClimate(controlState.climate, animate)
    }

    fun selectModel(identifier: String) {
        // An unknown identifier throws even when it would equal the current model.
        val selected = models.firstOrNull { it.identifier == identifier }
            ?: error("车型资源不存在")
        if (currentModelId == identifier) return
        model = selected
        currentModelId = identifier
        currentTemplateId = VehicleLabAssets.templateIdentifier(context, selected)
        // A model switch resets to PREPARING and restarts the startup snapshot before loading.
        generation += 1
        snapshotGeneration = -1
        prepareHomeStartupSnapshot()
        mutableStatus.value = VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.PREPARING)
        scene?.load(selected)
    }

    fun retry() {
        RemoteVehicleModelAssets.retry(context)
        reloadModel()
    }

    private fun reloadModel() {
        if (released) return
        generation += 1
        snapshotGeneration = -1
        prepareHomeStartupSnapshot()
        mutableStatus.value = VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.PREPARING)
        scene?.load(model)
        // Reapplies the current active flag to the scene after loading the model again.
        scene?.setActive(active)
    }

    override fun activate() {
        active = true
        scene?.setActive(true)
    }

    override fun deactivate() {
        active = false
        scene?.setActive(false)
    }

    override fun release() {
        if (released) return
        // Taken before released is set, because captureHomeSnapshot returns null once released;
        // force stores a final image even if an equal key was already captured.
        rememberHomeSnapshot(force = true)
        released = true
        generation += 1
        surfaceGeneration += 1
        scene?.dispose()
        scene = null
        // Cancelled last so the scope outlives the dispose call.
        snapshotScope.cancel()
    }

    @Composable
    override fun Content(modifier: Modifier) {
        Content(modifier, null)
    }

    @Composable
    fun Content(modifier: Modifier, onPreviewTap: (() -> Unit)?) {
        if (interactive) AppearanceContent(modifier, onPreviewTap) else RenderSurface(modifier)
    }

}
