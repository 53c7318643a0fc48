/*
 * Loads a charging cable GLB into a Filament scene and parents it beside the vehicle's wheel
 * assembly. `create` runs `install` and tears down partial state if it throws. `install` reads the
 * mount pose, rotation and approach offset from the profile's `chargingPresentation` JSON, binds
 * three textures to the shared flow material and hides every renderable. `update`, called per
 * frame, slides the connector along the approach offset by progress, toggles layer masks when
 * visibility changes and pushes flow timing into the material.
 */
package com.telnovel.tesla.vehiclelab

import android.graphics.Bitmap
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from `create`, which always runs `install`.
 */
class LabChargingAccessory private constructor(
    private val engine: Engine,
    private val scene: Scene,
) {
    private val provider = UbershaderProvider(engine)
    private val loader = AssetLoader(engine, provider, EntityManager.get())
    private var asset: FilamentAsset? = null
    private var renderables = emptyList<Int>()
    /**
     * Holds a transform-manager instance, not an entity.
     */
    private var connection = 0
    /**
     * These are assigned in `install` before its closing `update` call, which reads them.
     */
    private lateinit var connectedPose: NodePose
    private lateinit var rotation: FloatArray
    private lateinit var approach: FloatArray
    private lateinit var material: MaterialInstance
    private var visible = false
    private var time = 0f

    private fun install(
        data: LabChargingAsset,
        profile: JSONObject,
        vehicle: FilamentAsset,
        flowMaterial: MaterialInstance,
        uploadTexture: (Bitmap, Boolean) -> Texture,
    ) {
        // A null result throws with this message, and `create` then calls `destroy`.
        val installed = requireNotNull(loader.createAsset(data.bytes)) { "充电枪线 GLB 加载失败" }
        asset = installed
        val resources = ResourceLoader(engine)
        // The resource loader is destroyed even when loading throws. Source data is released only
        // after resources load.
        try { resources.loadResources(installed) } finally { resources.destroy() }
        installed.releaseSourceData()
        val transforms = engine.transformManager
        val wheel = vehicle.entities.firstOrNull { vehicle.getName(it) == "NativeWheelAssembly" }
        // Uses the wheel node's parent, falling back to the vehicle root when that node is absent
        // or has no parent (0).
        val wheelParent = wheel?.let { transforms.getParent(transforms.getInstance(it)).takeIf { parent -> parent != 0 } }
            ?: vehicle.root
        transforms.setParent(transforms.getInstance(installed.root), transforms.getInstance(wheelParent))
        // `first` throws if the node is missing.
        connection = installed.entities.first { installed.getName(it) == "Chargeport_Connection_Spatial" }
            .let(transforms::getInstance)
        val presentation = profile.getJSONObject("chargingPresentation")
        val mount = presentation.getJSONObject("connectorTransform")
        val meshCorrection = vector(presentation, "occlusionOffset")
        // The connected translation is the mount translation plus `occlusionOffset`, with one
        // uniform scale on all three axes.
        connectedPose = NodePose(
            vector(mount, "translation").also { values -> repeat(3) { values[it] += meshCorrection[it] } },
            scale = mount.getDouble("scale").toFloat().let { floatArrayOf(it, it, it) },
        )
        rotation = vector(mount, "rotationDegrees")
        approach = vector(presentation, "approachOffset")
        material = flowMaterial
        val sampler = TextureSampler(
            TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
            TextureSampler.MagFilter.LINEAR,
            TextureSampler.WrapMode.REPEAT,
        )
        // Texture index 0, 1 and 2 feed these parameters in order, and the Boolean is true only
        // for the base image.
        listOf("baseImage", "ormImage", "aoImage").forEachIndexed { index, parameter ->
            material.setParameter(parameter, uploadTexture(data.textures[index], index == 0), sampler)
        }
        val render = engine.renderableManager
        // `Charging_Animation_Geo` is left out, so it keeps the 0 mask set below and `update`
        // never shows it.
        renderables = installed.entities.filter { render.getInstance(it) != 0 && installed.getName(it) != "Charging_Animation_Geo" }
        val cable = installed.entities.first { installed.getName(it) == "Charger_Cable" }
        // Only primitive 0 of the cable receives the flow material.
        render.setMaterialInstanceAt(render.getInstance(cable), 0, material)
        installed.entities.filter { render.getInstance(it) != 0 }
            .forEach { render.setLayerMask(render.getInstance(it), 0xFF, 0) }
        scene.addEntities(installed.entities)
        // A zero-second update with a fresh motion places the connector and sets the material
        // parameters before the first frame.
        update(LabChargingMotion(), 0f)
    }

    fun update(motion: LabChargingMotion, seconds: Float) {
        // At progress 1 the connector sits at the connected pose. At 0.5 with an approach z of
        // 0.2, it sits 0.1 further out.
        val mounted = connectedPose.translation.mapIndexed { index, value ->
            value + approach[index] * (1f - motion.progress)
        }.toFloatArray()
        engine.transformManager.setTransform(
            connection,
            controlMatrix(connectedPose.copy(translation = mounted), rotation, floatArrayOf(0f, 0f, 0f), 1f),
        )
        // Layer masks are rewritten only when visibility changes.
        if (visible != motion.visible) {
            visible = motion.visible
            renderables.forEach { engine.renderableManager.setLayerMask(engine.renderableManager.getInstance(it), 0xFF, if (visible) 0xFF else 0) }
        }
        // The step is clamped as in the climate motion, then wrapped by the motion's period.
        time = (time + seconds.coerceIn(0f, 0.05f)) % motion.period
        val flow = motion.color
        material.setParameter("flowColor", flow[0], flow[1], flow[2])
        // Packs time, period and flow mode into one three-component parameter.
        material.setParameter("flow", time, motion.period, motion.flowMode.toFloat())
    }

    fun destroy() {
        asset?.let {
            // Entities leave the scene before the asset that owns them is destroyed.
            scene.removeEntities(it.entities)
            loader.destroyAsset(it)
        }
        asset = null
        loader.destroy()
        provider.destroyMaterials()
        provider.destroy()
    }

    companion object {
        fun create(
            engine: Engine,
            scene: Scene,
            data: LabChargingAsset,
            profile: JSONObject,
            vehicle: FilamentAsset,
            material: MaterialInstance,
            upload: (Bitmap, Boolean) -> Texture,
        ): LabChargingAccessory = LabChargingAccessory(engine, scene).apply {
            // Rethrows after `destroy` frees the loader, the provider and any asset already
            // loaded.
            try { install(data, profile, vehicle, material, upload) } catch (error: Exception) { destroy(); throw error }
        }
    }
}
