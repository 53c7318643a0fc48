package com.telnovel.tesla.app

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Choreographer
import android.view.TextureView
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Redraws are driven from Choreographer only while shouldAnimate holds, with at most one frame
 * request per 30 ms. Otherwise a frame is drawn only when the scene updates.
 */
internal class NeonTerrainGlView(context: Context) :
    TextureView(context),
    TextureView.SurfaceTextureListener,
    Choreographer.FrameCallback {
    private val sceneRenderer = NeonTerrainGlRenderer()
    private var renderSurface: NeonTerrainRenderSurface? = null
    private var attached = false
    private var sceneActive = false
    private var reduceMotion = false
    var previewAppearanceEnabled = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // Switching preview mode changes the edge cap, so the current surface is resized.
            updateDrawableSize(width, height)
        }
    private var callbackPosted = false
    private var lastRequestedFrame = 0L

    init {
        surfaceTextureListener = this
    }

    fun updateScene(
        speedKilometersPerHour: Double,
        acceleration: Double,
        overLimit: Boolean,
        renderingActive: Boolean,
        reduceMotion: Boolean,
    ) {
        sceneActive = renderingActive
        this.reduceMotion = reduceMotion
        sceneRenderer.updateTargets(
            speed = speedKilometersPerHour,
            acceleration = acceleration,
            overLimit = overLimit,
            animate = renderingActive && !reduceMotion,
        )
        // One frame is requested per update, so a scene that isn't animating still redraws.
        renderSurface?.requestFrame()
        updateFrameCallback()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        updateFrameCallback()
    }

    override fun onDetachedFromWindow() {
        attached = false
        removeFrameCallback()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateFrameCallback()
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        renderSurface = NeonTerrainRenderSurface(texture, sceneRenderer)
        updateDrawableSize(width, height)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        updateDrawableSize(width, height)
    }

    /**
     * Returning false leaves releasing the texture to this code. With no render surface, returning
     * true lets TextureView release it.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        val surface = renderSurface ?: return true
        renderSurface = null
        surface.close()
        return false
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    private fun updateDrawableSize(width: Int, height: Int) {
        if (width <= 0 || height <= 0) {
            return
        }
        // The longer edge is capped without upscaling. For example, 1800x1000 gets scale 0.5 and
        // becomes 900x500, and each edge is floored to at least 1.
        val maximumEdge = if (previewAppearanceEnabled) 480f else 900f
        val scale = min(1f, maximumEdge / max(width, height))
        renderSurface?.resize(
            max(1, floor(width * scale).toInt()),
            max(1, floor(height * scale).toInt()),
        )
    }

    override fun doFrame(frameTimeNanos: Long) {
        // Choreographer callbacks fire once, so the flag must be cleared before any early return.
        callbackPosted = false
        if (!shouldAnimate()) {
            return
        }
        // Requests are limited to one per 30 ms, about 33 per second, while the callback still
        // reposts every vsync.
        if (
            lastRequestedFrame == 0L ||
            frameTimeNanos - lastRequestedFrame >= 30_000_000L
        ) {
            lastRequestedFrame = frameTimeNanos
            renderSurface?.requestFrame()
        }
        postFrameCallback()
    }

    private fun shouldAnimate(): Boolean =
        attached &&
            isShown &&
            windowVisibility == VISIBLE &&
            sceneActive &&
            !reduceMotion

    private fun updateFrameCallback() {
        if (shouldAnimate()) {
            postFrameCallback()
        } else {
            removeFrameCallback()
        }
    }

    private fun postFrameCallback() {
        if (callbackPosted) {
            return
        }
        callbackPosted = true
        Choreographer.getInstance().postFrameCallback(this)
    }

    private fun removeFrameCallback() {
        if (!callbackPosted) {
            return
        }
        Choreographer.getInstance().removeFrameCallback(this)
        callbackPosted = false
        // Zeroing lastRequestedFrame makes the first frame after resuming request a redraw
        // immediately.
        lastRequestedFrame = 0L
    }
}
