/*
 * Builds a flat, textured, rectangular ground shadow in a Filament scene and later removes it. The
 * init block reads the size and offset from the profile's optional groundShadow object. It then
 * writes four interleaved vertices and two triangles into GPU buffers and makes a renderable with
 * the given material. It places the renderable using the profile transform plus the offset and
 * adds it to the scene. destroy must be called once to take the entity out of the scene and free
 * what init created.
 */
package com.telnovel.tesla.vehiclelab

import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
import com.google.android.filament.VertexBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

class LabGroundShadow(
    private val engine: Engine,
    private val scene: Scene,
    profile: JSONObject,
    material: MaterialInstance
) {
    private val entity = EntityManager.get().create()
    private val vertices: VertexBuffer
    private val indices: IndexBuffer

    init {
        val shadow = profile.optJSONObject("groundShadow") ?: JSONObject()
        val size = vector(shadow, "size", floatArrayOf(5.35f, 2.35f))
        val identifier = profile.getString("templateIdentifier")
        // These templates expect the longer side of the shadow along X.
        if ((identifier.startsWith("modely-2025-") || identifier == "modely-l") && size[0] < size[1]) {
            // Swaps the two values in place: size[1] is read first, the also block overwrites it
            // with the old size[0], then size[0] gets the saved value, so (2.35, 5.35) becomes
            // (5.35, 2.35).
            size[0] = size[1].also { size[1] = size[0] }
        }
        val offset = vector(shadow, "offset", floatArrayOf(0f, 0.004f, 0f))
        // Half extents centre the quad on the entity origin; the default size gives xHalf 2.675
        // and zHalf 1.175.
        val xHalf = size[0] / 2f
        val zHalf = size[1] / 2f
        // Interleaved per vertex: position (x, y, z) followed by uv.
        val bytes = floatArrayOf(
            -xHalf, 0f, -zHalf, 0f, 0f,
            xHalf, 0f, -zHalf, 1f, 0f,
            -xHalf, 0f, zHalf, 0f, 1f,
            xHalf, 0f, zHalf, 1f, 1f
        )
        // 4 vertices × 5 floats = 20 floats (80 bytes); flip resets the position to 0 so that all
        // of it is uploaded.
        val vertexData = ByteBuffer.allocateDirect(bytes.size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(bytes)
            .also { it.flip() }
        // The stride of 20 bytes is 5 floats per vertex; UV starts at byte 12, after the three
        // position floats.
        vertices = VertexBuffer.Builder()
            .vertexCount(4)
            .bufferCount(1)
            .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, 20)
            .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 12, 20)
            .build(engine)
            .also { it.setBufferAt(engine, 0, vertexData) }
        // Indices 0,2,1 and 1,2,3 split the quad along its diagonal into two triangles.
        indices = IndexBuffer.Builder().indexCount(6).bufferType(IndexBuffer.Builder.IndexType.USHORT).build(engine)
        val indexData = ByteBuffer.allocateDirect(6 * Short.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer()
            .put(shortArrayOf(0, 2, 1, 1, 2, 3))
            .also { it.flip() }
        indices.setBuffer(engine, indexData)
        // Box takes a centre and half extents, so the bounds are centred at the origin and only
        // 0.01 high on each side.
        RenderableManager.Builder(1)
            .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vertices, indices)
            .material(0, material)
            .boundingBox(Box(0f, 0f, 0f, xHalf, 0.01f, zHalf))
            .culling(false)
            .build(engine, entity)
        // The transform component must exist before getInstance is used in setTransform below.
        engine.transformManager.create(entity)
        val transform = profile.getJSONObject("transform")
        val rawTranslation = vector(transform, "translation")
        val scale = transform.getDouble("scale").toFloat()
        // The offset is added after the profile translation; with a zero translation and the
        // default offset, the quad sits at y 0.004.
        val translation = FloatArray(3) { rawTranslation[it] + offset[it] }
        engine.transformManager.setTransform(
            engine.transformManager.getInstance(entity),
            controlMatrix(
                NodePose(translation, scale = floatArrayOf(scale, scale, scale)),
                vector(transform, "rotationDegrees"),
                floatArrayOf(0f, 0f, 0f),
                1f
            )
        )
        this.scene.addEntity(entity)
    }

    /**
     * The entity leaves the scene before its components are destroyed, and the buffers are freed
     * only after the renderable that uses them.
     */
    fun destroy() {
        scene.removeEntity(entity)
        engine.destroyEntity(entity)
        EntityManager.get().destroy(entity)
        engine.destroyVertexBuffer(vertices)
        engine.destroyIndexBuffer(indices)
    }
}
