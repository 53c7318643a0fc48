/*
 * Builds image bytes for a wearable companion: either the chosen vehicle rendered in a requested
 * pose, or the current page background. Each image carries a revision string derived from the
 * saved model, paint, wrap or background settings. describe computes both revisions without
 * rendering anything. get serves an image from a small cache keyed by revision, otherwise renders
 * or decodes it and caches the result. Vehicle images come from attaching an almost transparent
 * TextureView to the activity, driving VehicleLabRenderer into the pose, waiting for stable frames
 * and capturing the surface.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.telnovel.tesla.model.WearVehiclePose
import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import com.telnovel.tesla.vehiclelab.LabChargingState
import com.telnovel.tesla.vehiclelab.LabModel
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer
import com.telnovel.tesla.vehiclelab.containsRenderedVehicle
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class WearCompanionPhotos(private val activity: Activity) {

    data class Appearance(val vehicleRevision: String, val backgroundRevision: String)
    data class Image(val revision: String, val bytes: ByteArray)

    /**
     * Held for the whole of get, so calls to get run one after another: at most one offscreen
     * render surface is attached by this instance, and the cache map, which is not thread-safe, is
     * touched by one caller at a time.
     */
    private val render = Mutex()
    private val preferences = activity.getSharedPreferences("maodou_android_settings", Context.MODE_PRIVATE)
    /**
     * The access-order flag (true) moves an entry to the end whenever it is read, and
     * removeEldestEntry drops the least recently used entry once there are more than 12, so at
     * most 12 images are kept.
     */
    private val photos = object : LinkedHashMap<String, Image>(12, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Image>?): Boolean = size > 12
    }

    /**
     * Reads assets, files and preferences, so it runs on IO; comparing these revisions with
     * earlier ones shows whether a cached image is stale.
     */
    suspend fun describe(vin: String): Appearance {
        return withContext(Dispatchers.IO) {
            Appearance(vehicle(vin).revision, background().revision)
        }
    }

    suspend fun get(vin: String, kind: String, frame: String): Image? = render.withLock {
        when (kind) {
            "vehicle" -> {
                // An unparseable frame returns null before any asset is read.
                val pose = WearVehiclePose.parse(frame) ?: return@withLock null
                val vehicle = withContext(Dispatchers.IO) { vehicle(vin) }
                // The revision is part of the key, so changing the model, paint or wrap yields new
                // keys; stale entries are not removed and simply age out of the LRU.
                val key = "$vin/${vehicle.revision}/${pose.key}"
                // A failed render returns null and caches nothing, so the next call tries again.
                photos[key] ?: renderVehicle(vehicle, pose)?.also { photos[key] = it }
            }
            "background" -> {
                // There is only one background image, so any non-empty frame is rejected.
                if (frame.isNotEmpty()) return@withLock null
                val value = background()
                photos[value.revision]
                    ?: loadBackground(value)?.also { photos[value.revision] = it }
            }
            else -> null
        }
    }

    private fun vehicle(vin: String): Vehicle {
        val model = Vehicle3DAppearanceStore.selectedModel(activity, vin, Vehicle3DAppearanceStore.models(activity))
        val paint = Vehicle3DAppearanceStore.savedPaint(activity, vin)
        val contract = activity.assets.open("vehicle_lab/models/${model.identifier}.json").bufferedReader().use {
            org.json.JSONObject(it.readText())
        }
        val state = Vehicle3DAppearanceStore.savedWrap(activity, vin)
        // A wrap is used only if its file still exists and its template id matches the model
        // contract's templateIdentifier; otherwise the vehicle falls back to plain paint.
        val wrap = state?.let { File(it.texturePath) }?.takeIf {
            it.isFile && state.wrap.templateId == contract.optString("templateIdentifier")
        }
        // Hashes the model id, paint, wrap file name and modification time. Without a wrap the
        // input ends in "||0", so only model and paint changes alter the revision.
        val revision = DeviceAuthCanonicalizer.sha256Hex(
            "v1|${model.identifier}|$paint|${wrap?.name.orEmpty()}|${wrap?.lastModified() ?: 0L}".toByteArray(Charsets.UTF_8),
        )
        return Vehicle(model, paint, wrap, revision)
    }

    private fun background(): Background {
        val identifier = preferences.getString("page_background_option", "asset-01").orEmpty()
        val option = builtInPageBackgroundOptions().firstOrNull { it.id == identifier }
        // "custom" maps to a fixed file, and identifiers outside the built-in list are resolved
        // through the repository. If either file is missing, file stays null and a thumbnail
        // resource is used instead.
        val file = when {
            identifier == "custom" -> File(activity.filesDir, "page-background/custom-background.jpg").takeIf(File::isFile)
            option == null -> PageBackgroundRuntime.repository(activity).imagePath(identifier, true)?.let(::File)?.takeIf(File::isFile)
            else -> null
        }
        // An unknown identifier falls back to the first built-in thumbnail; the resource is kept
        // only when no file was found.
        val resource = option?.thumbnailResource ?: builtInPageBackgroundOptions().first().thumbnailResource
        // The revision includes the file's modification time and length, so replacing the custom
        // image changes it; a built-in option gives, for example, "asset-01-0-0".
        return Background(
            resource = resource.takeIf { file == null },
            file = file,
            revision = "$identifier-${file?.lastModified() ?: 0L}-${file?.length() ?: 0L}",
        )
    }

    private suspend fun loadBackground(value: Background): Image? = withContext(Dispatchers.IO) {
        val source = value.file?.let { BitmapFactory.decodeFile(it.path) }
            ?: value.resource?.let {
                // inScaled = false decodes at the resource's pixel size rather than the screen
                // density, so the 480 cap below applies to real pixels.
                BitmapFactory.decodeResource(
                    activity.resources,
                    it,
                    BitmapFactory.Options().apply { inScaled = false },
                )
            }
            ?: return@withContext null
        try {
            // Caps the longer side at 480: a 1920x1080 image gives scale 0.25 and becomes 480x270,
            // while anything 480 or smaller is encoded as it is.
            val scale = 480.0 / maxOf(source.width, source.height)
            val bitmap = if (scale < 1.0) {
                Bitmap.createScaledBitmap(
                    source,
                    (source.width * scale).toInt().coerceAtLeast(1),
                    (source.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                source
            }
            try {
                encode(bitmap, Bitmap.CompressFormat.JPEG, 88)?.let { Image(value.revision, it) }
            } finally {
                // Only a scaled copy is recycled here; the source is recycled in the outer
                // finally, so the two never recycle the same bitmap twice.
                if (bitmap !== source) bitmap.recycle()
            }
        } finally {
            source.recycle()
        }
    }

    private suspend fun renderVehicle(vehicle: Vehicle, pose: WearVehiclePose): Image? {
        // The whole render is limited to 14 seconds and a timeout yields null; cancellation still
        // runs the finally blocks, which dispose the renderer and detach the surface.
        return withTimeoutOrNull(14_000L) {
            val parent = activity.findViewById<ViewGroup>(android.R.id.content) ?: return@withTimeoutOrNull null
            val surface = TextureView(activity).apply {
                isOpaque = false
                alpha = 0.001f
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            val models = CompletableDeferred<Boolean>()
            val rendered = CompletableDeferred<Unit>()
            var ready = false
            var stableFrames = 0
            // Inserted at index 0, behind the existing content, at the same 422x352 size that
            // getBitmap captures later.
            parent.addView(surface, 0, ViewGroup.LayoutParams(422, 352))
            var renderer: VehicleLabRenderer? = null
            try {
                renderer = VehicleLabRenderer(
                    context = activity,
                    surface = surface,
                    transparentBackground = true,
                    assetLoader = { model ->
                        RemoteVehicleModelAssets.load(activity, model, true)
                    },
                    onPresentedFrame = {
                        // Capture only after a few frames have been drawn with the final pose applied.
                        if (ready) {
                            // Frames are counted only after ready is set. Completing an already
                            // completed deferred has no effect, so the extra frames are harmless.
                            stableFrames++
                            if (stableFrames >= 3) rendered.complete(Unit)
                        }
                    },
                    report = { state ->
                        when {
                            // A report whose message starts with the failure prefix fails the
                            // deferred, so models.await throws; that exception is not caught here
                            // and leaves get after cleanup.
                            state.ready -> models.complete(state.chargingAvailable)
                            state.message.startsWith("加载失败") -> models.completeExceptionally(IllegalStateException("watch_model_loading_failed"))
                        }
                    },
                )
                renderer.load(vehicle.model)
                renderer.setActive(true)
                val chargingReady = models.await()
                // Poses with a charging index of 2 or more need charging support, so the render is
                // abandoned when the model lacks it.
                if (!chargingReady && pose.charging >= 2) return@withTimeoutOrNull null

                val texture = vehicle.wrap?.let { file ->
                    withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.path) }
                }
                if (texture == null) {
                    // Paint is read as ARGB and split into 0..1 channels: 0xFFF2F2F2 gives about
                    // 0.949 for each channel, and the flag is true because the RGB part equals
                    // 0xf2f2f2.
                    val color = vehicle.paint.toInt()
                    renderer.setPaint(
                        floatArrayOf(
                            ((color shr 16) and 0xff) / 255f,
                            ((color shr 8) and 0xff) / 255f,
                            (color and 0xff) / 255f,
                        ),
                        color and 0xffffff == 0xf2f2f2,
                    )
                } else {
                    try {
                        renderer.setWrap(texture)
                    } finally {
                        // The decoded wrap is recycled whether or not setWrap throws.
                        texture.recycle()
                    }
                }
                // The order of this list maps pose.isOpen indices 0 to 3 onto these closures.
                listOf(
                    "closures.frontLeftDoor",
                    "closures.rearLeftDoor",
                    "closures.frontTrunk",
                    "closures.rearTrunk",
                ).forEachIndexed { index, name ->
                    renderer.setControl(name, pose.isOpen(index), false)
                }
                renderer.setControl("closures.chargePort", pose.portOpen, false)
                renderer.setLights(pose.lights)
                renderer.setCharging(chargingStates[pose.charging], null, false)
                // Set only after every pose setting is applied, so the three counted frames all
                // show the final pose.
                ready = true
                rendered.await()

                val frame = surface.getBitmap(422, 352)
                    ?: return@withTimeoutOrNull null
                try {
                    withContext(Dispatchers.IO) {
                        val pixels = IntArray(frame.width * frame.height)
                        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
                        // A capture with no rendered vehicle, such as a blank frame, becomes null
                        // and is therefore not cached.
                        if (!containsRenderedVehicle(pixels, true)) null
                        else encode(frame, Bitmap.CompressFormat.PNG, 100)
                    }?.let { Image(vehicle.revision, it) }
                } finally {
                    frame.recycle()
                }
            } finally {
                renderer?.dispose()
                parent.removeView(surface)
            }
        }
    }

    private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): ByteArray? {
        return ByteArrayOutputStream().use { output ->
            if (bitmap.compress(format, quality, output) && output.size() in 1..2 * 1024 * 1024) {
                output.toByteArray()
            } else {
                null
            }
        }
    }

    private data class Vehicle(val model: LabModel, val paint: Long, val wrap: File?, val revision: String)
    private data class Background(val resource: Int?, val file: File?, val revision: String)

    private companion object {
        /**
         * Indexed by pose.charging from 0 to 6; indices 0 and 1 both mean disconnected.
         */
        val chargingStates = listOf(
            LabChargingState.DISCONNECTED,
            LabChargingState.DISCONNECTED,
            LabChargingState.STARTING,
            LabChargingState.CHARGING,
            LabChargingState.COMPLETE,
            LabChargingState.STOPPED,
            LabChargingState.NO_POWER,
        )
    }
}
