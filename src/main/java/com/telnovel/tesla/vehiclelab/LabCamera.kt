/*
 * Holds three-element arrays of yaw and pitch in degrees plus a zoom factor. Touch drags, setView,
 * reset and automatic rotation write the target, and advance eases the drawn pose toward it on
 * each frame. apply turns the pose and the framing points into a Filament projection and lookAt.
 * The base array holds the resting pose picked by the dashboard and expanded flags; reset copies
 * it into the target, and snapTo copies the target into the pose so a change shows without easing.
 * apply reads only the pose, so any change reaches the screen only after advance or snapTo.
 */
package com.telnovel.tesla.vehiclelab

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.google.android.filament.Camera
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Orbit camera around the framed vehicle: drag turns it, a tap goes to onTap, and the field of
 * view is fitted so every framing point stays on screen.
 */
internal class LabCamera(
    context: Context,
    private val surface: View,
    private val wideAngle: Boolean,
    private val homeInteraction: Boolean,
    appearanceInteraction: Boolean,
    private val onTap: (() -> Unit)?,
) {
    /**
     * Drawn yaw, pitch and zoom. apply reads only this array, and only advance and snapTo write
     * it.
     */
    private val pose = FloatArray(3)
    private val target = FloatArray(3)
    /**
     * Resting pose for the current mode. atDefaultPose compares the target against it with a 0.01
     * tolerance.
     */
    private val base = floatArrayOf(DefaultYaw, DefaultPitch, 1f)
    /**
     * Starts on when appearance interaction is requested. ACTION_DOWN and the snapshot camera turn
     * it off.
     */
    private var automaticRotation = appearanceInteraction
    private var snapshot = false
    private var landscape = false
    private var dashboard = false
    private var expanded = false
    private var presentationScale = 1f
    /**
     * Zero means no frame has been seen yet, so the first advance counts zero elapsed time.
     */
    private var previousFrame = 0L
    /**
     * Last touch position. Each move is measured from here.
     */
    private var lastX = 0f
    private var lastY = 0f

    var framingPoints: List<FloatArray> = emptyList()
        private set

    /**
     * Automatic rotation keeps moving the target, so the camera never counts as settled while it
     * is on.
     */
    val settled: Boolean get() = !automaticRotation && (0..2).all { abs(pose[it] - target[it]) < 0.01f }
    val atDefaultPose: Boolean get() = (0..2).all { abs(target[it] - base[it]) < 0.01f }

    private val gestures = GestureDetector(
        context,
        object : GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event makes the detector follow the gesture and report
            // onSingleTapUp.
            override fun onDown(event: MotionEvent) = true

            // The tap counts as consumed only when a handler exists.
            override fun onSingleTapUp(event: MotionEvent): Boolean {
                onTap?.invoke()
                return onTap != null
            }
        },
    )

    /**
     * With every mode flag false, this starts at yaw 35, pitch 10 and zoom 1, with no easing.
     */
    init {
        reset()
        snapTo()
    }

    /**
     * Drops the framing points and jumps the target and pose to the resting pose. apply then uses
     * the 2.5 fallback radius until setFramingPoints is called.
     */
    fun configure(profile: JSONObject) {
        framingPoints = emptyList()
        reset()
        snapTo()
    }

    fun setFramingPoints(points: List<FloatArray>) {
        framingPoints = points.toList()
    }

    fun setAutomaticRotation(enabled: Boolean) {
        automaticRotation = enabled
    }

    fun reset() {
        // Dashboard wins over expanded: with both set, the yaw is 180.
        base[0] = if (dashboard) DashboardYaw else if (expanded) ExpandedYaw else DefaultYaw
        base[1] = if (dashboard) DashboardPitch else DefaultPitch
        base[2] = 1f
        // Only the target changes, and zoom goes back to 1, so advance eases the pose home unless
        // snapTo follows.
        base.copyInto(target)
    }

    /**
     * Yaw is left unbounded. For example, setView(400, 60, 5) gives a target of 400, 45 and 3.
     */
    fun setView(yaw: Float, pitch: Float, zoom: Float) {
        target[0] = yaw
        target[1] = pitch.coerceIn(MinPitch, MaxPitch)
        target[2] = zoom.coerceIn(MinZoom, MaxZoom)
    }

    /**
     * Turning the snapshot camera off only clears the flag and leaves the pose where it is.
     */
    fun setHomeSnapshotCamera(enabled: Boolean) {
        snapshot = enabled
        if (enabled) {
            automaticRotation = false
            reset()
            snapTo()
        }
    }

    fun setHomeLandscape(landscape: Boolean) {
        this.landscape = landscape
    }

    /**
     * When animated is true, the pose is left alone, so advance eases it into the new resting
     * pose.
     */
    fun setDashboardPose(enabled: Boolean, animated: Boolean) {
        dashboard = enabled
        reset()
        if (!animated) snapTo()
    }

    /**
     * True when the home stage turns the car, which it does only on a change of state.
     */
    fun animateGenericHomeExpansion(expanded: Boolean): Boolean {
        // Also false when home interaction is off. Only the target is reset, so the turn is eased.
        if (!homeInteraction || this.expanded == expanded) return false
        this.expanded = expanded
        reset()
        return true
    }

    fun setPresentationScale(scale: Float) {
        // Zero, negative, NaN and infinite scales are ignored, and the previous scale is kept.
        if (scale.isFinite() && scale > 0f) presentationScale = scale
    }

    fun touch(event: MotionEvent): Boolean {
        // The detector sees every event first, so taps reach onTap. Drags are still applied below,
        // and the method always returns true.
        gestures.onTouchEvent(event)
        when (event.actionMasked) {
            // A touch stops automatic rotation until setAutomaticRotation(true) is called.
            MotionEvent.ACTION_DOWN -> automaticRotation = false
            MotionEvent.ACTION_MOVE -> {
                // Dragging 10 px to the right lowers the yaw by 3 degrees. Dragging 10 px down
                // raises the pitch by 3 degrees, then the pitch is clamped to the range -5 to 45.
                target[0] -= (event.x - lastX) * DegreesPerPixel
                target[1] = (target[1] + (event.y - lastY) * DegreesPerPixel).coerceIn(MinPitch, MaxPitch)
            }
        }
        // The position is recorded on every action, including DOWN, so the first move is measured
        // from the press point.
        lastX = event.x
        lastY = event.y
        return true
    }

    fun advance(frameTimeNanos: Long) {
        // The step is capped at 0.05 s, so a long pause or a timestamp going backwards cannot make
        // the pose jump.
        val seconds = if (previousFrame == 0L) 0f else ((frameTimeNanos - previousFrame) / 1e9f).coerceIn(0f, 0.05f)
        previousFrame = frameTimeNanos
        // At 12 degrees per second, a 0.05 s step adds 0.6 degrees.
        if (automaticRotation) target[0] += AutoDegreesPerSecond * seconds
        // Exponential approach: about 63% of the remaining way every 0.12 s.
        val follow = 1f - exp(-seconds / 0.12f)
        // For a 0.05 s step, follow is 1 - e^(-0.417), about 0.34. For a zero step, nothing moves.
        for (index in 0..2) pose[index] += (target[index] - pose[index]) * follow
    }

    fun apply(camera: Camera) {
        // Sizes are raised to at least 1, so the aspect ratio stays finite before layout.
        val width = surface.width.coerceAtLeast(1).toDouble()
        val height = surface.height.coerceAtLeast(1).toDouble()
        val aspect = width / height
        val points = framingPoints
        // Uses the middle of the bounding box on each axis, not the mean of the points. An empty
        // list gives the origin.
        val center = FloatArray(3) { axis ->
            if (points.isEmpty()) 0f else (points.minOf { it[axis] } + points.maxOf { it[axis] }) / 2f
        }
        // The radius is the distance from the center to the farthest point, at least 0.1. It is
        // 2.5 when there are no points.
        val radius = points.maxOfOrNull { point ->
            sqrt((0..2).sumOf { ((point[it] - center[it]) * (point[it] - center[it])).toDouble() })
        }?.coerceAtLeast(0.1) ?: 2.5
        val yaw = Math.toRadians(pose[0].toDouble())
        val pitch = Math.toRadians(pose[1].toDouble())
        // Unit vector from the center toward the eye. Yaw 0 and pitch 0 give (0, 0, 1), so the eye
        // sits on +z looking toward -z.
        val direction = doubleArrayOf(sin(yaw) * cos(pitch), sin(pitch), cos(yaw) * cos(pitch))
        val forward = DoubleArray(3) { -direction[it] }
        val right = doubleArrayOf(cos(yaw), 0.0, -sin(yaw))
        // With radius 2.5 and the wide angle, the distance is 2.5 / 0.2 = 12.5.
        val distance = radius / (if (wideAngle) WideHalfFovTangent else GenericHalfFovTangent)
        // A zero or negative fitted value falls back to the generic tangent.
        var halfHeight = fittedVehicleCameraHalfHeight(points, center, forward, right, distance, aspect)
            .takeIf { it > 0.0 } ?: GenericHalfFovTangent
        // Applied only on the interactive home stage in portrait, and not while taking a snapshot.
        if (homeInteraction && !landscape && !snapshot) halfHeight = homeVehicleCameraHalfHeight(halfHeight, aspect)
        // Zoom 2 at scale 1 halves the tangent, which narrows the view and enlarges the car.
        halfHeight /= (pose[2] * presentationScale).toDouble()
        // A half height of 0.2 gives 2·atan(0.2), about 22.6 degrees. With radius 2.5 at distance
        // 12.5, the near plane is 7.5 and the far plane is 22.5.
        camera.setProjection(
            Math.toDegrees(2.0 * atan(halfHeight)),
            aspect,
            (distance - radius * 2.0).coerceAtLeast(0.05),
            distance + radius * 4.0,
        )
        // The eye sits at distance along the direction from the center, looks at the center, and
        // uses +y as up.
        camera.lookAt(
            center[0] + direction[0] * distance,
            center[1] + direction[1] * distance,
            center[2] + direction[2] * distance,
            center[0].toDouble(),
            center[1].toDouble(),
            center[2].toDouble(),
            0.0,
            1.0,
            0.0,
        )
    }

    /**
     * Makes the next frame draw the target exactly, skipping the easing.
     */
    private fun snapTo() {
        target.copyInto(pose)
    }

    private companion object {
        const val DefaultYaw = 35f
        const val DefaultPitch = 10f
        const val ExpandedYaw = 90f
        const val DashboardYaw = 180f
        const val DashboardPitch = 18f
        const val MinPitch = -5f
        const val MaxPitch = 45f
        const val MinZoom = 0.5f
        const val MaxZoom = 3f
        const val DegreesPerPixel = 0.3f
        const val AutoDegreesPerSecond = 12f
        const val WideHalfFovTangent = 0.2
    }
}
