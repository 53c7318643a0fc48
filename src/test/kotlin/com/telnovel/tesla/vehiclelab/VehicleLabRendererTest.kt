/*
 * Loads the bundled model into VehicleLabRenderer on a TextureView and drives frames by hand until
 * the renderer's callback reports it ready.
 */
package com.telnovel.tesla.vehiclelab

import android.app.Activity
import android.os.Looper
import android.view.TextureView
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VehicleLabRendererTest {
    @Test
    fun bundledModelLoadsOnTheStandInAndBecomesReady() {
        // With the choreographer paused, frames come only from the explicit doFrame calls below.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val surface = TextureView(activity)
        activity.setContentView(surface, ViewGroup.LayoutParams(800, 450))
        var state = LabRenderState()
        val renderer = VehicleLabRenderer(activity, surface) { state = it }
        renderer.load(VehicleLabAssets.catalog(activity).single())
        renderer.setActive(true)
        // Runs up to 100 rounds of a 20 ms sleep, a main-looper idle and one frame. Once ready is
        // set, the remaining rounds do nothing.
        repeat(100) {
            if (!state.ready) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
                renderer.doFrame(System.nanoTime())
            }
        }
        // If the check fails, the renderer's last message becomes the assertion text.
        assertTrue(state.message, state.ready)
        assertEquals(VehicleLabAssets.BundledModelIdentifier, state.modelIdentifier)
        assertTrue(state.submittedFrames > 0)
        renderer.dispose()
    }
}
