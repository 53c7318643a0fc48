/*
 * Reads the vehicle lab's bundled configuration and turns a model's GLB file plus its JSON profile
 * into a LabAsset. colorPipeline and catalog parse plain JSON assets. load reads the bundled
 * profile and GLB and passes them to decode, which checks the SHA-256 digest first. decode then
 * either hands generic direct-GLB vehicles to decodeGeneric, or parses the GLB itself, decodes the
 * textures of selected materials to bitmaps and builds window and closure controls from the
 * profile. Failed checks throw IllegalArgumentException through require.
 */
package com.telnovel.tesla.vehiclelab

import android.content.Context
import android.graphics.BitmapFactory
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array yields an empty list, so optional arrays from optJSONArray can be iterated
 * directly; getJSONObject throws if an element is not an object.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { index -> getJSONObject(index) }

/**
 * The default is used only when the key is missing or not an array. An array of any length is
 * returned as read, so a two-element array gives a two-element result.
 */
internal fun JSONObject.vector(key: String, default: FloatArray = floatArrayOf(0f, 0f, 0f)): FloatArray {
    val values = optJSONArray(key) ?: return default
    return FloatArray(values.length()) { index -> values.getDouble(index).toFloat() }
}

/**
 * The extension compiles to a static method with the same JVM signature, so this wrapper needs its
 * own JVM name.
 */
@JvmName("vectorOf")
internal fun vector(source: JSONObject, key: String, default: FloatArray = floatArrayOf(0f, 0f, 0f)) = source.vector(key, default)

object VehicleLabAssets {
    const val ROOT = "vehicle_lab/"
    const val BundledModelIdentifier = "modely-2025-premium-crossflow-19"

    // Maps control identifiers to display titles; identifiers not listed fall back to the
    // identifier itself.
    private val titles = mapOf(
        "frontLeft" to "左前窗", "frontRight" to "右前窗",
        "rearLeft" to "左后窗", "rearRight" to "右后窗",
        "frontLeftDoor" to "左前门", "frontRightDoor" to "右前门",
        "rearLeftDoor" to "左后门", "rearRightDoor" to "右后门",
        "frontTrunk" to "前备箱", "rearTrunk" to "后备箱",
        "chargePort" to "充电口",
    )

    fun colorPipeline(context: Context): LabColorPipeline {
        val json = context.assets.open("${ROOT}models/rendering.json").bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        // The schema version is checked before any other field is read.
        require(root.getInt("schemaVersion") == 1) { "不支持的颜色配置版本" }
        val toneMapper = root.getString("toneMapper")
        val targetExposure = root.getDouble("exposureDivisor").toFloat()
        // Tone mapper must be one of four names and exposure within 0.1..4.0, otherwise the whole
        // pipeline is rejected.
        require(toneMapper in setOf("neutral", "aces", "filmic", "linear") && targetExposure in 0.1f..4.0f) { "颜色配置无效" }
        // A missing pearlWhiteByModel object gives an empty map. Each model key maps to a
        // LabPaintFinish whose four parameters are each range-checked.
        val pearl = root.optJSONObject("pearlWhiteByModel")?.let { object_ ->
            object_.keys().asSequence().associateWith { model ->
                object_.getJSONObject(model).run {
                    LabPaintFinish(
                        roughnessScale = pearlParameter(this, "roughnessScale", 0.1f..1f),
                        metallicWeight = pearlParameter(this, "metallicWeight", 0f..1f),
                        clearCoat = pearlParameter(this, "clearCoat", 0f..1f),
                        clearCoatRoughness = pearlParameter(this, "clearCoatRoughness", 0.04f..1f),
                    )
                }
            }
        } ?: emptyMap()
        // The stored divisor is the configured value divided by the scene gain. For example, 1.0
        // becomes 0.8.
        return LabColorPipeline(
            toneMapper = toneMapper,
            exposureDivisor = targetExposure / SceneExposureGain,
            pearlWhiteByModel = pearl,
        )
    }

    fun catalog(context: Context): List<LabModel> {
        val json = context.assets.open("${ROOT}models/catalog.json").bufferedReader().use { it.readText() }
        // Expects a top-level array whose entries all have identifier and displayName; a missing
        // field throws.
        return JSONArray(json).objects().map { LabModel(it.getString("identifier"), it.getString("displayName")) }
    }

    // Rereads the model profile on every call; getString throws if templateIdentifier is absent.
    fun templateIdentifier(context: Context, model: LabModel): String =
        context.assets.open("${ROOT}models/${model.identifier}.json")
            .bufferedReader().use { JSONObject(it.readText()) }
            .getString("templateIdentifier")

    internal fun load(context: Context, model: LabModel, includeCharging: Boolean = false): LabAsset {
        // Only the bundled model is accepted, and this check runs before any asset is opened.
        require(model.identifier == BundledModelIdentifier) { "该车型需要下载，请联网后重试" }
        val profile = context.assets.open("${ROOT}models/${model.identifier}.json").bufferedReader().use { JSONObject(it.readText()) }
        val glb = context.assets.open("${ROOT}models/${model.identifier}.glb").use { it.readBytes() }
        return decode(context, glb, profile, includeCharging)
    }

    internal fun decode(
        context: Context,
        bytes: ByteArray,
        profile: JSONObject,
        includeCharging: Boolean = false,
    ): LabAsset {
        // The digest is lowercase hex with two digits per byte, and the comparison is exact, so
        // the profile must store it the same way.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        require(digest == profile.getJSONObject("androidExport").getString("glbSHA256")) { "模型校验失败" }
        // The generic path is taken only when both flags are true, and it receives the digest for
        // the mirror lookup.
        if (profile.optBoolean("genericVehicle") && profile.optBoolean("directGLB")) {
            return decodeGeneric(context, bytes, profile, digest)
        }
        val view = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Checks the standard GLB header: glTF magic, version 2, and a declared total length equal
        // to the array size.
        require(view.getInt(0) == 0x46546C67 && view.getInt(4) == 2 && view.getInt(8) == bytes.size) { "GLB 格式错误" }
        val jsonLength = view.getInt(12)
        // The JSON chunk data starts at byte 20, after the 12-byte header and the 8-byte chunk
        // header. Its chunk type is not checked on this path.
        val gltf = JSONObject(String(bytes, 20, jsonLength, Charsets.UTF_8))
        // All nodes are kept, unnamed ones included, in glTF index order.
        val nodes = gltf.getJSONArray("nodes").objects()

        // A set, so a texture shared by several materials is decoded only once.
        val textureIds = mutableSetOf<Int>()
        listOf("bodyMaterialSlots", "paintOnlyMaterialSlots").forEach { key ->
            profile.optJSONArray(key).objects().forEach { slot ->
                val node = nodes.first { it.getString("name") == slot.getString("entityName") }
                val primitives = gltf.getJSONArray("meshes").getJSONObject(node.getInt("mesh")).getJSONArray("primitives")
                val indices = slot.getJSONArray("materialIndices")
                // Each value in materialIndices is used as a primitive index within the node's
                // mesh, and the material is then read from that primitive.
                for (i in 0 until indices.length()) {
                    val primitive = primitives.getJSONObject(indices.getInt(i))
                    val material = gltf.getJSONArray("materials").getJSONObject(primitive.getInt("material"))
                    // getJSONObject throws if a slot material has no pbrMetallicRoughness. Base
                    // colour is not collected for these slots.
                    material.getJSONObject("pbrMetallicRoughness").optJSONObject("metallicRoughnessTexture")
                        ?.let { textureIds += it.getInt("index") }
                    material.optJSONObject("occlusionTexture")?.let { textureIds += it.getInt("index") }
                    material.optJSONObject("normalTexture")?.let { textureIds += it.getInt("index") }
                }
            }
        }
        // Metallic Wheel_M_ materials contribute base colour, metal/roughness, occlusion and normal
        // textures; every material not ending in _AndroidDualUV contributes its emissive texture.
        gltf.getJSONArray("materials").objects().forEach { material ->
            if (material.getString("name").startsWith("Wheel_M_")) {
                val pbr = material.getJSONObject("pbrMetallicRoughness")
                // An absent metallicFactor counts as 0, so such wheel materials add no textures.
                if (pbr.optDouble("metallicFactor", 0.0) >= 0.5) {
                    pbr.optJSONObject("baseColorTexture")?.let { textureIds += it.getInt("index") }
                    pbr.optJSONObject("metallicRoughnessTexture")?.let { textureIds += it.getInt("index") }
                    material.optJSONObject("occlusionTexture")?.let { textureIds += it.getInt("index") }
                    material.optJSONObject("normalTexture")?.let { textureIds += it.getInt("index") }
                }
            }
            // The emissive check runs for every material, whether or not it is a wheel.
            if (!material.getString("name").endsWith("_AndroidDualUV")) {
                material.optJSONObject("emissiveTexture")?.let { textureIds += it.getInt("index") }
            }
        }
        // The BIN chunk data starts after the JSON chunk and its own 8-byte header. Example:
        // jsonLength 1000 gives 1028.
        val binStart = 20 + jsonLength + 8
        // Resolves each texture to its image, then to that image's bufferView, and decodes that
        // byte range. byteOffset defaults to 0.
        val textures = textureIds.associateWith { textureIndex ->
            val imageIndex = gltf.getJSONArray("textures").getJSONObject(textureIndex).getInt("source")
            val image = gltf.getJSONArray("images").getJSONObject(imageIndex)
            val bufferView = gltf.getJSONArray("bufferViews").getJSONObject(image.getInt("bufferView"))
            // Throws if BitmapFactory cannot decode the bytes. inPremultiplied = false keeps
            // colour channels unscaled by alpha.
            requireNotNull(
                BitmapFactory.decodeByteArray(
                    bytes,
                    binStart + bufferView.optInt("byteOffset"),
                    bufferView.getInt("byteLength"),
                    BitmapFactory.Options().apply { inPremultiplied = false },
                ),
            )
        }

        // Without a presentation object, no controls are built.
        val control = profile.optJSONObject("vehicleControlPresentation") ?: JSONObject()
        // Windows come before closures. Each id is prefixed with its group, e.g.
        // windows.frontLeft.
        val groups = listOf("windows", "closures").flatMap { group ->
            control.optJSONArray(group).objects().map { item ->
                val id = item.getString("identifier")
                // The item itself is the first target, followed by its linked transforms. Missing
                // open vectors default to zero.
                val targets = (listOf(item) + item.optJSONArray("linkedTransforms").objects())
                    .map { target ->
                        ControlTarget(
                            entityName = target.getString("entityName"),
                            rotation = target.vector("openRotationDegrees"),
                            translation = target.vector("openTranslation"),
                        )
                    }
                LabControl(
                    id = "$group.$id",
                    title = titles[id] ?: id,
                    targets = targets,
                )
            }
        }
        // Copies the whole GLB into a direct little-endian buffer. flip resets the position to 0
        // and sets the limit to the size.
        val payload = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.LITTLE_ENDIAN).put(bytes).apply { flip() }
        return LabAsset(
            payload,
            profile,
            nodes,
            groups,
            gltf,
            textures,
            if (includeCharging) LabChargingAsset.load(context, profile) else null,
        )
    }

    private const val SceneExposureGain = 1.25f

    // getDouble throws if the key is missing; an out-of-range value fails with the key named in
    // the message.
    private fun pearlParameter(
        root: JSONObject,
        key: String,
        range: ClosedFloatingPointRange<Float>,
    ): Float {
        val value = root.getDouble(key).toFloat()
        require(value in range) { "珍珠白材质参数无效: $key" }
        return value
    }

    private fun decodeGeneric(
        context: Context,
        glb: ByteArray,
        profile: JSONObject,
        digest: String,
    ): LabAsset {
        val identifier = profile.getString("identifier")
        // The identifier must match this numeric pattern before the GLB is read.
        require(identifier.matches(Regex("cw-vehicle-[0-9]+-[0-9]+"))) { "通用车型标识无效" }
        // 28 bytes cover the 12-byte header, the 8-byte JSON chunk header and 8 more bytes, so the
        // header reads below stay in bounds.
        require(glb.size >= 28) { "GLB 格式错误" }
        val view = ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN)
        // Unlike decode, this also requires the first chunk to be of type JSON.
        require(
            view.getInt(0) == 0x46546C67 &&
                view.getInt(4) == 2 &&
                view.getInt(8) == glb.size &&
                view.getInt(16) == 0x4E4F534A,
        ) { "GLB 格式错误" }
        val jsonLength = view.getInt(12)
        // The length must be 4-byte aligned and capped. The Long sum avoids Int overflow:
        // jsonLength 1024 needs a file of at least 1052 bytes.
        require(jsonLength in 2..0x1000000 && jsonLength % 4 == 0 && 28L + jsonLength <= glb.size) { "GLB JSON 无效" }
        val gltf = JSONObject(String(glb, 20, jsonLength, Charsets.UTF_8))
        // This require has no message, and the version must be exactly 2.0.
        require(gltf.getJSONObject("asset").getString("version") == "2.0")
        val buffers = gltf.getJSONArray("buffers")
        // One buffer with no uri means all data sits in the GLB's BIN chunk.
        require(buffers.length() == 1 && !buffers.getJSONObject(0).has("uri")) { "通用车型须为完整内嵌 GLB" }
        // Nodes with blank or missing names are dropped, so list positions no longer match glTF
        // node indices.
        val nodes = gltf.getJSONArray("nodes").objects().filter { node ->
            node.optString("name").isNotBlank()
        }
        val names = nodes.map { it.getString("name") }
        // Duplicate names fail here, e.g. two nodes both called Wheel.
        require(names.toSet().size == nodes.size) { "模型节点名称重复" }
        // Every image must come from a bufferView; a model with no images array passes.
        gltf.optJSONArray("images").objects().forEach { image ->
            require(!image.has("uri") && image.has("bufferView")) { "车型贴图须内嵌" }
        }

        // Controls are built exactly as in decode.
        val control = profile.optJSONObject("vehicleControlPresentation") ?: JSONObject()
        val groups = listOf("windows", "closures").flatMap { group ->
            control.optJSONArray(group).objects().map { item ->
                val id = item.getString("identifier")
                val targets = (listOf(item) + item.optJSONArray("linkedTransforms").objects())
                    .map { target ->
                        ControlTarget(
                            entityName = target.getString("entityName"),
                            rotation = target.vector("openRotationDegrees"),
                            translation = target.vector("openTranslation"),
                        )
                    }
                LabControl(
                    id = "$group.$id",
                    title = titles[id] ?: id,
                    targets = targets,
                )
            }
        }
        // Mirror data is read from the generic_vehicle root and keyed by GLB digest.
        val mirrorConfig = context.assets.open("generic_vehicle/legacy_mesh_mirrors.json")
            .bufferedReader()
            .use { JSONObject(it.readText()) }
            .getJSONObject("assets")
        // Null when the digest has no entry.
        val mirrors = mirrorConfig.optJSONArray(digest)
        val rendering = genericVehicleGlbForRendering(glb, jsonLength, gltf, nodes, mirrors)
        // Generic vehicles get no pre-decoded textures, and no charging asset even when
        // includeCharging is true.
        return LabAsset(rendering, profile, nodes, groups, gltf, emptyMap())
    }

}
