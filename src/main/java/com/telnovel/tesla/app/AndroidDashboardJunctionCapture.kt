/*
 * Turns dashboard junction content into Bitmaps passed to onFrame, at most one every 200 ms, and
 * reports each outcome as a status string through onResult. update either converts the given
 * bitmap or view directly, or, for a SurfaceView, hosts that view in a Presentation on an
 * offscreen VirtualDisplay and delivers frames from an ImageReader listener on the main looper.
 * The reader, display, presentation, view and container fields describe one hosted surface at a
 * time, and the listener checks them against its own reader and view to drop stale frames. hide
 * pauses surface frames, resumeSurface restarts them, and clear tears the hosting down.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.app.Presentation
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout

class AndroidDashboardJunctionCapture(
    private val activity: Activity,
    private val onFrame: (Bitmap) -> Unit,
    private val onResult: (String, View?) -> Unit
) {
    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null
    private var presentation: Presentation? = null
    private var surfaceView: SurfaceView? = null
    private var container: FrameLayout? = null
    private var surfaceRenderMode: Int? = null
    private var surfaceFramesEnabled: Boolean = false
    /**
     * Long.MIN_VALUE means no capture yet, so the next captureDue returns true at once; hide
     * resets it to this value.
     */
    private var lastCaptureMillis = Long.MIN_VALUE
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Stays true while a SurfaceView is hosted, even while its frames are paused by hide.
     */
    val retainingSurface: Boolean
        get() = surfaceView != null

    val publishingSurfaceFrames: Boolean
        get() = surfaceFramesEnabled

    fun update(dynamic: Bitmap?, view: View?) {
        // A SurfaceView with no bitmap skips direct conversion: a different view replaces the
        // current hosting, the same paused view resumes, and the same active view needs nothing.
        if (dynamic == null && view is SurfaceView) {
            when {
                surfaceView !== view -> {
                    clear()
                    startSurface(view)
                }
                !surfaceFramesEnabled -> resumeSurface()
            }
            return
        }
        // Non-surface input pauses surface frames first, so the reader listener stops delivering
        // frames of its own.
        if (surfaceFramesEnabled) {
            hide()
        }
        if (!captureDue()) return
        val frame = dashboardJunctionBitmap(dynamic, view)
        if (frame != null) {
            // The timestamp moves only on success, so a failed conversion does not delay the next
            // attempt.
            lastCaptureMillis = SystemClock.elapsedRealtime()
            onResult("image_ready", view)
            onFrame(frame)
            return
        }
        when {
            // A null view reports "no_pixels" and a plain View reports "empty_image"; only a
            // SurfaceView falls back to hosting.
            view !is SurfaceView -> onResult(if (view == null) "no_pixels" else "empty_image", view)
            surfaceView !== view -> {
                clear()
                startSurface(view)
            }
            !surfaceFramesEnabled -> resumeSurface()
        }
    }

    // Throttles frame delivery to at most one capture every 200 ms.
    private fun captureDue(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Example: last capture at 1000 and now 1150 gives 150 ms, so it is not due; at 1200 it is
        // due.
        return lastCaptureMillis == Long.MIN_VALUE || now - lastCaptureMillis >= 200L
    }

    // Renders the surface view on an offscreen virtual display and reads its frames back through an ImageReader.
    private fun startSurface(view: SurfaceView) {
        // A view that already has a parent cannot be added to the container, so nothing is set up.
        if (view.parent != null || view.isAttachedToWindow) {
            onResult("surface_already_owned", view)
            return
        }
        try {
            val metrics = activity.resources.displayMetrics
            val size = dashboardJunctionRenderSize(
                metrics.widthPixels,
                metrics.heightPixels
            )
            val imageReader = ImageReader.newInstance(size, size, PixelFormat.RGBA_8888, 2)
            reader = imageReader
            surfaceView = view
            // Fields are set before the listener and display exist, so the listener's identity
            // checks pass; on any exception the catch clears them again.
            surfaceFramesEnabled = true
            imageReader.setOnImageAvailableListener({ available ->
                val image = runCatching { available.acquireLatestImage() }.getOrNull()
                if (image == null) {
                    return@setOnImageAvailableListener
                }
                image.use {
                    // image.use closes the image on every path, freeing one of the reader's two
                    // slots; frames from a replaced reader or view, paused frames and throttled
                    // frames are dropped silently.
                    if (reader !== available ||
                        surfaceView !== view ||
                        !surfaceFramesEnabled ||
                        !captureDue()
                    ) {
                        return@use
                    }
                    val frame = runCatching { dashboardJunctionDisplayBitmap(image) }.getOrNull()
                    if (frame == null) {
                        onResult("surface_empty", view)
                        return@use
                    }
                    lastCaptureMillis = SystemClock.elapsedRealtime()
                    onResult("surface_image_ready", view)
                    onFrame(frame)
                }
            }, handler)
            val manager = activity.getSystemService(DisplayManager::class.java)
                ?: throw IllegalArgumentException("Required value was null.")
            // The presentation flag lets a Presentation be shown on this display, and
            // OWN_CONTENT_ONLY keeps it from mirroring other content.
            val virtualDisplay = manager.createVirtualDisplay(
                "Maodou navigation junction",
                size,
                size,
                DisplayMetrics.DENSITY_MEDIUM,
                imageReader.surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
            ) ?: throw IllegalArgumentException("Required value was null.")
            display = virtualDisplay
            val targetPresentation = Presentation(
                activity,
                virtualDisplay.display,
                android.R.style.Theme_Material_NoActionBar
            )
            presentation = targetPresentation
            targetPresentation.requestWindowFeature(Window.FEATURE_NO_TITLE)
            targetPresentation.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.BLACK))
                addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                )
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0f)
            }
            val root = FrameLayout(targetPresentation.context)
            container = root
            root.addView(
                view,
                FrameLayout.LayoutParams(size, size)
            )
            targetPresentation.setContentView(root)
            targetPresentation.show()
            // The window is sized again after show so it matches the square surface.
            targetPresentation.window?.setLayout(size, size)
            onResult("surface_rendering", view)
        } catch (e: Exception) {
            clear()
            onResult("surface_unavailable", view)
        }
    }

    /**
     * The render mode is saved only once, for a GLSurfaceView still in the container, so a second
     * hide cannot overwrite the original mode with WHEN_DIRTY.
     */
    fun hide() {
        surfaceFramesEnabled = false
        lastCaptureMillis = Long.MIN_VALUE
        val view = surfaceView as? GLSurfaceView ?: return
        if (view.parent !== container || surfaceRenderMode != null) {
            return
        }
        surfaceRenderMode = view.renderMode
        view.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    private fun resumeSurface() {
        val view = surfaceView as? GLSurfaceView
        surfaceRenderMode?.let { mode -> view?.renderMode = mode }
        surfaceRenderMode = null
        surfaceFramesEnabled = true
        // requestRender draws a fresh frame even if the view is still in WHEN_DIRTY mode.
        view?.requestRender()
    }

    fun clear() {
        hide()
        releaseSurface()
    }

    /**
     * Fields are nulled before teardown so a listener callback already queued fails its identity
     * checks; the saved render mode is restored before the view leaves the container.
     */
    private fun releaseSurface() {
        val capturedReader = reader
        val capturedPresentation = presentation
        val capturedDisplay = display
        val capturedSurface = surfaceView
        val capturedContainer = container
        val capturedRenderMode = surfaceRenderMode
        surfaceFramesEnabled = false
        surfaceRenderMode = null
        reader = null
        presentation = null
        display = null
        surfaceView = null
        container = null
        capturedReader?.setOnImageAvailableListener(null, null)
        if (capturedSurface is GLSurfaceView && capturedRenderMode != null) {
            runCatching { capturedSurface.renderMode = capturedRenderMode }
        }
        // Each teardown step that may throw is wrapped, so one failure does not stop the display
        // and reader from being released.
        runCatching {
            if (capturedSurface?.parent === capturedContainer) {
                capturedContainer?.removeView(capturedSurface)
            }
        }
        runCatching { capturedPresentation?.dismiss() }
        capturedDisplay?.release()
        capturedReader?.close()
    }
}
