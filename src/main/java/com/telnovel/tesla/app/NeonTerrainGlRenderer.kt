/*
 * Draws an animated glowing wireframe terrain with OpenGL ES 3.0, computing every vertex in the
 * vertex shader from its index, so no vertex buffers exist. Another thread pushes speed,
 * acceleration and over-limit targets through updateTargets, while the GL thread calls
 * onSurfaceCreated, then onSurfaceChanged, then onDrawFrame for each frame. The targets, the
 * smoothed motion and the last frame time are shared between those threads under one lock. Each
 * frame moves the motion toward the targets by the elapsed time and passes the result to the
 * shaders as uniforms.
 */
package com.telnovel.tesla.app

import android.opengl.GLES30
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class NeonTerrainGlRenderer {
    /**
     * Guards the targets, animate, hasTarget, motion and previousNanos, which updateTargets writes
     * on the caller's thread and onDrawFrame reads on the GL thread; the GL handles and drawable
     * size below are used only from the GL callbacks and are not locked.
     */
    private val lock = Any()

    private var targetSpeed = 0.0
    private var targetBurst = 0.0
    private var targetWarning = 0.0
    private var animate = false
    private var hasTarget = false
    private var motion = NeonTerrainMotion()
    /**
     * Time of the last drawn frame; 0 means there is none, which makes the next frame's time step
     * zero.
     */
    private var previousNanos = 0L

    private var drawableWidth = 1
    private var drawableHeight = 1
    private var program = 0
    private var resolutionLocation = -1
    private var travelLocation = -1
    private var speedLocation = -1
    private var burstLocation = -1
    private var warningLocation = -1
    private var nearColorLocation = -1
    private var farColorLocation = -1
    private var warningColorLocation = -1

    fun updateTargets(speed: Double, acceleration: Double, overLimit: Boolean, animate: Boolean) {
        synchronized(lock) {
            targetSpeed = neonTerrainSpeed(speed)
            // A burst needs a finite speed and a finite acceleration above 0.2 in magnitude, and
            // it grows linearly up to a cap of 1: an acceleration of -1.5 gives 0.5, and 4.0 gives
            // 1.0.
            targetBurst = if (
                abs(speed).isFinite() &&
                abs(acceleration).isFinite() &&
                abs(acceleration) > 0.2
            ) {
                min(1.0, abs(acceleration) / 3.0)
            } else {
                0.0
            }
            targetWarning = if (overLimit) 1.0 else 0.0
            this.animate = animate
            // The smoothed values jump straight to the targets on the first update, when animation
            // is off, or when speed is zero or not finite, so nothing eases in from stale values;
            // resetting previousNanos stops the next frame from measuring time across the jump.
            if (!hasTarget || !animate || !abs(speed).isFinite() || speed == 0.0) {
                motion = motion.copy(
                    smoothSpeed = targetSpeed,
                    smoothBurst = targetBurst,
                    smoothWarning = targetWarning,
                )
                previousNanos = 0L
            }
            hasTarget = true
        }
    }

    fun onSurfaceCreated() {
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthFunc(GLES30.GL_LESS)
        GLES30.glDisable(GLES30.GL_BLEND)

        // Vertex index 784 is cell 130, corner 4, so grid point (3, 2), x = -22.875 and depth z =
        // 2.625; the point is lifted by the travel-phased height and projected with w = z, and the
        // fragment shader draws lines and points that fade with depth and near the top edge,
        // tinted by uWarning.
        program = neonTerrainLinkProgram(
            "#version 300 es\nprecision highp float;\nuniform vec2 uResolution;\nuniform float uTravel;\nuniform float uSpeed;\nuniform float uBurst;\nout vec2 vGrid;\nout float vDepth;\nout float vElevation;\n\nfloat terrainHeight(float x, float z, float phase, float speed, float burst) {\n    return (0.85 * sin(x * 0.55 + phase) + 0.70 * cos(z * 0.7 - phase * 0.6) +\n        0.40 * sin(x * 0.8 + z * 0.4 + phase * 0.3)) *\n        (0.75 + 0.30 * speed + 0.20 * burst);\n}\n\nvoid main() {\n    const vec2 corners[6] = vec2[6](\n        vec2(0.0, 0.0), vec2(1.0, 0.0), vec2(0.0, 1.0),\n        vec2(1.0, 0.0), vec2(1.0, 1.0), vec2(0.0, 1.0)\n    );\n    int cell = gl_VertexID / 6;\n    vec2 ij = vec2(float(cell % 128), float(cell / 128)) + corners[gl_VertexID % 6];\n    float x = (ij.x / 128.0 - 0.5) * 48.0;\n    float z = 2.0 + ij.y / 96.0 * 30.0;\n    float height = terrainHeight(x, z, uTravel, uSpeed, uBurst);\n    bool landscape = uResolution.x > uResolution.y;\n    float horizon = landscape ? 0.57 : 0.68;\n    float y = horizon + (2.8 - height) * (landscape ? 0.70 : 0.43) / z;\n    gl_Position = vec4(x / 0.70, (1.0 - y * 2.0) * z, z - 1.0, z);\n    vGrid = vec2(x, z);\n    vDepth = z;\n    vElevation = height;\n}\n",
            "#version 300 es\nprecision highp float;\nuniform vec2 uResolution;\nuniform float uSpeed;\nuniform float uWarning;\nuniform vec4 uNearColor;\nuniform vec4 uFarColor;\nuniform vec4 uWarningColor;\nin vec2 vGrid;\nin float vDepth;\nin float vElevation;\nout vec4 fragmentColor;\n\nvoid main() {\n    vec2 uv = vec2(gl_FragCoord.x, uResolution.y - gl_FragCoord.y) / max(uResolution, vec2(1.0));\n    float density = 1.65 + 0.90 * uSpeed;\n    vec2 grid = vGrid * density;\n    vec2 cellDistance = abs(fract(grid + 0.5) - 0.5);\n    vec2 pixel = max(fwidth(grid), vec2(0.0001));\n    vec2 line = 1.0 - smoothstep(vec2(0.0), pixel * 0.9, cellDistance);\n    vec2 pointDistance = cellDistance / pixel;\n    float point = exp(-dot(pointDistance, pointDistance) * 1.6);\n    float glow = exp(-dot(pointDistance, pointDistance) * 0.13);\n    float fade = (1.0 - smoothstep(22.0, 32.0, vDepth)) *\n        (1.0 - smoothstep(0.86, 1.0, uv.y));\n    float ridge = 0.66 + 0.34 * smoothstep(-1.5, 1.8, vElevation);\n    vec3 accent = mix(uNearColor.rgb, uWarningColor.rgb, uWarning * 0.85);\n    float brightness = max(line.x, line.y) * 0.29 + point * 1.55 + glow * 0.14;\n    vec3 color = accent * brightness * fade * ridge;\n    color += accent * 0.005 * fade;\n    fragmentColor = vec4(clamp(color, 0.0, 1.0), 1.0);\n}\n",
        )
        resolutionLocation = GLES30.glGetUniformLocation(program, "uResolution")
        travelLocation = GLES30.glGetUniformLocation(program, "uTravel")
        speedLocation = GLES30.glGetUniformLocation(program, "uSpeed")
        burstLocation = GLES30.glGetUniformLocation(program, "uBurst")
        warningLocation = GLES30.glGetUniformLocation(program, "uWarning")
        nearColorLocation = GLES30.glGetUniformLocation(program, "uNearColor")
        farColorLocation = GLES30.glGetUniformLocation(program, "uFarColor")
        warningColorLocation = GLES30.glGetUniformLocation(program, "uWarningColor")
        // A new context restarts the frame clock, so the first frame after it steps by zero
        // seconds.
        synchronized(lock) { previousNanos = 0L }
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        // Sizes are clamped to at least 1, so the viewport and the resolution uniform are never
        // zero.
        drawableWidth = max(1, width)
        drawableHeight = max(1, height)
        GLES30.glViewport(0, 0, drawableWidth, drawableHeight)
        synchronized(lock) { previousNanos = 0L }
    }

    fun onDrawFrame() {
        val frameNanos = System.nanoTime()
        val frameMotion = synchronized(lock) {
            // The step is in real seconds, capped at 0.05: a 16.7 ms frame advances 0.0167 s, but
            // a 200 ms stall advances only 0.05 s.
            val delta = if (animate && previousNanos != 0L) {
                ((frameNanos - previousNanos) / 1_000_000_000.0).coerceIn(0.0, 0.05)
            } else {
                0.0
            }
            previousNanos = frameNanos
            // Advancing and storing under the lock keeps updateTargets from interleaving; the
            // returned snapshot is then used for the GL calls outside the lock.
            neonTerrainAdvanceMotion(
                motion = motion,
                targetSpeed = targetSpeed,
                targetBurst = targetBurst,
                targetWarning = targetWarning,
                deltaSeconds = delta,
            ).also { motion = it }
        }

        // Clearing comes before the program check, so a failed link still shows a black frame and
        // not stale content.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        val activeProgram = program
        if (activeProgram == 0) {
            return
        }
        GLES30.glUseProgram(activeProgram)
        GLES30.glUniform2f(resolutionLocation, drawableWidth.toFloat(), drawableHeight.toFloat())
        GLES30.glUniform1f(travelLocation, frameMotion.travel.toFloat())
        // Speed is divided by 120 and capped at 1, so a smoothed 60 becomes 0.5 and 120 or more
        // becomes 1.
        GLES30.glUniform1f(speedLocation, min(1.0, frameMotion.smoothSpeed / 120.0).toFloat())
        GLES30.glUniform1f(burstLocation, frameMotion.smoothBurst.toFloat())
        GLES30.glUniform1f(warningLocation, frameMotion.smoothWarning.toFloat())
        GLES30.glUniform4f(nearColorLocation, 1f, 0.6f, 0.5372549f, 1f)
        GLES30.glUniform4f(farColorLocation, 0f, 0f, 0f, 1f)
        GLES30.glUniform4f(warningColorLocation, 1f, 0.27058825f, 0.22745098f, 1f)
        // 128 x 96 grid cells, two triangles (six vertices) each
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 128 * 96 * 6)
    }
}
