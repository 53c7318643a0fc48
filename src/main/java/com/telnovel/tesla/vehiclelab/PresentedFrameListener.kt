package com.telnovel.tesla.vehiclelab

import android.graphics.SurfaceTexture
import android.view.TextureView
import com.google.android.filament.android.UiHelper
import kotlin.jvm.internal.Ref

/**
 * Wraps the delegate, resetting presentation timing and frame counts whenever the surface appears,
 * resizes or goes away.
 */
internal class PresentedFrameListener(
    private val renderTargetNeedsRestore: Ref.BooleanRef,
    private val delegate: TextureView.SurfaceTextureListener,
    private val uiHelper: UiHelper,
    private val renderer: VehicleLabRenderer,
    private val textureView: TextureView,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // A newly available surface cancels any pending render-target restore.
        renderTargetNeedsRestore.element = false
        // The delegate gets the size from presentedFramesBufferSize, not the raw view size.
        val dimensions = VehicleLabRenderer.presentedFramesBufferSize(uiHelper, width, height)
        delegate.onSurfaceTextureAvailable(texture, dimensions.first, dimensions.second)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        renderTargetNeedsRestore.element = false
        // During appearance interaction, a resize stops automatic rotation and returns the camera
        // to its reset pose.
        if (renderer.appearanceInteraction) {
            renderer.camera.setAutomaticRotation(false)
            renderer.camera.reset()
        }
        renderer.presentationStarted = System.nanoTime()
        // Frame counting restarts so readiness is judged on frames at the new size.
        renderer.state = renderer.state.copy(presentedFrames = 0)
        val dimensions = VehicleLabRenderer.presentedFramesBufferSize(uiHelper, width, height)
        delegate.onSurfaceTextureSizeChanged(texture, dimensions.first, dimensions.second)
        // Nothing is reported once the renderer is disposed.
        if (!renderer.disposed) renderer.report(renderer.state)
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // Zero marks that no presentation is running.
        renderer.presentationStarted = 0L
        renderer.state = renderer.state.copy(presentedFrames = 0)
        if (!renderer.disposed) renderer.report(renderer.state)
        // Whether the texture is released is left to the delegate.
        return delegate.onSurfaceTextureDestroyed(texture)
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        delegate.onSurfaceTextureUpdated(texture)
        // A pending restore re-sends the current view size to rebuild the render target.
        if (renderTargetNeedsRestore.element && !renderer.disposed &&
            textureView.width > 0 && textureView.height > 0
        ) {
            renderTargetNeedsRestore.element = false
            renderer.presentationStarted = System.nanoTime()
            renderer.state = renderer.state.copy(presentedFrames = 0)
            delegate.onSurfaceTextureSizeChanged(texture, textureView.width, textureView.height)
            renderer.report(renderer.state)
            // Returning here means this rebuild frame never fires the presented-frame callback.
            return
        }
        renderer.confirmPresentedModel(textureView)
        if (!renderer.disposed && renderer.state.ready && renderer.state.presentedFrames > 0) {
            renderer.onPresentedFrame?.invoke()
        }
    }
}
