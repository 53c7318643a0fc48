// Stand-in for Filament's Android helpers: bitmap upload keeps the bitmap; the UI helper tracks its surface and size.
package com.google.android.filament.android

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import com.google.android.filament.Engine
import com.google.android.filament.Texture

object TextureHelper {
    /**
     * Keeps only the bitmap reference and ignores the level, whereas Filament uploads the pixels
     * into the texture.
     */
    @JvmStatic fun setBitmap(engine: Engine, texture: Texture, level: Int, bitmap: Bitmap) { texture.bitmap = bitmap }
}

class UiHelper(val policy: ContextErrorPolicy = ContextErrorPolicy.CHECK) {
    enum class ContextErrorPolicy { CHECK, DONT_CHECK }
    var isOpaque = true
        private set
    var desiredWidth = 0
        private set
    var desiredHeight = 0
        private set
    var isReadyToRender = false
        private set
    fun setOpaque(opaque: Boolean) { isOpaque = opaque }
    fun setDesiredSize(width: Int, height: Int) { desiredWidth = width; desiredHeight = height }

    fun attachTo(view: TextureView) {
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) { isReadyToRender = true }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean { isReadyToRender = false; return true }
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        if (view.isAvailable) isReadyToRender = true
    }

    /**
     * Readiness waits for the next surfaceCreated, whereas Filament reports an already valid
     * surface at once.
     */
    fun attachTo(view: SurfaceView) {
        view.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) { isReadyToRender = true }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) { isReadyToRender = false }
        })
    }
}
