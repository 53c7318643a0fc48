/*
 * Adapts one RuntimeShader to a Compose ShaderBrush.
 */
package com.telnovel.tesla.app

import android.graphics.RuntimeShader
import android.graphics.Shader
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush

internal class RavineRuntimeShaderBrush(
    private val shader: RuntimeShader,
) : ShaderBrush() {
    /**
     * Ignores size and returns the same shader on every call, setting no uniforms.
     */
    override fun createShader(size: Size): Shader = shader
}
