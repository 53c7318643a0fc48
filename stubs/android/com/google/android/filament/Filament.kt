// Stand-in for the Filament renderer's core objects: they keep what is set on them and draw nothing; no native code is loaded.
package com.google.android.filament

import java.nio.Buffer
import java.nio.ByteBuffer

class Box(cx: Float = 0f, cy: Float = 0f, cz: Float = 0f, hx: Float = 0f, hy: Float = 0f, hz: Float = 0f) {
    val center = floatArrayOf(cx, cy, cz)
    val halfExtent = floatArrayOf(hx, hy, hz)
    fun setCenter(x: Float, y: Float, z: Float) { center[0] = x; center[1] = y; center[2] = z }
    fun setHalfExtent(x: Float, y: Float, z: Float) { halfExtent[0] = x; halfExtent[1] = y; halfExtent[2] = z }
}

class EntityManager private constructor() {
    private var next = 0
    private val alive = HashSet<Int>()
    @Synchronized fun create(): Int = (++next).also { alive.add(it) }
    @Synchronized fun destroy(entity: Int) { alive.remove(entity) }
    fun isAlive(entity: Int) = entity in alive
    companion object { private val instance = EntityManager(); @JvmStatic fun get() = instance }
}

class Engine private constructor() {
    val transformManager = TransformManager()
    val renderableManager = RenderableManager()
    val lightManager = LightManager()
    var isValid = true
        private set
    fun destroyEntity(entity: Int) { transformManager.destroy(entity); renderableManager.destroy(entity); lightManager.destroy(entity) }
    /**
     * Destroying vertex buffers, index buffers, textures, materials, material instances, color
     * gradings, indirect lights and skyboxes does nothing here and the objects stay usable,
     * whereas Filament frees the engine resource.
     */
    fun destroyVertexBuffer(buffer: VertexBuffer) {}
    fun destroyIndexBuffer(buffer: IndexBuffer) {}
    fun destroyTexture(texture: Texture) {}
    fun destroyMaterial(material: Material) {}
    fun destroyMaterialInstance(instance: MaterialInstance) {}
    fun destroyColorGrading(grading: ColorGrading) {}
    fun destroyIndirectLight(light: IndirectLight) {}
    fun destroySkybox(skybox: Skybox) {}
    /**
     * Only marks the engine invalid and its managers keep working, whereas Filament frees the
     * native engine.
     */
    fun destroy() { isValid = false }
    companion object { @JvmStatic fun create() = Engine() }
}

class TransformManager internal constructor() {
    private class Node(val local: FloatArray = identity(), var parent: Int = 0)
    private val nodes = HashMap<Int, Node>()
    fun create(entity: Int) { nodes.getOrPut(entity) { Node() } }
    fun hasComponent(entity: Int) = entity in nodes
    fun getInstance(entity: Int) = if (entity in nodes) entity else 0
    fun setTransform(instance: Int, matrix: FloatArray) { nodes[instance]?.let { matrix.copyInto(it.local, 0, 0, 16) } }
    fun getTransform(instance: Int, out: FloatArray): FloatArray = (nodes[instance]?.local ?: identity()).copyInto(out)
    fun getParent(instance: Int) = nodes[instance]?.parent ?: 0
    fun setParent(instance: Int, parent: Int) { nodes[instance]?.parent = parent }
    fun getWorldTransform(instance: Int, out: FloatArray): FloatArray {
        var world = identity()
        var current = instance
        while (current != 0) {
            val node = nodes[current] ?: break
            world = FloatArray(16).also { android.opengl.Matrix.multiplyMM(it, 0, node.local, 0, world, 0) }
            current = node.parent
        }
        return world.copyInto(out)
    }
    internal fun destroy(entity: Int) { nodes.remove(entity) }
    companion object { internal fun identity() = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) } }
}

class RenderableManager internal constructor() {
    enum class PrimitiveType { POINTS, LINES, TRIANGLES }
    internal class Renderable(count: Int, val box: Box) {
        val materials = arrayOfNulls<MaterialInstance>(count)
        /**
         * Renderables start with all eight layer bits set here, whereas Filament's builder
         * defaults the layer mask to 0x1.
         */
        var layerMask = 0xFF
        var culling = true
    }
    private val renderables = HashMap<Int, Renderable>()
    internal fun add(entity: Int, renderable: Renderable) { renderables[entity] = renderable }
    fun hasComponent(entity: Int) = entity in renderables
    fun getInstance(entity: Int) = if (entity in renderables) entity else 0
    fun getPrimitiveCount(instance: Int) = renderables[instance]?.materials?.size ?: 0
    fun getMaterialInstanceAt(instance: Int, index: Int): MaterialInstance = renderables.getValue(instance).materials[index]!!
    fun setMaterialInstanceAt(instance: Int, index: Int, material: MaterialInstance) { renderables.getValue(instance).materials[index] = material }
    fun setLayerMask(instance: Int, select: Int, values: Int) { renderables[instance]?.let { it.layerMask = (it.layerMask and select.inv()) or (values and select) } }
    fun getLayerMask(instance: Int) = renderables[instance]?.layerMask ?: 0
    fun getAxisAlignedBoundingBox(instance: Int, out: Box): Box {
        renderables[instance]?.box?.let { out.setCenter(it.center[0], it.center[1], it.center[2]); out.setHalfExtent(it.halfExtent[0], it.halfExtent[1], it.halfExtent[2]) }
        return out
    }
    internal fun destroy(entity: Int) { renderables.remove(entity) }

    class Builder(private val count: Int) {
        private val materials = arrayOfNulls<MaterialInstance>(count)
        private var box = Box()
        private var culling = true
        /**
         * Vertex and index buffers are ignored, so a renderable built here has no geometry,
         * whereas Filament records them per primitive.
         */
        fun geometry(index: Int, type: PrimitiveType, vertices: VertexBuffer, indices: IndexBuffer) = this
        fun material(index: Int, material: MaterialInstance) = apply { materials[index] = material }
        fun boundingBox(value: Box) = apply { box = value }
        fun culling(enabled: Boolean) = apply { culling = enabled }
        fun build(engine: Engine, entity: Int) {
            engine.renderableManager.add(entity, Renderable(count, box).also { materials.copyInto(it.materials); it.culling = culling })
        }
    }
}

class LightManager internal constructor() {
    internal class Light(var intensity: Float = 100_000f, val direction: FloatArray = floatArrayOf(0f, -1f, 0f))
    private val lights = HashMap<Int, Light>()
    internal fun add(entity: Int) { lights[entity] = Light() }
    fun getInstance(entity: Int) = if (entity in lights) entity else 0
    fun setIntensity(instance: Int, intensity: Float) { lights[instance]?.intensity = intensity }
    fun getIntensity(instance: Int) = lights[instance]?.intensity ?: 0f
    fun setDirection(instance: Int, x: Float, y: Float, z: Float) { lights[instance]?.direction?.let { it[0] = x; it[1] = y; it[2] = z } }
    internal fun destroy(entity: Int) { lights.remove(entity) }
}

class Scene internal constructor() {
    val entities = LinkedHashSet<Int>()
    var skybox: Skybox? = null
    var indirectLight: IndirectLight? = null
    fun addEntity(entity: Int) { entities.add(entity) }
    fun addEntities(list: IntArray) { list.forEach(entities::add) }
    fun removeEntity(entity: Int) { entities.remove(entity) }
    fun removeEntities(list: IntArray) { list.forEach(entities::remove) }
}

class Colors private constructor() { enum class RgbType { SRGB, LINEAR } }

class TextureSampler(val minFilter: MinFilter, val magFilter: MagFilter, val wrapMode: WrapMode) {
    enum class MinFilter { NEAREST, LINEAR, NEAREST_MIPMAP_NEAREST, LINEAR_MIPMAP_NEAREST, NEAREST_MIPMAP_LINEAR, LINEAR_MIPMAP_LINEAR }
    enum class MagFilter { NEAREST, LINEAR }
    enum class WrapMode { CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT }
}

class Texture private constructor(val width: Int, val height: Int, val levels: Int, val format: InternalFormat) {
    enum class Sampler { SAMPLER_2D, SAMPLER_CUBEMAP }
    enum class InternalFormat { RGBA8, SRGB8_A8, RGB16F }
    var bitmap: android.graphics.Bitmap? = null
    var mipmapsGenerated = false
        private set
    /**
     * Only sets a flag and no mip levels are produced, unlike Filament, which generates them.
     */
    fun generateMipmaps(engine: Engine) { mipmapsGenerated = true }
    class Builder {
        private var width = 1; private var height = 1; private var levels = 1; private var format = InternalFormat.RGBA8
        fun width(v: Int) = apply { width = v }
        fun height(v: Int) = apply { height = v }
        fun levels(v: Int) = apply { levels = v }
        /**
         * Usage and sampler are ignored here, whereas Filament records both for the texture.
         */
        fun usage(v: Int) = this
        fun sampler(v: Sampler) = this
        fun format(v: InternalFormat) = apply { format = v }
        fun build(engine: Engine) = Texture(width, height, levels, format)
    }
}

/** A material package; its parameters are the names its payload holds. */
class Material private constructor(private val payload: String) {
    enum class CullingMode { NONE, FRONT, BACK, FRONT_AND_BACK }
    fun createInstance() = MaterialInstance(this)
    /**
     * A parameter counts as present when its name occurs anywhere in the payload text, so a name
     * that is part of another, such as "baseColor" inside "baseColorMap", also matches, whereas
     * Filament checks the declared parameter list.
     */
    fun hasParameter(name: String) = payload.contains(name)
    class Builder {
        private var payload = ""
        fun payload(buffer: Buffer, size: Int) = apply {
            val bytes = ByteArray(size).also { (buffer as ByteBuffer).duplicate().apply { rewind() }.get(it) }
            payload = String(bytes, Charsets.ISO_8859_1)
        }
        internal fun parameters(vararg names: String) = apply { payload = names.joinToString(" ") }
        fun build(engine: Engine) = Material(payload)
    }
}

class MaterialInstance internal constructor(val material: Material) {
    val parameters = HashMap<String, Any>()
    var isDoubleSided = false
        private set
    var cullingMode = Material.CullingMode.BACK
        private set
    fun setParameter(name: String, value: Float) { parameters[name] = value }
    fun setParameter(name: String, x: Float, y: Float) { parameters[name] = floatArrayOf(x, y) }
    fun setParameter(name: String, x: Float, y: Float, z: Float) { parameters[name] = floatArrayOf(x, y, z) }
    fun setParameter(name: String, x: Float, y: Float, z: Float, w: Float) { parameters[name] = floatArrayOf(x, y, z, w) }
    /**
     * The colour is stored as given and the RGB type is ignored, whereas Filament converts sRGB
     * values to linear before setting them.
     */
    fun setParameter(name: String, type: Colors.RgbType, r: Float, g: Float, b: Float) { parameters[name] = floatArrayOf(r, g, b) }
    fun setParameter(name: String, texture: Texture, sampler: TextureSampler) { parameters[name] = texture to sampler }
    fun setDoubleSided(value: Boolean) { isDoubleSided = value }
    fun setCullingMode(mode: Material.CullingMode) { cullingMode = mode }
}

class VertexBuffer private constructor(val vertexCount: Int) {
    enum class VertexAttribute { POSITION, TANGENTS, COLOR, UV0, UV1 }
    enum class AttributeType { FLOAT2, FLOAT3, FLOAT4 }
    /**
     * Vertex data passed here is discarded, and the builder ignores attribute and buffer-count
     * settings, whereas Filament uploads and lays out the data.
     */
    fun setBufferAt(engine: Engine, index: Int, buffer: Buffer) {}
    class Builder {
        private var count = 0
        fun vertexCount(v: Int) = apply { count = v }
        fun bufferCount(v: Int) = this
        fun attribute(attribute: VertexAttribute, bufferIndex: Int, type: AttributeType, offset: Int, stride: Int) = this
        fun build(engine: Engine) = VertexBuffer(count)
    }
}

class IndexBuffer private constructor(val indexCount: Int) {
    /**
     * Index data is discarded and the builder ignores the index type, whereas Filament uploads it.
     */
    fun setBuffer(engine: Engine, buffer: Buffer) {}
    class Builder {
        enum class IndexType { USHORT, UINT }
        private var count = 0
        fun indexCount(v: Int) = apply { count = v }
        fun bufferType(v: IndexType) = this
        fun build(engine: Engine) = IndexBuffer(count)
    }
}

class Skybox private constructor(val color: FloatArray) {
    class Builder {
        private var color = floatArrayOf(0f, 0f, 0f, 1f)
        fun color(r: Float, g: Float, b: Float, a: Float) = apply { color = floatArrayOf(r, g, b, a) }
        fun build(engine: Engine) = Skybox(color)
    }
}

class IndirectLight internal constructor(val data: ByteBuffer?) {
    var intensity = 30_000f
    val rotation = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    fun setRotation(matrix: FloatArray) { matrix.copyInto(rotation, 0, 0, 9) }
}

open class ToneMapper private constructor() {
    class Linear : ToneMapper()
    class ACESLegacy : ToneMapper()
    class Filmic : ToneMapper()
    class PBRNeutralToneMapper : ToneMapper()
}

class ColorGrading private constructor(val toneMapper: ToneMapper?, val quality: QualityLevel) {
    enum class QualityLevel { LOW, MEDIUM, HIGH, ULTRA }
    class Builder {
        private var toneMapper: ToneMapper? = null; private var quality = QualityLevel.MEDIUM
        fun toneMapper(v: ToneMapper) = apply { toneMapper = v }
        fun quality(v: QualityLevel) = apply { quality = v }
        fun build(engine: Engine) = ColorGrading(toneMapper, quality)
    }
}

class Renderer internal constructor() {
    class ClearOptions { var clear = false; var clearColor = doubleArrayOf(0.0, 0.0, 0.0, 1.0) }
    var clearOptions = ClearOptions()
}

class View internal constructor() {
    enum class BlendMode { OPAQUE, TRANSLUCENT }
    enum class AntiAliasing { NONE, FXAA }
    class MultiSampleAntiAliasingOptions { var enabled = false; var sampleCount = 4 }
    var scene: Scene? = null
    var camera: Camera? = null
    var colorGrading: ColorGrading? = null
    var blendMode = BlendMode.OPAQUE
    var isPostProcessingEnabled = true
    var multiSampleAntiAliasingOptions = MultiSampleAntiAliasingOptions()
    var antiAliasing = AntiAliasing.FXAA
        private set
    var visibleLayers = 0xFF
        private set
    fun setAntiAliasing(value: AntiAliasing) { antiAliasing = value }
    fun setVisibleLayers(select: Int, values: Int) { visibleLayers = (visibleLayers and select.inv()) or (values and select) }
}

/** Keeps its pose, lens and exposure; matrices are computed with android.opengl.Matrix. */
class Camera internal constructor() {
    private val view = TransformManager.identity()
    private val projection = TransformManager.identity()
    var exposure = 1f
        private set
    fun setExposure(value: Float) { exposure = value }
    fun lookAt(ex: Double, ey: Double, ez: Double, cx: Double, cy: Double, cz: Double, ux: Double, uy: Double, uz: Double) {
        android.opengl.Matrix.setLookAtM(view, 0, ex.toFloat(), ey.toFloat(), ez.toFloat(), cx.toFloat(), cy.toFloat(), cz.toFloat(), ux.toFloat(), uy.toFloat(), uz.toFloat())
    }
    fun setProjection(fovInDegrees: Double, aspect: Double, near: Double, far: Double) {
        android.opengl.Matrix.perspectiveM(projection, 0, fovInDegrees.toFloat(), aspect.toFloat(), near.toFloat(), far.toFloat())
    }
    fun getViewMatrix(out: DoubleArray): DoubleArray { view.forEachIndexed { i, v -> out[i] = v.toDouble() }; return out }
    fun getProjectionMatrix(out: DoubleArray): DoubleArray { projection.forEachIndexed { i, v -> out[i] = v.toDouble() }; return out }
}
