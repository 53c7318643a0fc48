/*
 * Hosts the terrain renderer in a TextureView. The surface-texture callbacks create, resize and
 * close a NeonTerrainRenderSurface, which runs every EGL and GL call on its own handler thread.
 * updateScene passes targets to the shared renderer and asks for one frame. While shouldAnimate
 * holds, a Choreographer callback that posts itself again requests more frames at most once every
 * 30 ms. The drawable's longest edge is capped at 900 pixels, or 480 in preview appearance.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.view.Choreographer
import android.view.TextureView
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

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
            // Setting the same value does nothing; a change applies the size cap again to the
            // current view size.
            if (field == value) {
                return
            }
            field = value
            updateDrawableSize(width, height)
        }
    /**
     * Records whether this view is queued with the Choreographer, so it is never posted twice and
     * removal is skipped when nothing is queued.
     */
    private var callbackPosted = false
    /**
     * Vsync time of the last requested frame; 0 makes the next callback request one at once.
     */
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
        // A frame is requested even when not animating, so static changes such as the warning tint
        // still appear.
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
     * Returning false leaves the texture to the render surface, which releases it on its thread
     * after tearing down EGL; with no render surface, returning true lets the system release it.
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
        // The longest edge is scaled down to the cap, never up: a 1920 x 1080 view with the 900
        // cap gives scale 0.46875 and a 900 x 506 drawable.
        val maximumEdge = if (previewAppearanceEnabled) 480f else 900f
        val scale = min(1f, maximumEdge / max(width, height))
        renderSurface?.resize(
            max(1, floor(width * scale).toInt()),
            max(1, floor(height * scale).toInt()),
        )
    }

    override fun doFrame(frameTimeNanos: Long) {
        // Each post fires only once, so the flag is cleared here and the callback is posted again
        // at the end while animation continues.
        callbackPosted = false
        if (!shouldAnimate()) {
            return
        }
        // With vsyncs about 16.7 ms apart, the 30 ms gap is reached on every second vsync, which
        // gives about 30 requested frames per second.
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
        // Resetting means the first callback after a restart requests a frame immediately.
        lastRequestedFrame = 0L
    }
}

/**
 * Runs the renderer on its own GL thread with an EGL window surface over the TextureView's texture.
 */
internal class NeonTerrainRenderSurface(
    private val texture: SurfaceTexture,
    private val renderer: NeonTerrainGlRenderer,
) {
    /**
     * All EGL and GL work is posted in order to this one thread, so the setup in init runs before
     * any queued resize, draw or close.
     */
    private val thread = HandlerThread("NeonTerrainGl").apply { start() }
    private val handler = Handler(thread.looper)
    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext = EGL14.EGL_NO_CONTEXT
    private var surface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var sized = false

    init {
        handler.post {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            // A failure before the window surface exists leaves surface as EGL_NO_SURFACE, which
            // turns resize and draw into no-ops.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) return@post
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            // A 16-bit depth buffer is requested because the renderer enables depth testing, and
            // the ES3 bit matches the version 300 es shaders.
            val attributes = intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_NONE,
            )
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) return@post
            context = EGL14.eglCreateContext(
                display, configs[0], EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0,
            )
            surface = EGL14.eglCreateWindowSurface(display, configs[0], texture, intArrayOf(EGL14.EGL_NONE), 0)
            if (surface == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(display, surface, surface, context)) return@post
            renderer.onSurfaceCreated()
        }
    }

    fun resize(width: Int, height: Int) {
        handler.post {
            if (surface == EGL14.EGL_NO_SURFACE) return@post
            renderer.onSurfaceChanged(width, height)
            // Drawing waits for this flag, so no frame is rendered before the viewport is set.
            sized = true
            draw()
        }
    }

    fun requestFrame() {
        // Each request queues its own draw; requests are not merged.
        handler.post { draw() }
    }

    private fun draw() {
        if (!sized || surface == EGL14.EGL_NO_SURFACE) return
        renderer.onDrawFrame()
        EGL14.eglSwapBuffers(display, surface)
    }

    fun close() {
        handler.post {
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
                if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
                EGL14.eglTerminate(display)
            }
            // Clearing surface makes any draw still queued behind this task return at once.
            surface = EGL14.EGL_NO_SURFACE
            texture.release()
            thread.quitSafely()
        }
    }
}
