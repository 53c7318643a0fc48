// Stand-in for Filament's utilities: a model viewer that keeps its scene, camera and loaded asset and draws nothing; no native library is loaded.
package com.google.android.filament.utils

import android.view.SurfaceView
import android.view.TextureView
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndirectLight
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.View
import com.google.android.filament.android.UiHelper
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.UbershaderProvider
import java.nio.Buffer
import java.nio.ByteBuffer

object Utils {
    var initialized = false
        private set
    @JvmStatic fun init() { initialized = true }
}

object KTX1Loader {
    class IndirectLightBundle(val indirectLight: IndirectLight?, val cubemap: Texture?)
    /**
     * The KTX data is not read: the buffer is kept as the light's data and the cubemap is a
     * default 1×1 texture.
     */
    @JvmStatic fun createIndirectLight(engine: Engine, buffer: Buffer): IndirectLightBundle =
        IndirectLightBundle(IndirectLight(buffer as? ByteBuffer), Texture.Builder().sampler(Texture.Sampler.SAMPLER_CUBEMAP).build(engine))
}

class ModelViewer private constructor(val engine: Engine, val uiHelper: UiHelper) {
    constructor(textureView: TextureView, engine: Engine = Engine.create(), uiHelper: UiHelper = UiHelper()) : this(engine, uiHelper) {
        uiHelper.attachTo(textureView)
    }
    constructor(surfaceView: SurfaceView, engine: Engine = Engine.create(), uiHelper: UiHelper = UiHelper()) : this(engine, uiHelper) {
        uiHelper.attachTo(surfaceView)
    }

    val scene = Scene()
    val camera = Camera()
    val view = View().also { it.scene = scene; it.camera = camera }
    val renderer = Renderer()
    val light = EntityManager.get().create()
    var asset: FilamentAsset? = null
        private set
    var progress = 0f
        private set
    var autoPlayAnimations = true
        private set
    var indirectLightCubemap: Texture? = null
        private set
    private val provider = UbershaderProvider(engine)

    init { engine.lightManager.add(light) }

    fun loadModelGlb(buffer: Buffer) {
        destroyModel()
        asset = AssetLoader(engine, provider, EntityManager.get()).createAsset(buffer)?.also {
            scene.addEntities(it.entities)
            progress = 1f
        }
    }

    fun destroyModel() {
        asset?.let { a -> scene.removeEntities(a.entities); a.entities.forEach(engine::destroyEntity); engine.destroyEntity(a.root) }
        asset = null
        progress = 0f
    }

    fun setAutoPlayAnimations(enabled: Boolean) { autoPlayAnimations = enabled }
    fun setIndirectLightCubemap(cubemap: Texture?) { indirectLightCubemap = cubemap }

    /** Submits a frame when a model is loaded; nothing is drawn. */
    fun render(frameTimeNanos: Long): Boolean = asset != null
}
