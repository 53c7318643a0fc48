// Stand-in for Filament's glTF loader: reads a GLB's JSON (node names, hierarchy, meshes and their bounds) into entities; no geometry is uploaded.
package com.google.android.filament.gltfio

import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Material
import com.google.android.filament.RenderableManager
import org.json.JSONArray
import org.json.JSONObject
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class UbershaderProvider(val engine: Engine) {
    internal val material = Material.Builder().parameters("baseColorMap", "baseColorFactor", "metallicRoughnessMap", "normalMap", "occlusionMap", "emissiveMap", "emissiveFactor").build(engine)
    fun destroyMaterials() {}
    fun destroy() {}
}

class FilamentAsset internal constructor(val root: Int, val entities: IntArray, private val names: Map<Int, String>) {
    var sourceDataReleased = false
        private set
    fun getName(entity: Int): String? = names[entity]
    fun releaseSourceData() { sourceDataReleased = true }
}

class AssetLoader(private val engine: Engine, private val provider: UbershaderProvider, private val entities: EntityManager) {
    fun createAsset(buffer: Buffer): FilamentAsset? = runCatching { parse(buffer as ByteBuffer) }.getOrNull()
    fun destroyAsset(asset: FilamentAsset) { (asset.entities + asset.root).forEach { engine.destroyEntity(it); entities.destroy(it) } }
    fun destroy() {}

    private fun parse(source: ByteBuffer): FilamentAsset? {
        val glb = source.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        glb.rewind()
        if (glb.remaining() < 20 || glb.getInt() != 0x46546C67) return null
        glb.getInt(); glb.getInt()
        val length = glb.getInt()
        if (glb.getInt() != 0x4E4F534A) return null
        val json = ByteArray(length).also { glb.get(it) }
        val document = JSONObject(String(json, Charsets.UTF_8))
        val nodes = document.optJSONArray("nodes") ?: JSONArray()
        val meshes = document.optJSONArray("meshes") ?: JSONArray()
        val accessors = document.optJSONArray("accessors") ?: JSONArray()
        val transforms = engine.transformManager
        val root = entities.create().also(transforms::create)
        val ids = IntArray(nodes.length()) { entities.create().also(transforms::create) }
        val names = HashMap<Int, String>()
        for (i in 0 until nodes.length()) {
            val node = nodes.getJSONObject(i)
            node.optString("name").takeIf { it.isNotEmpty() }?.let { names[ids[i]] = it }
            // Only a node's matrix is applied; translation, rotation and scale properties are
            // ignored, whereas Filament's glTF loader uses them.
            node.optJSONArray("matrix")?.let { m -> transforms.setTransform(ids[i], FloatArray(16) { m.getDouble(it).toFloat() }) }
            transforms.setParent(ids[i], root)
            if (node.has("mesh")) {
                val primitives = meshes.getJSONObject(node.getInt("mesh")).getJSONArray("primitives")
                val min = FloatArray(3) { Float.MAX_VALUE }; val max = FloatArray(3) { -Float.MAX_VALUE }
                for (p in 0 until primitives.length()) {
                    val accessor = accessors.optJSONObject(primitives.getJSONObject(p).getJSONObject("attributes").optInt("POSITION", -1)) ?: continue
                    val lo = accessor.optJSONArray("min") ?: continue; val hi = accessor.optJSONArray("max") ?: continue
                    for (k in 0..2) { min[k] = minOf(min[k], lo.getDouble(k).toFloat()); max[k] = maxOf(max[k], hi.getDouble(k).toFloat()) }
                }
                val box = if (min[0] > max[0]) Box() else Box((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2,
                    (max[0] - min[0]) / 2, (max[1] - min[1]) / 2, (max[2] - min[2]) / 2)
                RenderableManager.Builder(primitives.length()).boundingBox(box).apply {
                    // Every primitive gets an instance of the same ubershader material regardless
                    // of the glTF materials, and no geometry is attached.
                    repeat(primitives.length()) { material(it, provider.material.createInstance()) }
                }.build(engine, ids[i])
            }
        }
        for (i in 0 until nodes.length()) {
            nodes.getJSONObject(i).optJSONArray("children")?.let { c -> for (k in 0 until c.length()) transforms.setParent(ids[c.getInt(k)], ids[i]) }
        }
        return FilamentAsset(root, ids, names)
    }
}

class ResourceLoader(val engine: Engine) {
    /**
     * Does nothing here, whereas Filament reads the asset's buffers and textures.
     */
    fun loadResources(asset: FilamentAsset) {}
    fun destroy() {}
}
