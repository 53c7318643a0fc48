package com.telnovel.tesla.app

import android.content.Context
import android.graphics.BitmapFactory
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.telnovel.tesla.vehiclelab.LabModel
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer
import kotlin.math.min
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

// Render surface of the 3D vehicle, and applying paint and the saved wrap to the scene.
// Members used here and declared elsewhere in the class:
//   private fun setDashboardExitAppearanceReady(z: Boolean)
//   val homeStartupSnapshotPending: Boolean
//   private val currentPresentationScale: Float
//   override val status: VehicleAppearanceRendererStatus
//   private fun wrapSnapshotSignature(id: String, version: String, path: String): String
//   private fun prepareHomeStartupSnapshot()
//   private fun restoreHomeState()
//   private fun rememberInitialHomeStartupSnapshot()
//   private fun rememberInitialAppearanceSnapshot()
//   fun rememberHomeSnapshot(z: Boolean = ...)
class ProductionVehicleRenderer(
    private val context: Context,
    private val vin: String,
    private val interactive: Boolean,
    private val onTap: (() -> Unit)?,
) : VehicleAppearanceRenderer {
    private val mutableStatus = MutableStateFlow(VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.PREPARING))
    /**
     * One buffered slot with DROP_OLDEST lets tryEmit in onPresented always succeed without
     * suspending. With no replay, awaitPresentedFrame only resumes on a frame presented after it
     * starts waiting.
     */
    private val presentedFrameUpdates = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private var scene: VehicleLabRenderer? = null
    private var model: LabModel? = null
    private var currentModelId: String? = null
    private var currentTemplateId: String? = null
    private var color: Long = 0L
    private var active = false
    private var released = false
    private var emptyStateCapture = false
    private var dashboardPose = false
    private var homeLandscape = false
    private var generation = 0
    private var surfaceGeneration = 0
    private var paintedGeneration = -1
    private var settledHomeFrames = 0
    private var renderedWrapSignature: String? = null

    @Composable
    private fun RenderSurface(modifier: Modifier, onPreviewTap: (() -> Unit)? = null) {
        // The tap handler reads the latest onPreviewTap without recreating the view.
        val previewTapState = rememberUpdatedState(onPreviewTap)
        // A different renderer instance creates a fresh AndroidView, and with it a new surface.
        key(this) {
            AndroidView(
                factory = {
                    TextureView(it).also { textureView ->
                        if (released) return@also
                        // Each new TextureView gets its own id. Callbacks compare it with
                        // surfaceGeneration so that a surface replaced by a newer one can no
                        // longer change status or the scene.
                        val surfaceId = ++surfaceGeneration
                        // generation is never -1, so the first ready render state on this surface
                        // always reapplies the saved appearance.
                        paintedGeneration = -1
                        prepareHomeStartupSnapshot()
                        mutableStatus.value = VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.PREPARING)
                        val created = runCatching {
                            VehicleLabRenderer(
                                context = it,
                                textureView = textureView,
                                continuousRendering = true,
                                interactionEnabled = interactive,
                                automaticRotationEnabled = !interactive,
                                performanceInteractionEnabled = interactive,
                                onSingleTapOrCancel = if (interactive) {
                                    {
                                        // Ignore taps from a surface that is no longer the current, attached one.
                                        if (active && !released && surfaceId == surfaceGeneration && textureView.isAttachedToWindow) {
                                            (previewTapState.value ?: onTap)?.invoke()
                                        }
                                    }
                                } else {
                                    // Non-interactive previews forward taps unconditionally,
                                    // without the current-surface check.
                                    onTap
                                },
                                preserveInitialRenderForSnapshot = true,
                                pauseRenderingWhenStable = !interactive,
                                awaitPresentedFrame = { presentedFrameUpdates.first() },
                                onPresented = {
                                    presentedFrameUpdates.tryEmit(Unit)
                                    val neededSettledFrames = 2
                                    setDashboardExitAppearanceReady(
                                        dashboardPose &&
                                            scene?.cameraSettled == true &&
                                            !homeStartupSnapshotPending &&
                                            !emptyStateCapture &&
                                            status.availability == VehicleAppearanceRendererAvailability.READY,
                                    )
                                    settledHomeFrames = if (scene?.controlsSettled == true) {
                                        // This counts consecutive settled frames, capped at 2 (0,
                                        // 1, 2, 2, …). Any unsettled frame resets it to 0.
                                        min(neededSettledFrames, settledHomeFrames + 1)
                                    } else {
                                        0
                                    }
                                    rememberHomeSnapshot()
                                },
                                onRenderState = onRenderState@{
                                    if (!released && surfaceId == surfaceGeneration && it.modelIdentifier == currentModelId && it.ready) {
                                        // The appearance and pose are applied once per generation
                                        // on each surface, not on every ready render state.
                                        if (paintedGeneration != generation) {
                                            paintedGeneration = generation
                                            applySavedAppearance()
                                            // An empty-state capture needs a neutral pose: reset,
                                            // wheels stopped, no interaction.
                                            if (emptyStateCapture) {
                                                scene?.reset()
                                                scene?.setWheelRolling(0)
                                                scene?.setInteractionEnabled(false)
                                            } else if (!interactive) {
                                                restoreHomeState()
                                                // Interaction stays off while the dashboard pose is
                                                // shown.
                                                scene?.setInteractionEnabled(!dashboardPose)
                                            }
                                        }
                                    }
                                    // Only a frame actually presented on the texture marks the renderer READY.
                                    if (!released && surfaceId == surfaceGeneration && it.modelIdentifier == currentModelId && it.ready && it.presentedFrames > 0) {
                                        mutableStatus.value = VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.READY)
                                        rememberHomeSnapshot()
                                        rememberInitialAppearanceSnapshot()
                                        rememberInitialHomeStartupSnapshot()
                                    } else if (!released && surfaceId == surfaceGeneration && it.modelIdentifier == currentModelId && it.message.startsWith("加载失败")) {
                                        // A render message with this prefix turns the status into
                                        // ERROR and carries the message text.
                                        mutableStatus.value = VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.ERROR, it.message)
                                    } else if (!released && surfaceId == surfaceGeneration && it.modelIdentifier == currentModelId && it.presentedFrames == 0 && mutableStatus.value.availability == VehicleAppearanceRendererAvailability.READY) {
                                        // No presented frame any more: go back to preparing.
                                        mutableStatus.value = VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.PREPARING)
                                    }
                                },
                            )
                        }
                        created.onSuccess { sceneInstance -> scene = sceneInstance }
                        created.onFailure { failure ->
                            mutableStatus.value = VehicleAppearanceRendererStatus(
                                VehicleAppearanceRendererAvailability.ERROR,
                                failure.message ?: "车辆渲染器初始化失败",
                            )
                        }
                        // The new scene is given the current landscape, model, scale and active
                        // state.
                        scene?.setHomeLandscape(homeLandscape)
                        scene?.load(model)
                        scene?.setPresentationScale(currentPresentationScale)
                        scene?.setActive(active)
                    }
                },
                modifier = modifier,
            )
        }
    }

    private fun applyPaint() {
        // Painting clears the wrap signature, so a recorded wrap snapshot no longer matches what
        // is shown.
        renderedWrapSignature = null
        // Only the low 24 bits are kept, so any alpha byte is dropped. For example, 0xFFF2F2F2
        // gives 0xF2F2F2, which becomes 242/255 ≈ 0.949 per channel and is the one colour drawn as
        // metallic.
        val rgb = (color and 0xffffffL).toInt()
        scene?.setWrap(null)
        scene?.setPaint(
            floatArrayOf(((rgb shr 16) and 255) / 255f, ((rgb shr 8) and 255) / 255f, (rgb and 255) / 255f),
            metallic = rgb == 0xf2f2f2,
        )
    }

    private fun applySavedAppearance() {
        val detail = Vehicle3DAppearanceStore.savedWrap(context, vin)
        // A saved wrap is used only when it was made for the current template. If the template
        // differs, nothing is saved, or the texture cannot be decoded, the solid paint is used
        // instead.
        val appearance = detail
            ?.takeIf { it.wrap.templateId == currentTemplateId }
            ?.let { BitmapFactory.decodeFile(it.texturePath) }
        if (appearance != null) {
            scene?.setWrap(appearance)
            // A signature is recorded only when a wrap was actually applied.
            renderedWrapSignature = detail?.let { wrapSnapshotSignature(it.wrap.id, it.wrap.assetVersion, it.texturePath) }
            return
        }
        applyPaint()
    }

}
