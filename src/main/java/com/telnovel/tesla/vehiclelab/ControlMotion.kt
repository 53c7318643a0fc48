/*
 * Builds column-major 4x4 node matrices that apply a control's per-axis rotation and translation
 * scaled by a 0 to 1 amount, and eases that amount over time. Axis quaternions are chained by
 * multiply and expanded with scale and translation. The FloatArray overload recovers scale and
 * handedness from an existing matrix so the rotation acts in the node's own frame. ControlMotion
 * supplies the amount through setTarget, per-frame advance and reset.
 */
package com.telnovel.tesla.vehiclelab

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal fun controlMatrix(base: NodePose, degrees: FloatArray, translation: FloatArray, amount: Float): FloatArray {
    // Quaternions are [x, y, z, w], so the control rotation is Y·X·Z; it is then applied after the
    // base rotation.
    val rotation = multiply(multiply(axis(degrees, amount, 1), axis(degrees, amount, 0)), axis(degrees, amount, 2))
    val rotated = multiply(base.rotation, rotation)
    val x = rotated[0]
    val y = rotated[1]
    val z = rotated[2]
    val w = rotated[3]
    val scaleX = base.scale[0]
    val scaleY = base.scale[1]
    val scaleZ = base.scale[2]
    return floatArrayOf(
        (1f - 2f * y * y - 2f * z * z) * scaleX,
        (2f * x * y + 2f * z * w) * scaleX,
        (2f * x * z - 2f * y * w) * scaleX,
        0f,
        (2f * x * y - 2f * z * w) * scaleY,
        (1f - 2f * x * x - 2f * z * z) * scaleY,
        (2f * y * z + 2f * x * w) * scaleY,
        0f,
        (2f * x * z + 2f * y * w) * scaleZ,
        (2f * y * z - 2f * x * w) * scaleZ,
        (1f - 2f * x * x - 2f * y * y) * scaleZ,
        0f,
        base.translation[0] + translation[0] * amount,
        base.translation[1] + translation[1] * amount,
        base.translation[2] + translation[2] * amount,
        1f,
    )
}

internal fun controlMatrix(base: FloatArray, degrees: FloatArray, translation: FloatArray, amount: Float): FloatArray {
    // Returns the caller's own array, not a copy, when the control is fully closed.
    if (amount == 0f) return base
    val output = base.copyOf()
    for (index in 0..2) output[12 + index] += translation[index] * amount
    val scale = FloatArray(3) { index ->
        val offset = index * 4
        sqrt(base[offset] * base[offset] + base[offset + 1] * base[offset + 1] + base[offset + 2] * base[offset + 2])
    }
    // A zero-length basis column cannot be normalised, so only the translation is applied.
    if (scale.any { it <= 0f }) return output
    val determinant = base[0] * (base[5] * base[10] - base[9] * base[6]) -
        base[4] * (base[1] * base[10] - base[9] * base[2]) +
        base[8] * (base[1] * base[6] - base[5] * base[2])
    // A mirrored basis keeps its handedness by flipping the extracted scales.
    if (determinant < 0f) {
        // Negating all three scales flips a 3x3 determinant's sign; with base diag(-1,1,1) the
        // scales become -1 and the normalised basis is diag(1,-1,-1), which rebuilds diag(-1,1,1)
        // when the rotation is identity.
        for (index in 0..2) scale[index] = -scale[index]
    }
    val matrix = controlMatrix(NodePose(), degrees, translation, amount)
    for (row in 0..2) for (column in 0..2) {
        val offset = row * 4
        // Computes normalised basis times control rotation, then re-applies each column's scale.
        output[offset + column] = scale[row] * (
            (base[column] / scale[0]) * matrix[offset] +
                (base[column + 4] / scale[1]) * matrix[offset + 1] +
                (base[column + 8] / scale[2]) * matrix[offset + 2]
            )
    }
    return output
}

/**
 * Hamilton product of two [x, y, z, w] quaternions, left then right.
 */
private fun multiply(left: FloatArray, right: FloatArray): FloatArray = floatArrayOf(
    left[3] * right[0] + left[0] * right[3] + left[1] * right[2] - left[2] * right[1],
    left[3] * right[1] - left[0] * right[2] + left[1] * right[3] + left[2] * right[0],
    left[3] * right[2] + left[0] * right[1] - left[1] * right[0] + left[2] * right[3],
    left[3] * right[3] - left[0] * right[0] - left[1] * right[1] - left[2] * right[2],
)

// Quaternion for a rotation about a single axis; the half angle is in radians.
private fun axis(degrees: FloatArray, amount: Float, dimension: Int): FloatArray {
    val radians = degrees[dimension] * amount * PI / 360.0
    return FloatArray(4).also {
        it[dimension] = sin(radians).toFloat()
        it[3] = cos(radians).toFloat()
    }
}

/**
 * Open amount of one window or closure, 0 closed to 1 open, eased over MoveSeconds.
 */
internal class ControlMotion {
    private var target = 0f
    private var initial = 0f
    private var elapsed = MoveSeconds
    private var amount = 0f

    /**
     * Starts settled, so the first advance returns 0 without stepping.
     */
    val settled: Boolean get() = elapsed >= MoveSeconds

    fun setOpen(open: Boolean) = setTarget(open, animated = true)

    fun setTarget(open: Boolean, animated: Boolean) {
        val next = if (open) 1f else 0f
        // An animated request for the current target never restarts the motion; an instant one
        // still snaps an unfinished motion to the end.
        if (next == target && (animated || settled)) return
        target = next
        // Starting from the current amount keeps a reversal mid-motion continuous.
        initial = amount
        elapsed = if (animated) 0f else MoveSeconds
        if (!animated) amount = next
    }

    fun advance(seconds: Float): Float {
        if (settled) return amount
        // Steps are clamped to 0..0.05 s, so negative or long frame gaps cannot jump the motion.
        elapsed = (elapsed + seconds.coerceIn(0f, 0.05f)).coerceAtMost(MoveSeconds)
        val p = elapsed / MoveSeconds
        // Smoothstep: at 0.4 s, p is 0.5 and the amount is halfway.
        amount = initial + (target - initial) * p * p * (3f - 2f * p)
        return amount
    }

    fun reset() {
        target = 0f
        initial = 0f
        amount = 0f
        elapsed = MoveSeconds
    }

    private companion object {
        const val MoveSeconds = 0.8f
    }
}
