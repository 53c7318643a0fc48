package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import com.telnovel.tesla.model.VehicleFactoryConfiguration
import com.telnovel.tesla.model.VehicleModelAsset
import com.telnovel.tesla.vehiclelab.LabChargingState
import com.telnovel.tesla.vehiclelab.LabModel
import com.telnovel.tesla.vehiclelab.VehicleLabAssets
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ProductionVehicleRenderer(
    private val context: Context,
    private val vin: String?,
    private val interactive: Boolean,
    private val onTap: (() -> Unit)? = null,
    configuration: VehicleFactoryConfiguration? = null,
    private val onHomeSnapshot: ((HomeVehicleSnapshotKey, Bitmap) -> Unit)? = null,
    private val snapshotAccount: String? = null,
) : VehicleAppearanceRenderer {

    val models: List<LabModel> = Vehicle3DAppearanceStore.models(context)

    private var active = false

    private var scene: VehicleLabRenderer? = null

    private var currentModel = Vehicle3DAppearanceStore.selectedModel(context, vin, models, configuration)

    var currentModelId = currentModel.identifier

        private set

    var currentTemplateId = VehicleLabAssets.templateIdentifier(context, currentModel)

        private set

    var currentPaintColorArgb = Vehicle3DAppearanceStore.savedPaint(context, vin)

        private set

    private var chargingPowerKilowatts: Float? = null

    private var chargingState = LabChargingState.UNKNOWN

    private var controlState = HomeVehicleControlState()

    var dashboardExitAppearanceReady by mutableStateOf(false)

        private set

    private var dashboardPose = false

    private var dashboardReturning = false

    private var dashboardWheelDirection = 0

    private val appearanceRevision: Int = Vehicle3DAppearanceStore.revision.value

    private val environment = ApiServerSelection.environmentName(context)

    private var generation = 0

    private var homeLandscape = false

    /**
     * -1 means nothing has been painted yet, since generation starts at 0.
     */
    private var paintedGeneration = -1

    private var settledHomeFrames = 0

    private var capturedSnapshotKey: HomeVehicleSnapshotKey? = null

    private var emptyStateCapture = false

    private var released = false

    private var renderedWrapSignature: String? = null

    private var surfaceGeneration = 0

    private val snapshotCache = VehicleAppearanceSnapshotCache(context)

    /**
     * SupervisorJob keeps one failed child from cancelling the other collectors.
     */
    private val snapshotScope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.Main.immediate,
        )

    private var snapshotGeneration = -1

    private var snapshotSize = IntSize.Zero

    private var initialSnapshotPending by mutableStateOf(false)

    private var persistingSnapshot by mutableStateOf(false)

    var homeStartupSnapshotPending by mutableStateOf(false)

        private set

    private var startupSnapshotToken = 0

    private var startupSnapshotGeneration = -1

    private var startupSnapshotSurface = -1

    private var homeSnapshotCameraActive by mutableStateOf(false)

    private var snapshotCaptureCover by mutableStateOf<Bitmap?>(null)

    private var currentPresentationScale by mutableStateOf(1f)

    private var snapshotCaptureToken = 0

    private val presentedFrameUpdates =
        MutableSharedFlow<Unit>(
            extraBufferCapacity = 1,
        )

    private val mutableStatus = MutableStateFlow(
        VehicleAppearanceRendererStatus(
            availability = VehicleAppearanceRendererAvailability.PREPARING,
        ),
    )

    val statusUpdates: StateFlow<VehicleAppearanceRendererStatus> = mutableStatus.asStateFlow()

    override val status: VehicleAppearanceRendererStatus
        get() = mutableStatus.value

    /**
     * Kotlin runs this block in declaration order, so everything prepareHomeStartupSnapshot reads
     * (template, model, paint, cache, presentation scale) must be declared above it.
     */
    init {
        prepareHomeStartupSnapshot()
        snapshotScope.launch { RemoteVehicleModelAssets.updates.collect { reconcileModelLibrary() } }
    }

    private val modelAssets =
        models.map { model ->
            VehicleModelAsset(
                model.identifier,
                model.title,
                null,
                "asset://vehicle_lab/models/${model.identifier}.glb",
                null,
            )
        }

    private fun appearanceSnapshotKey(
        widthPixels: Int,
        heightPixels: Int,
    ): VehicleAppearanceSnapshotKey {
        // A saved wrap counts only if it was made for the current template and its texture file
        // still exists. Otherwise the key falls back to paint alone.
        val wrap = Vehicle3DAppearanceStore.savedWrap(context, vin)
            ?.takeIf { saved ->
                saved.wrap.templateId == currentTemplateId &&
                    File(saved.texturePath).isFile
            }
        return VehicleAppearanceSnapshotKey(
            environment = environment,
            account = snapshotAccount,
            vin = vin,
            modelId = currentModelId,
            paintColorArgb = Vehicle3DAppearanceStore.savedPaint(context, vin),
            wrapSignature = wrap?.let { saved ->
                wrapSnapshotSignature(saved.wrap.id, saved.wrap.assetVersion, saved.texturePath)
            },
            widthPixels = widthPixels,
            heightPixels = heightPixels,
            variantTag = "appearance-v2-155-0-40:" + currentPresentationScale,
        )
    }

    private fun wrapSnapshotSignature(id: String, version: String?, path: String): String {
        val file = File(path)
        // File length and modification time change the key when a texture is replaced under the
        // same id. Example: id "w1", no version, 2048 bytes, time 0 gives "w1::2048:0".
        return "$id:${version.orEmpty()}:${file.length()}:${file.lastModified()}"
    }

    /**
     * With a wrap, paint is ignored. Without one, the render must also be unwrapped and use the
     * same paint.
     */
    private fun renderedAppearanceMatches(key: VehicleAppearanceSnapshotKey): Boolean =
        if (key.wrapSignature != null) {
            renderedWrapSignature == key.wrapSignature
        } else {
            renderedWrapSignature == null && currentPaintColorArgb == key.paintColorArgb
        }

    /**
     * Home snapshots use a fixed 1206x681 frame, whatever the view size. The variant tag is
     * replaced, so presentation scale is not part of this key, but orientation is.
     */
    fun homeStartupSnapshotKey(landscape: Boolean = homeLandscape): VehicleAppearanceSnapshotKey =
        appearanceSnapshotKey(
            widthPixels = 1206,
            heightPixels = 681,
        ).copy(
            variantTag =
                if (landscape) {
                    "home-empty-v1-132.5-0-12.1"
                } else {
                    "home-empty-v1-132.5-6-12.1"
                },
        )

    fun setHomeLandscape(landscape: Boolean) {
        // Changes apply only to a live, non-interactive renderer, and only when the orientation
        // actually changes.
        if (released || interactive || homeLandscape == landscape) return
        homeLandscape = landscape
        // Resetting the settle count and captured key makes the new orientation take its own
        // snapshot.
        settledHomeFrames = 0
        capturedSnapshotKey = null
        scene?.setHomeLandscape(landscape)
        // homeLandscape is set first, so the default argument in homeStartupSnapshotKey resolves
        // to the new orientation.
        prepareHomeStartupSnapshot()
        // An empty-state capture needs a neutral pose: reset, wheels stopped, no touch input.
        if (emptyStateCapture) {
            scene?.reset()
            scene?.setWheelRolling(0)
            scene?.setInteractionEnabled(false)
        } else {
            restoreHomeState()
            // Interaction stays off while the dashboard pose is shown.
            scene?.setInteractionEnabled(!dashboardPose)
        }
    }

    private fun prepareHomeStartupSnapshot() {
        dashboardExitAppearanceReady = false
        // Bumping the token invalidates any startup snapshot work started earlier. -1 marks no
        // generation or surface recorded yet.
        startupSnapshotToken += 1
        startupSnapshotGeneration = -1
        startupSnapshotSurface = -1
        // Pending only for a non-interactive renderer whose cache has no frame for the current
        // key.
        homeStartupSnapshotPending = !interactive &&
            !snapshotCache.hasFrame(key = homeStartupSnapshotKey())
        emptyStateCapture = homeStartupSnapshotPending
    }

}
