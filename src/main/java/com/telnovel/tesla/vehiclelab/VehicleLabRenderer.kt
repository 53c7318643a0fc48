/*
 * Drives a Filament ModelViewer that shows one vehicle model at a time on a TextureView or
 * SurfaceView, with setters that animate closures, wheels, lights, cabin airflow and charging, and
 * that change paint, wraps, rims, plates and color grading. load reads a LabAsset on the IO
 * dispatcher, hands its GLB to the viewer and parks the asset in pending. doFrame runs from
 * Choreographer while active: it waits for the viewer's resource progress to reach 1, runs
 * configure once to bind nodes and replace materials, then advances every motion and renders. Each
 * change is reported as a copied LabRenderState, and on TextureView surfaces a sampled bitmap
 * confirms that a non-empty frame reached the screen. A generation counter and the disposed flag
 * stop stale loads, and the materials, instances and textures the renderer creates are kept in
 * lists so releaseModelResources and disposeExtras can destroy them.
 */
package com.telnovel.tesla.vehiclelab

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.opengl.Matrix
import android.util.Log
import android.view.Choreographer
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import com.google.android.filament.Box
import com.google.android.filament.ColorGrading
import com.google.android.filament.Colors
import com.google.android.filament.Engine
import com.google.android.filament.IndirectLight
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Renderer
import com.google.android.filament.Skybox
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.ToneMapper
import com.google.android.filament.android.TextureHelper
import com.google.android.filament.android.UiHelper
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.ModelViewer
import com.google.android.filament.utils.Utils
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Touch is handled only when interactive and interactionEnabled are both true.
 * transparentBackground chooses between a translucent view cleared to zero alpha and an opaque
 * skybox. homeInteraction allows cabin airflow markers on non-generic models. assetLoader, when
 * given, replaces VehicleLabAssets.load, which otherwise receives chargingPreview. report receives
 * each new state snapshot, and onPresentedFrame fires only after a TextureView frame has been
 * confirmed non-empty. The renderer is its own Choreographer.FrameCallback, so doFrame reposts
 * itself while active.
 */
@Suppress("TooManyFunctions")
internal class VehicleLabRenderer(
    private val context: Context,
    val surface: View,
    private val interactive: Boolean = true,
    private val wideAngle: Boolean = false,
    private val homeInteraction: Boolean = false,
    private val appearanceInteraction: Boolean = false,
    private val onTap: (() -> Unit)? = null,
    private val transparentBackground: Boolean = false,
    private val chargingPreview: Boolean = false,
    private val assetLoader: (suspend (LabModel) -> LabAsset)? = null,
    private val onPresentedFrame: (() -> Unit)? = null,
    private val report: (LabRenderState) -> Unit,
) : Choreographer.FrameCallback {
    /**
     * Links one control target to the transform instance it moves. pose holds the node's glTF
     * translation, rotation and scale. authoredTransform is set only for generic models whose node
     * carries a 16-value matrix, and when present it replaces pose in the per-frame matrix.
     */
    private data class Binding(
        val instance: Int,
        val pose: NodePose,
        val target: ControlTarget,
        val authoredTransform: FloatArray? = null,
    )

    /**
     * wraps is true for instances made from bodyMaterialSlots, so only those show a wrap image.
     * glossy is false when the source material name contains PaintRough, which keeps the
     * pearl-white clear coat off those surfaces.
     */
    private data class BodyMaterial(val material: MaterialInstance, val wraps: Boolean, val glossy: Boolean)

    /**
     * One airflow root: its renderable descendants, the single material instance shared by all
     * their primitives, and a per-root phase offset passed to the shader controls.
     */
    private data class CabinAirflow(val entities: List<Int>, val material: MaterialInstance, val phase: Float)

    /**
     * front selects which of the two plate material instances this primitive receives in
     * setLicensePlateImages.
     */
    private data class GenericPlateBinding(val renderable: Int, val primitive: Int, val front: Boolean)

    /**
     * baseTransform is the node's local transform captured during configure. On each frame a copy
     * is rotated about local Z by the wheel angle, and multiplier (1 or -1) reverses the direction
     * for wheels that are mirrored relative to the model root.
     */
    private data class GenericWheelBinding(val instance: Int, val baseTransform: FloatArray, val multiplier: Float)

    /**
     * Named wheel used only for non-generic models. multiplier is 1 for wheels whose name starts
     * with Wheel_L and -1 otherwise, so right wheels turn opposite to left ones about their local
     * Z axis.
     */
    private data class WheelBinding(val instance: Int, val pose: NodePose, val multiplier: Float)

    /**
     * Asset-provided defaults: the tone mapper name and exposure used in init, and the
     * pearlWhiteByModel map that configure reads.
     */
    val colorPipeline = VehicleLabAssets.colorPipeline(context)
    /**
     * Main.immediate keeps load continuations and the expansion timer on the main thread, where
     * doFrame also runs. SupervisorJob keeps one failed child from cancelling the others.
     * disposeExtras cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val choreographer = Choreographer.getInstance()
    /**
     * Receives the same view flags and the tap callback; configure later passes it the profile and
     * the framing points.
     */
    private val camera = LabCamera(context, surface, wideAngle, homeInteraction, appearanceInteraction, onTap)
    /**
     * The running model load; the next load cancels it.
     */
    private var loadJob: Job? = null
    /**
     * Asset whose GLB is already in the viewer but whose bindings and materials are not configured
     * yet. doFrame configures it once viewer.progress reaches 1 and then clears it.
     */
    private var pending: LabAsset? = null
    private var active = false
    private var disposed = false
    /**
     * Incremented by every load and by disposal; a load coroutine that resumes and finds a
     * different value drops its result.
     */
    private var generation = 0
    /**
     * nanoTime stamps where 0 means not running. loadStarted feeds loadMillis, textureLoadStarted
     * starts the 30 second resource wait in doFrame, and presentationStarted starts the 30 second
     * wait for a confirmed frame.
     */
    private var loadStarted = 0L
    private var textureLoadStarted = 0L
    private var presentationStarted = 0L
    private var state = LabRenderState()
    /**
     * previousFrame yields the per-frame delta, and resetting it to 0 forces a zero delta on the
     * next frame. sampleStarted and submitted count rendered frames over windows of about one
     * second for the fps figure.
     */
    private var previousFrame = 0L
    private var sampleStarted = 0L
    private var submitted = 0
    /**
     * nanoTime until which the lights show whatever requestedLights says; set by flash.
     */
    private var flashUntil = 0L
    /**
     * Timer that ends a generic home expansion animation; a new expansion cancels it.
     */
    private var genericExpansionJob: Job? = null
    /**
     * nanoTime of the last presentation_wait log line, used to allow at most one line every two
     * seconds.
     */
    private var lastPresentationDiagnostic = 0L
    /**
     * Keyed by control id. An entry exists only when every target of that control was bound to a
     * node, and bindings uses the same keys.
     */
    private val motions = mutableMapOf<String, ControlMotion>()
    private val climateMotion = LabCabinClimateMotion()
    private val cabinAirflow = mutableListOf<CabinAirflow>()
    private var cabinAirflowVisible = false
    private val chargingMotion = LabChargingMotion()
    private var chargingAccessory: LabChargingAccessory? = null
    /**
     * requestedChargePortOpen and requestedLights hold what callers asked for. The effective state
     * also depends on chargingMotion.forcePortOpen and flashUntil, both evaluated each frame.
     */
    private var requestedChargePortOpen = false
    private var requestedLights = false
    private val bindings = mutableMapOf<String, MutableList<Binding>>()
    /**
     * Radians, kept inside (-2π, 2π) by the remainder in doFrame; reset to 0 when a model is
     * released.
     */
    private var wheelAngle = 0f
    /**
     * Radians per second; configure sets 6 for generic models and 2 otherwise.
     */
    private var wheelAngularVelocity = 2f
    /**
     * Holds -1, 0 or 1. A value of 0 stops updates to named wheels, but generic wheels are still
     * written every frame with the current angle.
     */
    private var wheelDirection = 0
    private val wheelBindings = mutableListOf<WheelBinding>()
    private val genericWheelBindings = mutableListOf<GenericWheelBinding>()
    /**
     * Materials and instances created through configureMaterial are owned here. The plate material
     * is added to materials as well.
     */
    private val materials = mutableListOf<Material>()
    private val instances = mutableListOf<MaterialInstance>()
    /**
     * Current wrap image; a replaced texture is destroyed once the new one is bound.
     */
    private var wrapTexture: Texture? = null
    private val bodyMaterials = mutableListOf<BodyMaterial>()
    private var matte = false
    private var pearlWhite = false
    /**
     * Rim instances mapped to their glTF material JSON so that setRimFinish can recompute the
     * parameters of every rim.
     */
    private val rimMaterials = mutableMapOf<MaterialInstance, JSONObject>()
    /**
     * Set for each model from the profile's wheel identifier; setRimFinish falls back to it for
     * non-finite inputs.
     */
    var defaultRimFinish = LabRimFinish()
        private set
    /**
     * Current rim parameters; configure resets them to the model's default.
     */
    private var rimFinish = defaultRimFinish
    /**
     * Original baseColorFactor of generic direct-GLB paint instances, used by
     * restoreGenericFactoryPaint. A missing factor is stored as opaque white.
     */
    private val genericFactoryPaint = mutableMapOf<MaterialInstance, FloatArray>()
    private var groundShadow: LabGroundShadow? = null
    /**
     * Direct-GLB paint instances whose baseColorFactor updatePaint overwrites with the linearized
     * paint color.
     */
    private val sourcePaintMaterials = mutableListOf<MaterialInstance>()
    /**
     * Textures uploaded during configure, including those uploaded for the charging accessory; all
     * of them are destroyed on release.
     */
    private val sourceTextures = mutableListOf<Texture>()
    private val genericPlateBindings = mutableListOf<GenericPlateBinding>()
    private val genericPlateInstances = mutableListOf<MaterialInstance>()
    private val genericPlateTextures = mutableListOf<Texture>()
    /**
     * Deep copy of the validated plate contract; non-null only while plates are configured.
     */
    var licensePlatePresentation: JSONObject? = null
        private set
    private var genericPlateMaterial: Material? = null
    /**
     * Name of the tone mapper currently installed. It starts empty, so the first setColorPipeline
     * call with a non-empty name builds a grading.
     */
    private var toneName = ""
    private var colorGrading: ColorGrading? = null
    private var skybox: Skybox? = null
    private var indirectLight: IndirectLight? = null
    /**
     * Unregisters the window-visibility listener; set only for TextureView surfaces.
     */
    private var removeTextureWindowObserver: (() -> Unit)? = null
    /**
     * Factor clamped to 0..1 and applied to keyLightLux; the product becomes the directional
     * light's intensity.
     */
    private var keyLightScale = 0.00011111111f
    private var keyLightLux = 0f
    /**
     * lightsOn renderables show while the lights are on, and lightsOff renderables show while they
     * are off.
     */
    private val lightsOn = mutableListOf<Int>()
    private val lightsOff = mutableListOf<Int>()
    /**
     * sRGB components, expected in 0..1 by the curve in updatePaintLinear.
     */
    private var paint = floatArrayOf(0.8f, 0.8f, 0.8f)
    /**
     * Pearl-white parameters for the current model. setWhiteFinish may change whiteFinish, but the
     * next configure resets it.
     */
    var defaultWhiteFinish = LabPaintFinish()
        private set
    private var whiteFinish = LabPaintFinish()
    /**
     * Touch starts disabled when appearanceInteraction is set and stays so until
     * setInteractionEnabled or an expansion timer turns it on.
     */
    private var interactionEnabled = !appearanceInteraction
    /**
     * Assigned in init, and every engine access goes through it.
     */
    private lateinit var viewer: ModelViewer

    private val engine: Engine get() = viewer.engine

    val cameraSettled get() = camera.settled
    val cameraAtDefaultPose get() = camera.atDefaultPose

    /**
     * True only after configureGenericLicensePlates has accepted a contract.
     */
    val supportsLicensePlatePresentation get() = genericPlateBindings.isNotEmpty()

    /**
     * Reads a file from the vehicle_lab asset folder into a direct buffer. The buffer is flipped
     * so position is 0 and remaining() equals the file length, which configureMaterial passes as
     * the payload size. init also uses it for the IBL file.
     */
    private fun assetBuffer(name: String): ByteBuffer {
        val bytes = context.assets.open("vehicle_lab/$name").use { it.readBytes() }
        return ByteBuffer.allocateDirect(bytes.size).put(bytes).apply { flip() }
    }

    /**
     * Wraps the TextureView's existing SurfaceTextureListener so that every size change also
     * resizes the render buffer and every latched frame can be checked for visible content. A
     * listener must already be installed, because requireNotNull throws otherwise. Frames are
     * checked only after the window has been reported visible at least once.
     */
    private fun observePresentedFrames(textureView: TextureView, uiHelper: UiHelper) {
        // Supersamples small views by up to 1.5x while staying near four megapixels.
        fun bufferSize(width: Int, height: Int): Pair<Int, Int> {
            // Examples: 1080x1920 is about 2.07 MP, and sqrt(4e6 / 2.07e6) is about 1.39, so the
            // buffer becomes 1500x2666. For 400x300 the factor 5.77 is capped to 1.5, giving
            // 600x450. For 3000x2000 the factor 0.82 is raised to 1.0, so the size is unchanged.
            val scale = min(1.5, sqrt(4_000_000.0 / width / height)).coerceAtLeast(1.0)
            val size = (width * scale).toInt() to (height * scale).toInt()
            uiHelper.setDesiredSize(size.first, size.second)
            return size
        }
        // A single-element array lets the listener lambda set the flag. Nothing sets it back to
        // false after a later hide.
        val windowShown = booleanArrayOf(false)
        val visibility = ViewTreeObserver.OnWindowVisibilityChangeListener { windowVisibility ->
            if (windowVisibility == View.VISIBLE) windowShown[0] = true
        }
        val viewTreeObserver = textureView.viewTreeObserver
        viewTreeObserver.addOnWindowVisibilityChangeListener(visibility)
        // Falls back to the view's current observer when the captured one is no longer alive,
        // because a dead ViewTreeObserver throws when used.
        removeTextureWindowObserver = {
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.removeOnWindowVisibilityChangeListener(visibility)
            } else {
                textureView.viewTreeObserver.removeOnWindowVisibilityChangeListener(visibility)
            }
        }
        // The viewer's UiHelper listener is kept as the delegate, and every callback is forwarded
        // so its surface handling still runs.
        val delegate = requireNotNull(textureView.surfaceTextureListener)
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                bufferSize(width, height)
                delegate.onSurfaceTextureAvailable(surfaceTexture, width, height)
            }

            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                bufferSize(width, height)
                delegate.onSurfaceTextureSizeChanged(surfaceTexture, width, height)
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean =
                delegate.onSurfaceTextureDestroyed(surfaceTexture)

            // Forwards first so the helper sees the frame, then tries to confirm presentation.
            // After confirmation, onPresentedFrame fires on each further update.
            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
                delegate.onSurfaceTextureUpdated(surfaceTexture)
                if (disposed || !windowShown[0]) return
                confirmPresentedModel(textureView)
                if (state.presentedFrames > 0) onPresentedFrame?.invoke()
            }
        }
        // If the texture already exists, the available callback will not be delivered again, so a
        // synthetic size change applies the buffer size now.
        if (textureView.isAvailable && textureView.width > 0 && textureView.height > 0) {
            textureView.surfaceTexture?.let {
                textureView.surfaceTextureListener?.onSurfaceTextureSizeChanged(
                    it,
                    textureView.width,
                    textureView.height,
                )
            }
        }
    }

    /**
     * Confirms once per model that the latched TextureView content shows the vehicle. It waits
     * until the model is ready and at least one frame was submitted, then reads a 64x36 scaled
     * bitmap (2304 pixels) and lets containsRenderedVehicle decide from the pixels and the
     * transparency flag. It is called on every texture update and once per fps window from
     * doFrame.
     */
    private fun confirmPresentedModel(textureView: TextureView) {
        if (disposed || state.presentedFrames > 0 || !state.ready || state.submittedFrames == 0) {
            if (!disposed && state.presentedFrames <= 0) {
                reportPresentationWait(textureView, "awaiting_submission", null, null)
            }
            return
        }
        // getBitmap returns null when the surface texture is not available; in that case the
        // method logs and waits.
        val bitmap = textureView.getBitmap(64, 36)
        if (bitmap == null) {
            reportPresentationWait(textureView, "bitmap_unavailable", null, null)
            return
        }
        val rendered = try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val nonzero = containsRenderedVehicle(pixels, transparentBackground)
            if (!nonzero) {
                // Used only for the log line: it counts pixels whose alpha is at least 128 and
                // finds the largest alpha.
                var opaque = 0
                for (pixel in pixels) if ((pixel ushr 24) >= 128) opaque += 1
                val maxAlpha = pixels.maxOfOrNull { it ushr 24 } ?: 0
                reportPresentationWait(textureView, "latched_pixels_empty", opaque, maxAlpha)
            }
            nonzero
        } finally {
            bitmap.recycle()
        }
        // Setting presentedFrames to 1 stops further sampling, and clearing presentationStarted
        // stops the presentation timeout.
        if (rendered) {
            presentationStarted = 0L
            state = state.copy(presentedFrames = 1)
            report(state)
            val modelIdentifier = state.modelIdentifier
            Log.i(TAG, "presented model=$modelIdentifier")
        }
    }

    /**
     * Logs why the first visible frame is still pending, but only for model identifiers with the
     * cw-vehicle- prefix and at most once every two seconds. load clears the timestamp, so the
     * first wait after a load is logged at once.
     */
    private fun reportPresentationWait(
        textureView: TextureView,
        reason: String,
        opaquePixels: Int?,
        maxAlpha: Int?,
    ) {
        val identifier = state.modelIdentifier
        if (!identifier.startsWith("cw-vehicle-")) return
        val now = System.nanoTime()
        if (lastPresentationDiagnostic != 0L && now - lastPresentationDiagnostic < 2_000_000_000L) return
        lastPresentationDiagnostic = now
        val modelIdentifier = state.modelIdentifier
        val ready = state.ready
        val submittedFrames = state.submittedFrames
        val attachedToWindow = textureView.isAttachedToWindow
        val available = textureView.isAvailable
        val width = textureView.width
        val height = textureView.height
        val alpha = textureView.alpha
        Log.i(
            TAG,
            "presentation_wait model=$modelIdentifier reason=$reason active=$active " +
                "ready=$ready submitted=$submittedFrames attached=$attachedToWindow available=$available " +
                "size=${width}x$height nativeAlpha=$alpha opaquePixels=$opaquePixels maxAlpha=$maxAlpha",
        )
    }

    /**
     * Starts loading a model and discards what is shown. It bumps generation, cancels the previous
     * job, hides all layers, destroys the charging accessory, the viewer's model and the per-model
     * resources, and reports a loading state. The coroutine reads the asset on the IO dispatcher,
     * then on the main thread loads the GLB, places the root and configures the camera before
     * parking the asset in pending. doFrame completes the rest.
     */
    fun load(model: LabModel) {
        if (disposed) return
        if (appearanceInteraction) camera.setAutomaticRotation(false)
        val loadGeneration = ++generation
        loadJob?.cancel()
        pending = null
        presentationStarted = 0L
        lastPresentationDiagnostic = 0L
        // Layer mask 0 hides everything until configure restores 0xff, so a half-configured model
        // is never shown.
        viewer.view.setVisibleLayers(0xff, 0)
        chargingAccessory?.destroy()
        chargingAccessory = null
        viewer.destroyModel()
        // Runs after destroyModel, so the renderables that used the replacement instances are gone
        // before those instances are destroyed.
        releaseModelResources()
        state = LabRenderState(
            modelIdentifier = model.identifier,
            message = "加载 ${model.title}…",
        )
        report(state)
        loadStarted = System.nanoTime()
        textureLoadStarted = 0
        loadJob = scope.launch {
            try {
                val asset = withContext(Dispatchers.IO) {
                    assetLoader?.invoke(model) ?: VehicleLabAssets.load(context, model, chargingPreview)
                }
                // A newer load or a disposal in the meantime makes this result stale, and
                // returning drops it without touching the viewer.
                if (disposed || loadGeneration != generation) return@launch
                // The 30 second resource timeout in doFrame counts from this point, not from the
                // start of the IO read.
                textureLoadStarted = System.nanoTime()
                viewer.loadModelGlb(asset.bytes)
                val filamentAsset = requireNotNull(viewer.asset) { "Filament 未能读取 GLB" }
                // The root placement comes from profile.transform. A uniform scale is applied on
                // all three axes (0.01 gives 0.01, 0.01, 0.01), together with the translation and
                // rotationDegrees. It is built with the same controlMatrix helper as the controls,
                // with zero extra translation.
                val transform = asset.profile.getJSONObject("transform")
                val scale = transform.getDouble("scale").toFloat()
                engine.transformManager.setTransform(
                    engine.transformManager.getInstance(filamentAsset.root),
                    controlMatrix(
                        NodePose(
                            translation = transform.vector("translation"),
                            scale = floatArrayOf(scale, scale, scale),
                        ),
                        transform.vector("rotationDegrees"),
                        floatArrayOf(0f, 0f, 0f),
                        1f,
                    ),
                )
                camera.configure(asset.profile)
                pending = asset
                Log.i(TAG, "load model=${model.identifier} entities=${viewer.asset?.entities?.size}")
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                fail(cause)
            }
        }
    }

    /**
     * Starts or stops the frame loop. The counters are reset so the first frame after activation
     * has zero delta and starts a fresh fps window. removeFrameCallback runs first so that at most
     * one callback is posted. The presentation timer starts only when a ready model has not yet
     * been confirmed on screen.
     */
    fun setActive(value: Boolean) {
        if (disposed || active == value) return
        active = value
        previousFrame = 0
        sampleStarted = 0
        submitted = 0
        choreographer.removeFrameCallback(this)
        presentationStarted = if (active && state.ready && state.presentedFrames == 0) System.nanoTime() else 0L
        if (active) choreographer.postFrameCallback(this)
        val activeValue = active
        Log.i(TAG, "active=$activeValue")
    }

    /**
     * One frame: finishes a pending load once its resources are in, advances every animation by
     * the elapsed time, moves the camera, renders, updates the submitted and fps counters and
     * enforces two 30 second timeouts. Any exception clears pending, reports the failure and
     * deactivates the loop, and the callback is then not reposted.
     */
    @Suppress("TooGenericExceptionCaught")
    override fun doFrame(frameTimeNanos: Long) {
        if (!active || disposed) return
        try {
            // Seconds since the previous frame. For example, frames at 1_000_000_000 and
            // 1_016_666_667 ns give 0.0167. The first frame gives 0.
            val delta = if (previousFrame == 0L) 0f else ((frameTimeNanos - previousFrame) / 1_000_000_000.0).toFloat()
            previousFrame = frameTimeNanos
            // Times out when the viewer has not finished its resources 30 s after the GLB was
            // handed over; error throws into the catch below.
            if (pending != null && System.nanoTime() - textureLoadStarted > 30_000_000_000L) {
                error("模型纹理加载超时，请重新加载")
            }
            // configure runs exactly once per load, because pending is cleared right after it.
            if (pending != null && viewer.progress >= 1f) {
                val asset = pending!!
                configure(asset)
                pending = null
                val generic = asset.profile.optBoolean("genericVehicle")
                // Message priority: genericVehicle wins over directGLB, and any other model gets
                // the local animation message.
                state = state.copy(
                    ready = true,
                    message = when {
                        generic -> "模型就绪"
                        asset.profile.optBoolean("directGLB") -> "源 GLB 材质对照 · 尚未验收"
                        else -> "模型就绪 · 本地动画"
                    },
                    controls = asset.controls,
                    loadMillis = (System.nanoTime() - loadStarted) / 1_000_000,
                )
                presentationStarted = System.nanoTime()
                report(state)
                Log.i(TAG, "ready model=${state.modelIdentifier} loadMs=${state.loadMillis} controls=${bindings.size} unavailable=${state.unavailable}")
            }
            if (state.ready) {
                updateCabinAirflow(delta)
                // chargingMotion advances before the charge port target is set, so a forcePortOpen
                // raised in this frame already holds the port open when its motion advances below.
                chargingMotion.advance(delta)
                chargingAccessory?.update(chargingMotion, delta)
                // Reapplied every frame, so the port stays open while charging forces it and
                // returns to the requested state once forcing ends.
                motions["closures.chargePort"]?.setOpen(requestedChargePortOpen || chargingMotion.forcePortOpen)
                // Each motion advances once per frame, and its angle moves every bound target.
                // Authored matrices are used for generic nodes, and node poses otherwise.
                motions.forEach { (identifier, motion) ->
                    val angle = motion.advance(delta)
                    bindings[identifier]?.forEach { binding ->
                        val transform = binding.authoredTransform?.let {
                            controlMatrix(it, binding.target.rotation, binding.target.translation, angle)
                        } ?: controlMatrix(binding.pose, binding.target.rotation, binding.target.translation, angle)
                        engine.transformManager.setTransform(binding.instance, transform)
                    }
                }
                if (wheelDirection != 0) {
                    // delta is clamped to 50 ms so that a stall cannot make the wheels jump. For
                    // example, direction 1 at 2 rad/s with delta 0.0167 gives 0.033 rad, and a 0.3
                    // s stall still gives only 0.1 rad. The Kotlin remainder keeps the sign, so
                    // rolling backward gives negative angles.
                    val step = wheelDirection * wheelAngularVelocity * delta.coerceIn(0f, 0.05f)
                    wheelAngle = (wheelAngle + step) % (2f * PI.toFloat())
                    wheelBindings.forEach { binding ->
                        engine.transformManager.setTransform(
                            binding.instance,
                            controlMatrix(
                                binding.pose,
                                floatArrayOf(
                                    0f,
                                    0f,
                                    wheelAngle * binding.multiplier * 180f / PI.toFloat(),
                                ),
                                floatArrayOf(0f, 0f, 0f),
                                1f,
                            ),
                        )
                    }
                }
                // Generic wheels are rewritten every frame, rolling or not. Each gets its base
                // transform rotated about local Z by the wheel angle in degrees, times its
                // multiplier.
                genericWheelBindings.forEach { wheel ->
                    val transform = wheel.baseTransform.copyOf()
                    Matrix.rotateM(
                        transform,
                        0,
                        wheelAngle * wheel.multiplier * 180f / PI.toFloat(),
                        0f,
                        0f,
                        1f,
                    )
                    engine.transformManager.setTransform(wheel.instance, transform)
                }
                // The lights show while requested or until the flash deadline passes, and
                // visibility is reapplied each frame.
                val lightsNow = requestedLights || System.nanoTime() < flashUntil
                applyLights(lightsNow)
            }
            camera.advance(frameTimeNanos)
            camera.apply(viewer.camera)
            // Only frames for which render returns true are counted. The first such frame after
            // the model is ready is reported once as submittedFrames = 1.
            if (viewer.render(frameTimeNanos)) {
                submitted += 1
                if (state.ready && state.submittedFrames == 0) {
                    state = state.copy(submittedFrames = 1)
                    report(state)
                }
            }
            if (sampleStarted == 0L) sampleStarted = frameTimeNanos
            // Once a window passes one second, fps = submitted * 1e9 / elapsed; for example, 59
            // frames over 1.02 s give 57. On TextureView surfaces the same step also retries
            // presentation confirmation.
            if (frameTimeNanos - sampleStarted > 1_000_000_000L) {
                (surface as? TextureView)?.let(::confirmPresentedModel)
                val fps = (submitted * 1_000_000_000.0 / (frameTimeNanos - sampleStarted)).toInt()
                state = state.copy(fps = fps)
                report(state)
                sampleStarted = frameTimeNanos
                submitted = 0
            }
            // The presentation timeout applies only to TextureView surfaces, because only those
            // are confirmed by pixel sampling.
            if (surface is TextureView &&
                state.ready && state.presentedFrames == 0 &&
                presentationStarted != 0L &&
                System.nanoTime() - presentationStarted > 30_000_000_000L
            ) {
                error("车辆模型首帧显示超时，请重新加载")
            }
        } catch (cause: Exception) {
            pending = null
            fail(cause)
            setActive(false)
            return
        }
        // Reposted only on success; setActive(false) or an exception ends the loop.
        choreographer.postFrameCallback(this)
    }

    /**
     * Applies a loaded asset's profile to the Filament model. In order, it sets lighting, collects
     * wheel and control bindings, picks finishes and the ground shadow, replaces body, paint,
     * wheel, glass and lamp materials, sets up airflow markers and hidden nodes, and gathers
     * framing points for the camera. It then creates the charging accessory and generic plates,
     * restores all layers and records what is available. entities and nodes are both keyed by node
     * name, so for a repeated name the last entry wins.
     */
    private fun configure(asset: LabAsset) {
        val filamentAsset = requireNotNull(viewer.asset)
        val generic = asset.profile.optBoolean("genericVehicle")
        val lighting = asset.profile.getJSONObject("lighting")
        // The environment intensity is an exponent of two: 1.5 gives about 2.83, and 0 gives 1.
        indirectLight?.intensity = 2.0.pow(lighting.getDouble("environmentIntensity")).toFloat()
        keyLightLux = lighting.getDouble("keyLightIntensity").toFloat()
        // Reapplies the current scale so that the new lux takes effect at once.
        setKeyLightScale(keyLightScale)
        val entities = filamentAsset.entities.associateBy { filamentAsset.getName(it).orEmpty() }
        val nodes = asset.nodes.associateBy { it.getString("name") }
        wheelAngularVelocity = if (generic) 6f else 2f
        val genericMaterials = linkedMapOf<String, Material>()
        // Generic wheels are found by the Node_<n>_Roll_<LF|RF|LB|RB>_Group name pattern. Each
        // wheel's world transform is expressed relative to the model root, and the negated
        // determinant of its upper-left 2x2 block sets the spin sign. An unmirrored wheel
        // (determinant 1) gets -1, a wheel mirrored in X (determinant -1) gets +1, and a near-zero
        // value skips the wheel.
        if (generic) {
            val transforms = engine.transformManager
            val root = transforms.getWorldTransform(transforms.getInstance(filamentAsset.root), FloatArray(16))
            val inverse = FloatArray(16)
            // Wheels are expressed relative to the root, so the root must be invertible. A
            // singular root throws through check and fails the load in doFrame.
            check(Matrix.invertM(inverse, 0, root, 0)) { "车型根变换不可逆" }
            entities.filterKeys { Regex("Node_[0-9]+_Roll_(LF|RF|LB|RB)_Group").matches(it) }
                .values.forEach { entity ->
                    val instance = transforms.getInstance(entity)
                    if (instance == 0) return@forEach
                    val world = transforms.getWorldTransform(instance, FloatArray(16))
                    val relative = FloatArray(16)
                    Matrix.multiplyMM(relative, 0, inverse, 0, world, 0)
                    val axleToWheel = -(relative[0] * relative[5] - relative[1] * relative[4])
                    if (abs(axleToWheel) > 1e-6f) {
                        genericWheelBindings += GenericWheelBinding(
                            instance,
                            transforms.getTransform(instance, FloatArray(16)),
                            if (axleToWheel > 0f) 1f else -1f,
                        )
                    }
                }
        }
        // Named wheels are used only for non-generic models. A wheel missing from the entities or
        // the nodes, or without a transform instance, is skipped.
        val wheelNames = if (generic) emptyList() else listOf("Wheel_LF", "Wheel_LR", "Wheel_RF", "Wheel_RR")
        wheelNames.forEach { wheel ->
            val entity = entities[wheel] ?: return@forEach
            val node = nodes[wheel] ?: return@forEach
            val instance = engine.transformManager.getInstance(entity)
            if (instance == 0) return@forEach
            wheelBindings += WheelBinding(
                instance = instance,
                pose = NodePose(
                    node.vector("translation"),
                    node.vector("rotation", floatArrayOf(0f, 0f, 0f, 1f)),
                    node.vector("scale", floatArrayOf(1f, 1f, 1f)),
                ),
                multiplier = if (wheel.startsWith("Wheel_L")) 1f else -1f,
            )
        }
        // A control is bound only if every one of its targets resolves to an entity, a node and a
        // transform instance. Otherwise its id goes into missing, is reported as unavailable, and
        // gets no motion.
        val missing = mutableSetOf<String>()
        for (control in asset.controls) {
            val candidate = control.targets.map { target ->
                val entity = entities[target.entityName] ?: return@map null
                val node = nodes[target.entityName] ?: return@map null
                val instance = engine.transformManager.getInstance(entity)
                if (instance == 0) return@map null
                Binding(
                    instance = instance,
                    pose = NodePose(
                        node.vector("translation"),
                        node.vector("rotation", floatArrayOf(0f, 0f, 0f, 1f)),
                        node.vector("scale", floatArrayOf(1f, 1f, 1f)),
                    ),
                    target = target,
                    authoredTransform = node.optJSONArray("matrix")
                        ?.takeIf { generic && it.length() == 16 }
                        ?.let { FloatArray(16) { index -> it.getDouble(index).toFloat() } },
                )
            }.filterNotNull()
            if (candidate.size == control.targets.size) {
                bindings[control.id] = candidate.toMutableList()
                motions[control.id] = ControlMotion()
            } else {
                missing += control.id
            }
        }
        // The pearl-white finish is looked up by profile identifier, with a default when none is
        // listed. The result also becomes defaultWhiteFinish.
        whiteFinish = colorPipeline.pearlWhiteByModel[asset.profile.getString("identifier")]
            ?: LabPaintFinish()
        defaultWhiteFinish = whiteFinish
        defaultRimFinish = LabRimFinish.forWheel(asset.profile.optJSONObject("wheel")?.optString("identifier").orEmpty())
        rimFinish = defaultRimFinish
        groundShadow = LabGroundShadow(
            engine,
            viewer.scene,
            asset.profile,
            configureMaterial(genericMaterials, "shadow"),
        )
        // Caches local to this call: textures by glTF image index, paint instances by material
        // index and slot kind, rim textures by image index and rim instances by material index.
        // Shared glTF materials and images are therefore uploaded once.
        val textureCache = mutableMapOf<Int, Texture>()
        val materialCache = mutableMapOf<Pair<Int, Boolean>, MaterialInstance>()
        val rimTextures = mutableMapOf<Int, Texture>()
        val rimInstances = mutableMapOf<Int, MaterialInstance>()
        // Clamping sampler for body textures; rims use the repeating sampler below.
        val sampler = TextureSampler(
            TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
            TextureSampler.MagFilter.LINEAR,
            TextureSampler.WrapMode.CLAMP_TO_EDGE,
        )
        val repeatSampler = TextureSampler(
            TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
            TextureSampler.MagFilter.LINEAR,
            TextureSampler.WrapMode.REPEAT,
        )
        // 1x1 fallbacks. neutral stands in for a missing normal map (index -2), and white stands
        // in for any other missing image (index -1).
        val neutral = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff8080ff.toInt()) }
        val white = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }
        // Materials whose exterior UVs need a vertical flip, chosen by legacy profile prefix. The
        // flip applies only when the profile also declares a bottomLeft V origin.
        val yCoordinateCorrectedInterior = when {
            asset.profile.getString("identifier").startsWith("model3-legacy-") -> setOf("M_015_Exterior")
            asset.profile.getString("identifier").startsWith("modely-legacy-") ->
                setOf("M_046_Exterior", "M_058_ExteriorFade")
            else -> emptySet()
        }
        val bottomLeftTextureCoordinates = asset.profile
            .optJSONObject("textureCoordinates")
            ?.optString("legacyExteriorVOrigin") == "bottomLeft"
        // One white base-color texture shared by all generic direct-GLB paint instances, created
        // on first use.
        var blankBaseColor: Texture? = null
        // Instances from bodyMaterialSlots accept wraps, and those from paintOnlyMaterialSlots do
        // not. Each slot names an entity and the primitive indices that carry paint. A missing
        // entity, a non-renderable entity or a missing node throws and fails the load.
        listOf("bodyMaterialSlots", "paintOnlyMaterialSlots").forEach { key ->
            asset.profile.optJSONArray(key)?.objects()?.forEach { slot ->
                val entity = entities[slot.getString("entityName")]
                    ?: error("缺少车漆实体")
                val renderable = engine.renderableManager.getInstance(entity).also {
                    require(it != 0) { "车漆实体不可渲染" }
                }
                val node = requireNotNull(nodes[slot.getString("entityName")])
                val primitives = asset.document.getJSONArray("meshes")
                    .getJSONObject(node.getInt("mesh"))
                    .getJSONArray("primitives")
                val materialIndices = slot.getJSONArray("materialIndices")
                val wraps = key == "bodyMaterialSlots"
                for (offset in 0 until materialIndices.length()) {
                    val index = materialIndices.getInt(offset)
                    val materialIndex = primitives.getJSONObject(index).getInt("material")
                    // Direct-GLB models keep the GLB's own material instances, and only their base
                    // color is driven. For generic models, a textured base color is replaced by
                    // the blank white texture, after checking that the material has a baseColorMap
                    // parameter, so that the color factor alone sets the color.
                    if (asset.profile.optBoolean("directGLB")) {
                        val instance = engine.renderableManager.getMaterialInstanceAt(renderable, index)
                        if (generic) {
                            val source = asset.document.getJSONArray("materials")
                                .getJSONObject(materialIndex)
                                .optJSONObject("pbrMetallicRoughness")
                            if (source != null && source.has("baseColorTexture")) {
                                require(instance.material.hasParameter("baseColorMap")) {
                                    "通用车型车漆材质不兼容"
                                }
                                val albedo = blankBaseColor ?: uploadTexture(white, true).also {
                                    sourceTextures += it
                                    blankBaseColor = it
                                }
                                instance.setParameter("baseColorMap", albedo, sampler)
                            }
                        }
                        if (generic) {
                            genericFactoryPaint[instance] = asset.document.getJSONArray("materials")
                                .getJSONObject(materialIndex)
                                .optJSONObject("pbrMetallicRoughness")
                                ?.vector("baseColorFactor", floatArrayOf(1f, 1f, 1f, 1f))
                                ?: floatArrayOf(1f, 1f, 1f, 1f)
                        }
                        sourcePaintMaterials += instance
                        continue
                    }
                    // The key includes wraps, so the same glTF material used in a body slot and in
                    // a paint-only slot gets two instances.
                    val cacheKey = materialIndex to wraps
                    val instance = materialCache.getOrPut(cacheKey) {
                        val source = asset.document.getJSONArray("materials").getJSONObject(materialIndex)
                        val pbr = source.getJSONObject("pbrMetallicRoughness")
                        // Each new paint or wrap instance copies the roughness and metallic
                        // factors and the ORM, occlusion and normal images from the glTF material.
                        // Missing textures fall back to the 1x1 images, and a missing normal map
                        // also gets normalScale 0.
                        configureMaterial(
                            genericMaterials,
                            if (wraps) "wrap" else "paint",
                        ).apply {
                            if (wraps) {
                                setParameter(
                                    "baseUVFlip",
                                    if (bottomLeftTextureCoordinates &&
                                        source.getString("name").removeSuffix("_AndroidDualUV") in
                                        yCoordinateCorrectedInterior
                                    ) {
                                        1f
                                    } else {
                                        0f
                                    },
                                )
                            }
                            setParameter(
                                "baseFactors",
                                pbr.optDouble("roughnessFactor", 1.0).toFloat(),
                                pbr.optDouble("metallicFactor", 1.0).toFloat(),
                            )
                            val orm = pbr.optJSONObject("metallicRoughnessTexture")
                            setParameter(
                                "ormImage",
                                configureTexture(textureCache, asset, neutral, white, orm?.getInt("index") ?: -1),
                                sampler,
                            )
                            val occlusion = source.optJSONObject("occlusionTexture")
                            setParameter(
                                "aoImage",
                                configureTexture(textureCache, asset, neutral, white, occlusion?.getInt("index") ?: -1),
                                sampler,
                            )
                            val normal = source.optJSONObject("normalTexture")
                            setParameter(
                                "normalImage",
                                configureTexture(textureCache, asset, neutral, white, normal?.getInt("index") ?: -2),
                                sampler,
                            )
                            setParameter(
                                "normalScale",
                                normal?.optDouble("scale", 1.0)?.toFloat() ?: 0f,
                            )
                            bodyMaterials += BodyMaterial(
                                this,
                                wraps,
                                !source.getString("name").contains("PaintRough"),
                            )
                        }
                    }
                    engine.renderableManager.setMaterialInstanceAt(renderable, index, instance)
                }
            }
        }
        // Binds a blank 1x1 wrap image with wraps disabled, so every body instance has a wrapImage
        // before any real wrap arrives. The texture is also tracked in wrapTexture.
        setWrap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), false)
        // Generic models keep the GLB's factory colors until setPaint is called.
        if (!generic) {
            updatePaint()
        }
        // Runs only for non-direct models. Wheel primitives get tire or rim treatment, and nodes
        // in the roofGlass, frontWindshield or sideWindows group get a glass material. The group
        // comes from the first surface adjustment that lists the node's name, or else from
        // extras.tfkSurfaceGroup. An adjustment without an identifier yields an empty group, which
        // is not one of the three.
        val surfaceAdjustments = asset.profile.optJSONArray("surfaceMaterialAdjustments")?.objects().orEmpty()
        (if (asset.profile.optBoolean("directGLB")) emptyList() else asset.nodes).forEach { node ->
            if (!node.has("mesh")) return@forEach
            val name = node.getString("name")
            val adjustment = surfaceAdjustments.firstOrNull { candidate ->
                val names = candidate.optJSONArray("entityNames") ?: return@firstOrNull false
                (0 until names.length()).any { names.getString(it) == name }
            }
            val surfaceGroup = adjustment?.optString("identifier")
                ?: node.optJSONObject("extras")?.optString("tfkSurfaceGroup")
            if (name.startsWith("Wheel_LF_") || name.startsWith("Wheel_RF_") ||
                name.startsWith("Wheel_LR_") || name.startsWith("Wheel_RR_")
            ) {
                val renderable = engine.renderableManager.getInstance(entities[name] ?: return@forEach)
                    .takeIf { it != 0 } ?: return@forEach
                val primitives = asset.document.getJSONArray("meshes").getJSONObject(node.getInt("mesh"))
                    .getJSONArray("primitives")
                for (index in 0 until primitives.length()) {
                    val source = asset.document.getJSONArray("materials")
                        .getJSONObject(primitives.getJSONObject(index).getInt("material"))
                    val instance = engine.renderableManager.getMaterialInstanceAt(renderable, index)
                    // The tire test looks at the node name, so every primitive of a tire-like node
                    // gets its baseColorFactor remapped by LabSurfaceFinish.tireAlbedo, with the
                    // alpha kept.
                    val tireHint = listOf("tire", "tyre", "rubber", "pirelli", "conti")
                        .any { it in name.lowercase() }
                    if (tireHint) {
                        val pbr = source.getJSONObject("pbrMetallicRoughness")
                        val color = pbr.vector("baseColorFactor", floatArrayOf(1f, 1f, 1f, 1f))
                        instance.setParameter(
                            "baseColorFactor",
                            LabSurfaceFinish.tireAlbedo(color[0]),
                            LabSurfaceFinish.tireAlbedo(color[1]),
                            LabSurfaceFinish.tireAlbedo(color[2]),
                            color[3],
                        )
                        continue
                    }
                    // Rims are primitives whose material name starts with Wheel_M_ and whose
                    // metallicFactor is at least 0.5. Primitives that use the same glTF material
                    // share one rim instance, which is registered in rimMaterials for later
                    // setRimFinish calls. Other wheel primitives keep their GLB materials.
                    if (source.optString("name").startsWith("Wheel_M_") &&
                        source.getJSONObject("pbrMetallicRoughness").optDouble("metallicFactor", 0.0) >= 0.5
                    ) {
                        val key = primitives.getJSONObject(index).getInt("material")
                        val rimInstance = rimInstances.getOrPut(key) {
                            val rimSource = source.getJSONObject("pbrMetallicRoughness")
                            val base = rimSource.optJSONObject("baseColorTexture")?.getInt("index") ?: -1
                            configureMaterial(genericMaterials, "rim").apply {
                                setParameter(
                                    "baseImage",
                                    rimTextures.getOrPut(base) {
                                        // The base color is uploaded as sRGB, with white for a
                                        // missing image. ORM, occlusion and normal images go
                                        // through configureTexture as linear data.
                                        uploadTexture(asset.textures[base] ?: white, true)
                                            .also { sourceTextures += it }
                                    },
                                    repeatSampler,
                                )
                                val orm = rimSource.optJSONObject("metallicRoughnessTexture")?.getInt("index") ?: -1
                                setParameter("ormImage", configureTexture(textureCache, asset, neutral, white, orm), repeatSampler)
                                val occlusion = source.optJSONObject("occlusionTexture")?.getInt("index") ?: -1
                                setParameter("aoImage", configureTexture(textureCache, asset, neutral, white, occlusion), repeatSampler)
                                val normal = source.optJSONObject("normalTexture")?.getInt("index") ?: -2
                                setParameter("normalImage", configureTexture(textureCache, asset, neutral, white, normal), repeatSampler)
                                setParameter("normalScale", source.optJSONObject("normalTexture")?.optDouble("scale", 1.0)?.toFloat() ?: 0f)
                                rimMaterials[this] = source
                                updateRimMaterial(this, source)
                            }
                        }
                        engine.renderableManager.setMaterialInstanceAt(renderable, index, rimInstance)
                    }
                }
                return@forEach
            }
            if (surfaceGroup !in setOf("roofGlass", "frontWindshield", "sideWindows")) return@forEach
            // An opacity of exactly 0.0 hides the entity instead of giving it glass. Nodes without
            // an adjustment are never hidden here.
            if (adjustment?.optDouble("opacity", 1.0) == 0.0) {
                entities[name]?.let { visible(it, false) }
                return@forEach
            }
            val renderable = engine.renderableManager.getInstance(entities[name] ?: return@forEach)
                .takeIf { it != 0 } ?: return@forEach
            val primitives = asset.document.getJSONArray("meshes").getJSONObject(node.getInt("mesh"))
                .getJSONArray("primitives")
            // Each primitive gets a new glass instance. Opacity and roughness come from
            // LabSurfaceFinish using the group and the source alpha, and doubleSided sources turn
            // culling off.
            for (index in 0 until primitives.length()) {
                val source = asset.document.getJSONArray("materials")
                    .getJSONObject(primitives.getJSONObject(index).getInt("material"))
                val instance = configureMaterial(genericMaterials, "glass")
                val pbr = source.getJSONObject("pbrMetallicRoughness")
                val color = pbr.vector("baseColorFactor", floatArrayOf(1f, 1f, 1f, 1f))
                instance.setParameter("glassColor", 0.035f, 0.035f, 0.035f, LabSurfaceFinish.glassOpacity(surfaceGroup, color[3]))
                instance.setParameter("roughness", LabSurfaceFinish.glassRoughness(surfaceGroup, color[3]))
                instance.setParameter("specularFactor", 0.25f)
                instance.setDoubleSided(source.optBoolean("doubleSided", false))
                instance.setCullingMode(if (source.optBoolean("doubleSided", false)) {
                    Material.CullingMode.NONE
                } else {
                    Material.CullingMode.BACK
                })
                engine.renderableManager.setMaterialInstanceAt(renderable, index, instance)
            }
        }
        // Sets up the front and rear lamps. Descendants of each listed root either become lamp
        // renderables in lightsOn or stay hidden. Hidden ones are the descendants of the
        // TFKFrontLampCoverOn root and, under DRL_ or HighBeam_ roots, nodes whose name contains
        // aistandardsuface. offEntityNames collect renderables that show only while the lights are
        // off.
        val vehicleLights = asset.profile.optJSONObject("vehicleLights")
        listOf("front", "rear").forEach { side ->
            val configuration = vehicleLights?.optJSONObject(side) ?: return@forEach
            val emissive = configuration.vector("emissiveColorRGB", floatArrayOf(1f, 1f, 1f))
            val intensity = configuration.optDouble("emissiveIntensity", 1.0).toFloat()
            configuration.optJSONArray("entityNames")?.let { names ->
                for (offset in 0 until names.length()) {
                    val rootName = names.getString(offset)
                    if (rootName == "TFKFrontLampCoverOn") {
                        for (entity in configureDescendants(nodes, entities, asset, rootName)) {
                            visible(entity, false)
                        }
                        continue
                    }
                    for (entity in configureDescendants(
                        nodes,
                        entities,
                        asset,
                        rootName,
                    )) {
                        val renderable = engine.renderableManager.getInstance(entity)
                        // Despite its name, materialName holds the node name, and both substring
                        // checks below test it.
                        val node = nodes[filamentAsset.getName(entity)] ?: continue
                        val repeatedEmissive = rootName.startsWith("DRL_") ||
                            rootName.startsWith("HighBeam_")
                        val materialName = node.getString("name")
                        if (repeatedEmissive && "aistandardsuface" in materialName) {
                            visible(entity, false)
                            continue
                        }
                        lightsOn += entity
                        val primitives = asset.document.getJSONArray("meshes")
                            .getJSONObject(node.getInt("mesh"))
                            .getJSONArray("primitives")
                        // Per primitive: under DRL_ or HighBeam_ roots, nodes whose name contains
                        // standardSurface2 get the lamp-bloom material with the bloom mask. Other
                        // primitives of those roots keep their material unless they have an
                        // emissive texture. Everything else gets lamp or lamp-textured with the
                        // configured color and intensity.
                        repeat(engine.renderableManager.getPrimitiveCount(renderable)) { index ->
                            val material = asset.document.getJSONArray("materials")
                                .getJSONObject(primitives.getJSONObject(index).getInt("material"))
                            val emissiveTexture = material.optJSONObject("emissiveTexture")?.getInt("index")
                            if (repeatedEmissive && "standardSurface2" in materialName) {
                                val instance = configureMaterial(genericMaterials, "lamp-bloom")
                                // The mask is decoded and uploaded again for each such primitive,
                                // and a null decode result fails the load.
                                val mask = context.assets.open("vehicle_lab/lamp-bloom.png")
                                    .use(BitmapFactory::decodeStream)
                                requireNotNull(mask)
                                instance.setParameter(
                                    "bloomImage",
                                    uploadTexture(mask, true).also { sourceTextures += it },
                                    TextureSampler(
                                        TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
                                        TextureSampler.MagFilter.LINEAR,
                                        TextureSampler.WrapMode.REPEAT,
                                    ),
                                )
                                engine.renderableManager.setMaterialInstanceAt(renderable, index, instance)
                                return@repeat
                            }
                            if (repeatedEmissive && emissiveTexture == null) return@repeat
                            val instance = configureMaterial(
                                genericMaterials,
                                if (emissiveTexture != null) "lamp-textured" else "lamp",
                            )
                            instance.setParameter("lampColor", emissive[0], emissive[1], emissive[2])
                            instance.setParameter("intensity", intensity)
                            emissiveTexture?.let {
                                instance.setParameter(
                                    "emissionImage",
                                    uploadTexture(requireNotNull(asset.textures[it]), true)
                                        .also { texture -> sourceTextures += texture },
                                    TextureSampler(
                                        TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
                                        TextureSampler.MagFilter.LINEAR,
                                        TextureSampler.WrapMode.REPEAT,
                                    ),
                                )
                            }
                            engine.renderableManager.setMaterialInstanceAt(renderable, index, instance)
                        }
                    }
                }
            }
            configuration.optJSONArray("offEntityNames")?.let { names ->
                for (offset in 0 until names.length()) lightsOff += configureDescendants(
                    nodes,
                    entities,
                    asset,
                    names.getString(offset),
                )
            }
        }
        // Climate airflow roots are added to hiddenEntities, so they start hidden. Only with
        // homeInteraction on a non-generic model do they also get a placement, a shared airflow
        // material and a CabinAirflow entry, and updateCabinAirflow later shows them.
        val hiddenEntities = mutableSetOf<Int>()
        asset.profile.optJSONObject("vehicleControlPresentation")
            ?.optJSONObject("climate")
            ?.optJSONArray("entityNames")
            ?.let { names ->
                for (offset in 0 until names.length()) {
                    val rootName = names.getString(offset)
                    val airflowEntities = configureDescendants(nodes, entities, asset, rootName)
                    hiddenEntities += airflowEntities
                    if (!homeInteraction || generic || airflowEntities.isEmpty()) continue
                    val entity = entities[rootName] ?: continue
                    val node = nodes[rootName] ?: continue
                    val transforms = engine.transformManager
                    val instance = transforms.getInstance(entity).takeIf { it != 0 } ?: continue
                    val identifier = asset.profile.optString("templateIdentifier")
                    val transform = if (listOf("matrix", "translation", "rotation", "scale").any(node::has)) {
                        // Nodes with an authored transform keep it and only get a fixed cabin height.
                        transforms.getTransform(instance, FloatArray(16)).also {
                            // Index 13 of a column-major matrix is the Y translation. The height
                            // depends only on the template identifier's prefix.
                            it[13] = if (identifier.startsWith("modely")) 1.15f else 0.96f
                        }
                    } else {
                        // Nodes without any authored transform get their placement from
                        // exportedCabinAirflowTransform, and a null result skips the root.
                        exportedCabinAirflowTransform(identifier, rootName) ?: continue
                    }
                    transforms.setTransform(instance, transform)
                    val material = configureMaterial(genericMaterials, "presentation/airflow")
                    val renderables = engine.renderableManager
                    for (airflowEntity in airflowEntities) {
                        val renderable = renderables.getInstance(airflowEntity)
                        for (primitive in 0 until renderables.getPrimitiveCount(renderable)) {
                            renderables.setMaterialInstanceAt(renderable, primitive, material)
                        }
                    }
                    // Each root gets its own phase offset, proportional to its index in the
                    // entityNames list.
                    cabinAirflow += CabinAirflow(airflowEntities, material, offset * 4.137f)
                }
            }
        asset.profile.optJSONArray("hiddenEntityNames")?.let { names ->
            for (offset in 0 until names.length()) {
                hiddenEntities += configureDescendants(nodes, entities, asset, names.getString(offset))
            }
        }
        // applyLights(false) then shows the lightsOff renderables and hides the lightsOn ones, so
        // each model starts with its lights off.
        hiddenEntities.forEach { entity -> visible(entity, false) }
        requestedLights = false
        applyLights(false)
        // Collects the eight world-space corners of each renderable's local bounding box, skipping
        // lamp and hidden renderables, so n renderables give 8n points for the camera. The world
        // matrix is column-major, so world[index + 12] is the translation.
        val framingPoints = mutableListOf<FloatArray>()
        filamentAsset.entities.forEach { entity ->
            if (entity in lightsOn || entity in hiddenEntities) return@forEach
            val renderable = engine.renderableManager.getInstance(entity).takeIf { it != 0 } ?: return@forEach
            val box = engine.renderableManager.getAxisAlignedBoundingBox(renderable, Box())
            val world = engine.transformManager.getWorldTransform(
                engine.transformManager.getInstance(entity),
                FloatArray(16),
            )
            for (x in listOf(-1, 1)) {
                for (y in listOf(-1, 1)) {
                    for (z in listOf(-1, 1)) {
                        val local = floatArrayOf(
                            box.center[0] + x * box.halfExtent[0],
                            box.center[1] + y * box.halfExtent[1],
                            box.center[2] + z * box.halfExtent[2],
                        )
                        framingPoints += FloatArray(3) { index ->
                            world[index] * local[0] + world[index + 4] * local[1] +
                                world[index + 8] * local[2] + world[index + 12]
                        }
                    }
                }
            }
        }
        // For generic models the bounds are only logged.
        if (generic && framingPoints.isNotEmpty()) {
            val minimum = List(3) { axis -> framingPoints.minOf { it[axis] } }
            val maximum = List(3) { axis -> framingPoints.maxOf { it[axis] } }
            val root = engine.transformManager.getWorldTransform(
                engine.transformManager.getInstance(filamentAsset.root),
                FloatArray(16),
            )
            Log.i(
                TAG,
                "generic_bounds model=${state.modelIdentifier} points=${framingPoints.size} " +
                    "min=$minimum max=$maximum root=${root.joinToString(",")}",
            )
        }
        camera.setFramingPoints(framingPoints)
        // The charging accessory is created only when the asset has charging data and the charge
        // port control was bound. Its textures join sourceTextures, so they are released with the
        // model.
        val chargingAsset = asset.charging?.takeIf { "closures.chargePort" in bindings }
        if (chargingAsset != null) {
            chargingAccessory = LabChargingAccessory.create(
                engine,
                viewer.scene,
                chargingAsset,
                asset.profile,
                filamentAsset,
                configureMaterial(genericMaterials, "charging-cable"),
            ) { image, srgb ->
                uploadTexture(image, srgb).also { sourceTextures += it }
            }
        }
        if (generic) configureGenericLicensePlates(asset.profile, entities)
        // Restores the layers that load hid.
        viewer.view.setVisibleLayers(0xff, 0xff)
        // missing becomes unavailable, and lights count as available when at least one lamp
        // renderable was found.
        state = state.copy(
            unavailable = missing,
            lightsAvailable = lightsOn.isNotEmpty(),
            chargingAvailable = chargingAccessory != null,
            directGLB = asset.profile.optBoolean("directGLB"),
        )
    }

    /**
     * Returns a new instance of the named material from the vehicle_lab assets. The material
     * itself is built once per cache map, and both the material and each instance are recorded for
     * release.
     */
    private fun configureMaterial(
        cache: MutableMap<String, Material>,
        identifier: String,
    ): MaterialInstance {
        val material = cache.getOrPut(identifier) {
            val payload = assetBuffer("$identifier.filamat")
            Material.Builder().payload(payload, payload.remaining()).build(engine).also { materials += it }
        }
        return material.createInstance().also { instances += it }
    }

    /**
     * Texture for a glTF image index, uploaded once per cache as linear (non-sRGB) data. An index
     * with no image falls back to neutral when it is -2 and to white otherwise.
     */
    private fun configureTexture(
        cache: MutableMap<Int, Texture>,
        asset: LabAsset,
        neutral: Bitmap,
        white: Bitmap,
        image: Int,
    ): Texture = cache.getOrPut(image) {
        uploadTexture(asset.textures[image] ?: if (image == -2) neutral else white, false).also { sourceTextures += it }
    }

    /**
     * Depth-first walk from the node named rootName through the glTF children indices. It returns
     * the entities, root included, that have a renderable component. An unknown root gives an
     * empty list. Children are looked up by index in asset.nodes and by name in entities.
     */
    private fun configureDescendants(
        nodes: Map<String, JSONObject>,
        entities: Map<String, Int>,
        asset: LabAsset,
        rootName: String,
    ): List<Int> {
        val found = mutableListOf<Int>()
        fun visit(node: JSONObject) {
            entities[node.getString("name")]?.let {
                if (engine.renderableManager.hasComponent(it)) found += it
            }
            node.optJSONArray("children")?.let { children ->
                for (offset in 0 until children.length()) {
                    visit(asset.nodes[children.getInt(offset)])
                }
            }
        }
        nodes[rootName]?.let(::visit)
        return found
    }

    /**
     * Non-finite arguments fall back to the model's defaults, and finite ones are clamped: gain to
     * 1..64, roughness and metallic weight to 0..1. For example, (100, NaN, 0.5) gives (64,
     * default, 0.5). Every registered rim instance is then updated.
     */
    fun setRimFinish(value: Float, roughnessFloor: Float, metallicWeight: Float) {
        if (disposed) return
        rimFinish = LabRimFinish(
            if (value.isFinite()) value.coerceIn(1f, 64f) else defaultRimFinish.texturedColorGain,
            if (roughnessFloor.isFinite()) roughnessFloor.coerceIn(0f, 1f) else defaultRimFinish.minimumRoughness,
            if (metallicWeight.isFinite()) metallicWeight.coerceIn(0f, 1f) else defaultRimFinish.metallicWeight,
        )
        rimMaterials.forEach { (material, source) -> updateRimMaterial(material, source) }
    }

    /**
     * Writes the source base color, the source factors and the current finish. Textured rims use
     * the configured gain. Untextured rims use 2.5 when their brightest RGB channel is below 0.08,
     * as with (0.05, 0.05, 0.06), and 1 otherwise. aoStrength is 0 without an occlusion texture.
     */
    private fun updateRimMaterial(material: MaterialInstance, source: JSONObject) {
        val pbr = source.getJSONObject("pbrMetallicRoughness")
        val baseColor = pbr.vector("baseColorFactor", floatArrayOf(1f, 1f, 1f, 1f))
        material.setParameter("sourceColor", baseColor[0], baseColor[1], baseColor[2], baseColor[3])
        material.setParameter(
            "sourceFactors",
            pbr.optDouble("roughnessFactor", 1.0).toFloat(),
            pbr.optDouble("metallicFactor", 1.0).toFloat(),
        )
        material.setParameter(
            "finish",
            if (pbr.has("baseColorTexture")) {
                rimFinish.texturedColorGain
            } else {
                if (baseColor.take(3).max() < 0.08f) 2.5f else 1f
            },
            rimFinish.minimumRoughness,
            rimFinish.metallicWeight,
        )
        material.setParameter(
            "aoStrength",
            source.optJSONObject("occlusionTexture")?.optDouble("strength", 1.0)?.toFloat() ?: 0f,
        )
    }

    /**
     * Visibility is set through the renderable's layer mask: all bits on shows the renderable and
     * all bits off hides it.
     */
    private fun visible(entity: Int, value: Boolean) {
        engine.renderableManager.setLayerMask(
            engine.renderableManager.getInstance(entity),
            0xff,
            if (value) 0xff else 0,
        )
    }

    private fun applyLights(value: Boolean) {
        lightsOn.forEach { visible(it, value) }
        lightsOff.forEach { visible(it, !value) }
    }

    /**
     * True when every motion is settled, which includes the case where none are bound.
     */
    val controlsSettled get() = motions.values.all(ControlMotion::settled)

    /**
     * True when markers exist and either the climate motion is active or the markers are currently
     * shown.
     */
    val hasVisibleCabinAirflow get() = cabinAirflow.isNotEmpty() && (climateMotion.active || cabinAirflowVisible)

    /**
     * Ignored for models without airflow markers. The zero-second update applies the new target's
     * visibility without waiting for a frame.
     */
    fun setCabinClimate(state: LabCabinClimate?, animated: Boolean = true) {
        if (disposed || cabinAirflow.isEmpty()) return
        climateMotion.setTarget(state, animated)
        updateCabinAirflow(0f)
    }

    /**
     * Visibility is toggled only when the shown flag changes. The flag is stored after the loop,
     * so every marker compares against the same previous value. The shader controls carry the
     * time, heating as 1 or 0, the opacity and the marker's phase.
     */
    private fun updateCabinAirflow(seconds: Float) {
        if (!hasVisibleCabinAirflow) return
        climateMotion.advance(seconds)
        val shown = climateMotion.opacity > 0.001f
        cabinAirflow.forEach { marker ->
            if (shown != cabinAirflowVisible) {
                marker.entities.forEach { visible(it, shown) }
            }
            if (shown) {
                marker.material.setParameter(
                    "controls",
                    climateMotion.time,
                    if (climateMotion.heating) 1f else 0f,
                    climateMotion.opacity,
                    marker.phase,
                )
            }
        }
        cabinAirflowVisible = shown
    }

    /**
     * Unknown ids are only logged. The charge port stays open while charging forces it, whatever
     * open says, and the request is stored so it takes over once forcing ends.
     */
    fun setControl(id: String, open: Boolean, animated: Boolean = true) {
        if (disposed) return
        if (id == "closures.chargePort") requestedChargePortOpen = open
        motions[id]?.setTarget(open || (id == "closures.chargePort" && chargingMotion.forcePortOpen), animated)
        Log.i(TAG, "control=$id open=$open")
    }

    /**
     * Applies open to every bound motion, then reapplies the charge port override.
     */
    fun setAll(open: Boolean) {
        if (disposed) return
        requestedChargePortOpen = open
        motions.values.forEach { it.setOpen(open) }
        motions["closures.chargePort"]?.setOpen(open || chargingMotion.forcePortOpen)
        Log.i(TAG, "all=$open")
    }

    /**
     * Ignored when the model has no charging accessory. The accessory is updated with zero elapsed
     * time, so the new target shows without waiting for a frame.
     */
    fun setCharging(state: LabChargingState, power: Float?, animated: Boolean = true) {
        if (disposed || chargingAccessory == null) return
        chargingMotion.setTarget(state, power, animated)
        chargingAccessory?.update(chargingMotion, 0f)
        Log.i(TAG, "charging state=${state.name} power=${chargingMotion.powerKilowatts} phase=${chargingMotion.phase}")
    }

    /**
     * Turning the lights on or off also cancels a running flash.
     */
    fun setLights(enabled: Boolean) {
        requestedLights = enabled
        flashUntil = 0L
        Log.i(TAG, "lights=$enabled")
    }

    /**
     * The scale is clamped to 0..1 and multiplied by the profile's key light lux; for example,
     * 80000 lux at scale 0.25 gives 20000. Before configure, keyLightLux is 0, so the light stays
     * dark.
     */
    fun setKeyLightScale(value: Float) {
        keyLightScale = value.coerceIn(0f, 1f)
        engine.lightManager.setIntensity(engine.lightManager.getInstance(viewer.light), keyLightLux * keyLightScale)
    }

    /**
     * Builds a 3x3 rotation about the vertical axis. At 180 degrees the cosine is -1 and the sine
     * is near 0, which turns the environment half around.
     */
    fun setEnvironmentRotation(degrees: Float) {
        val radians = Math.toRadians(degrees.toDouble())
        val cosine = cos(radians).toFloat()
        val sine = sin(radians).toFloat()
        indirectLight?.setRotation(floatArrayOf(cosine, 0f, -sine, 0f, 1f, 0f, sine, 0f, cosine))
    }

    /**
     * The lights stay on for 650 ms from now unless setLights or reset clears the deadline first.
     */
    fun flash() {
        flashUntil = System.nanoTime() + 650_000_000L
    }

    /**
     * Returns climate, controls, charging, lights and camera to their defaults without animation.
     * Paint, wraps, rims and color grading are left as they are.
     */
    fun reset() {
        if (disposed) return
        setCabinClimate(null, animated = false)
        motions.values.forEach(ControlMotion::reset)
        requestedChargePortOpen = false
        chargingMotion.reset()
        chargingAccessory?.update(chargingMotion, 0f)
        requestedLights = false
        flashUntil = 0L
        camera.reset()
        Log.i(TAG, "reset")
    }

    /**
     * Exposure is clamped to 0.1..4, and non-finite values are replaced by the pipeline default;
     * for example, 10 becomes 4. The grading is rebuilt only when the tone mapper name changes,
     * and unknown names select the PBR neutral mapper. The new grading is set on the view before
     * the old one is destroyed.
     */
    fun setColorPipeline(name: String, exposure: Float) {
        if (disposed) return
        val sanitizedExposure = if (exposure.isFinite()) exposure.coerceIn(0.1f, 4f) else colorPipeline.exposureDivisor
        viewer.camera.setExposure(sanitizedExposure)
        Log.i(TAG, "colorPipeline=$name exposureDivisor=$sanitizedExposure")
        if (toneName == name) return
        val toneMapper = when (name) {
            "linear" -> ToneMapper.Linear()
            "aces" -> ToneMapper.ACESLegacy()
            "filmic" -> ToneMapper.Filmic()
            else -> ToneMapper.PBRNeutralToneMapper()
        }
        val grading = ColorGrading.Builder()
            .toneMapper(toneMapper)
            .quality(ColorGrading.QualityLevel.HIGH)
            .build(engine)
        viewer.view.colorGrading = grading
        colorGrading?.let(engine::destroyColorGrading)
        colorGrading = grading
        toneName = name
    }

    fun setDebugView(yaw: Float, pitch: Float, zoom: Float) {
        camera.setView(yaw, pitch, zoom)
    }

    fun setAutomaticRotation(enabled: Boolean) {
        camera.setAutomaticRotation(enabled)
    }

    fun setInteractionEnabled(enabled: Boolean) {
        interactionEnabled = enabled
    }

    fun resetCamera() {
        camera.reset()
    }

    fun setHomeSnapshotCamera(enabled: Boolean) {
        if (!disposed) camera.setHomeSnapshotCamera(enabled)
    }

    fun setHomeLandscape(landscape: Boolean) {
        if (!disposed) camera.setHomeLandscape(landscape)
    }

    fun setDashboardPose(enabled: Boolean, animated: Boolean) {
        camera.setDashboardPose(enabled, animated)
    }

    /**
     * Projects the framing points with the camera's column-major view and projection matrices and
     * returns the leftmost and rightmost screen x in pixels, clamped to the surface width. Points
     * with clip w at or below 0 are skipped; for example, NDC x -0.5 on a 1000 px surface maps to
     * 250. If every point is skipped, the infinities clamp to the width and 0, and null is
     * returned.
     */
    fun visibleVehicleHorizontalBounds(): Pair<Float, Float>? {
        if (disposed || !state.ready || surface.width <= 0 || camera.framingPoints.isEmpty()) return null
        val projection = viewer.camera.getProjectionMatrix(DoubleArray(16))
        val model = viewer.camera.getViewMatrix(DoubleArray(16))
        var minimum = Double.POSITIVE_INFINITY
        var maximum = Double.NEGATIVE_INFINITY
        camera.framingPoints.forEach { point ->
            val cameraPoint = DoubleArray(4) { index ->
                model[index] * point[0] + model[index + 4] * point[1] +
                    model[index + 8] * point[2] + model[index + 12]
            }
            val clipX = (0..3).sumOf { index -> projection[index * 4] * cameraPoint[index] }
            val clipW = (0..3).sumOf { index -> projection[index * 4 + 3] * cameraPoint[index] }
            if (!clipW.isFinite() || clipW <= 0.0) return@forEach
            val screenX = (clipX / clipW + 1.0) * 0.5 * surface.width
            if (!screenX.isFinite()) return@forEach
            minimum = minOf(minimum, screenX)
            maximum = maxOf(maximum, screenX)
        }
        val left = minimum.toFloat().coerceIn(0f, surface.width.toFloat())
        val right = maximum.toFloat().coerceIn(0f, surface.width.toFloat())
        return if (left < right) left to right else null
    }

    /**
     * Runs only when the camera accepts the expansion. For one second the wheels roll forward when
     * expanding and backward when collapsing, and touch is disabled. Cancelling the previous timer
     * keeps an earlier one from ending the new animation early.
     */
    fun animateGenericHomeExpansion(expanded: Boolean) {
        if (disposed || !camera.animateGenericHomeExpansion(expanded)) return
        genericExpansionJob?.cancel()
        wheelDirection = if (!expanded) -1 else 1
        interactionEnabled = false
        genericExpansionJob = scope.launch {
            delay(1_000)
            wheelDirection = 0
            interactionEnabled = true
        }
    }

    /**
     * Any positive value rolls forward, any negative value rolls backward, and 0 stops; for
     * example, 5 becomes 1.
     */
    fun setWheelRolling(direction: Int) {
        wheelDirection = direction.coerceIn(-1, 1)
    }

    fun setPresentationScale(scale: Float) {
        camera.setPresentationScale(scale)
    }

    /**
     * Writes back the factory base colors that configure recorded for generic direct-GLB paint.
     */
    fun restoreGenericFactoryPaint() {
        if (disposed) return
        genericFactoryPaint.forEach { (material, color) ->
            material.setParameter("baseColorFactor", color[0], color[1], color[2], color[3])
        }
    }

    /**
     * The array is stored as given and applied at once unless the renderer is disposed.
     */
    fun setPaint(rgb: FloatArray, isPearlWhite: Boolean = false) {
        paint = rgb
        pearlWhite = isPearlWhite
        if (!disposed) updatePaint()
    }

    /**
     * Values are clamped, so roughnessScale 0 becomes 0.1 and coatRoughness 0 becomes 0.04, and
     * the paint is then reapplied. The change lasts until the next configure resets whiteFinish.
     */
    fun setWhiteFinish(roughnessScale: Float, metallicWeight: Float, coat: Float, coatRoughness: Float) {
        whiteFinish = LabPaintFinish(
            roughnessScale.coerceIn(0.1f, 1f),
            metallicWeight.coerceIn(0f, 1f),
            coat.coerceIn(0f, 1f),
            coatRoughness.coerceIn(0.04f, 1f),
        )
        if (!disposed) updatePaint()
        Log.i(TAG, "whiteFinish=$whiteFinish")
    }

    fun setMatte(value: Boolean) {
        matte = value
        if (!disposed) updatePaint()
    }

    /**
     * sRGB to linear transfer curve: 0.04 gives about 0.0031, 0.5 about 0.214, and 1 gives 1.
     */
    private fun updatePaintLinear(value: Float): Float = if (value <= 0.04045f) {
        value / 12.92f
    } else {
        ((value + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    }

    /**
     * Direct-GLB instances get the linearized paint as baseColorFactor. Other body instances get
     * the sRGB paint color and a matte or gloss finish pair. They get the pearl-white clear coat
     * only when pearl white is set, the surface is glossy and matte is off, and a default
     * LabPaintFinish otherwise.
     */
    private fun updatePaint() {
        sourcePaintMaterials.forEach { material ->
            material.setParameter(
                "baseColorFactor",
                updatePaintLinear(paint[0]),
                updatePaintLinear(paint[1]),
                updatePaintLinear(paint[2]),
                1f,
            )
        }
        bodyMaterials.forEach { target ->
            target.material.setParameter("paintColor", Colors.RgbType.SRGB, paint[0], paint[1], paint[2])
            target.material.setParameter("finish", if (matte) 0.72f else 0.18f, if (matte) 0f else 0.05f)
            val clearCoat = if (pearlWhite && target.glossy && !matte) {
                whiteFinish
            } else {
                LabPaintFinish()
            }
            target.material.setParameter(
                "whiteFinish",
                clearCoat.roughnessScale,
                clearCoat.metallicWeight,
                clearCoat.clearCoat,
                clearCoat.clearCoatRoughness,
            )
        }
    }

    /**
     * Creates an sRGB or linear RGBA8 texture of the bitmap's size, uploads the bitmap to level 0
     * and generates the rest of the mip chain that the LINEAR_MIPMAP_LINEAR samplers read. The
     * caller owns the result and has to record it for destruction.
     */
    private fun uploadTexture(bitmap: Bitmap, srgb: Boolean): Texture {
        val texture = Texture.Builder()
            .width(bitmap.width)
            .height(bitmap.height)
            .levels(0xff)
            // Uploadable, sampleable and mipmap-generating.
            .usage(536)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(if (srgb) Texture.InternalFormat.SRGB8_A8 else Texture.InternalFormat.RGBA8)
            .build(engine)
        TextureHelper.setBitmap(engine, texture, 0, bitmap)
        texture.generateMipmaps(engine)
        return texture
    }

    /**
     * Does nothing when disposed or when no body instances exist. A null bitmap only disables
     * wraps and keeps the current texture. Otherwise the new texture is bound to every body
     * instance but enabled only on wrap slots. The previous texture is destroyed after all
     * instances point at the new one.
     */
    fun setWrap(bitmap: Bitmap?, enabled: Boolean = bitmap != null) {
        if (disposed || bodyMaterials.isEmpty()) return
        if (bitmap == null) {
            bodyMaterials.forEach { it.material.setParameter("wrapEnabled", 0f) }
            return
        }
        val texture = uploadTexture(bitmap, true)
        val sampler = TextureSampler(
            TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
            TextureSampler.MagFilter.LINEAR,
            TextureSampler.WrapMode.CLAMP_TO_EDGE,
        )
        bodyMaterials.forEach {
            it.material.setParameter("wrapImage", texture, sampler)
            it.material.setParameter("wrapEnabled", if (enabled && it.wraps) 1f else 0f)
        }
        wrapTexture?.let(engine::destroyTexture)
        wrapTexture = texture
        Log.i(TAG, "wrap enabled=$enabled size=${bitmap.width}x${bitmap.height}")
    }

    /**
     * Validates the profile's licensePlatePresentation contract and, only if every check passes,
     * binds the plate primitives and installs placeholder images. Native plate entities are hidden
     * first and shown again only on success. map and buildSet are inline, so each bare return
     * leaves this whole function, and one bad slot rejects the whole contract.
     */
    @Suppress("ReturnCount", "LongMethod", "LoopWithTooManyJumpStatements")
    private fun configureGenericLicensePlates(
        profile: JSONObject,
        entities: Map<String, Int>,
    ) {
        genericPlateBindings.clear()
        licensePlatePresentation = null
        val nativePlates = entities
            .filterKeys { it.startsWith("CWCustomPlate_Front_") || it.startsWith("CWCustomPlate_Rear_") }
        nativePlates.values.forEach { visible(it, false) }
        val contract = profile.optJSONObject("licensePlatePresentation") ?: return
        val textureSize = contract.optJSONArray("textureSize") ?: return
        val contentRect = contract.optJSONArray("contentRect") ?: return
        if (textureSize.length() != 2 || contentRect.length() != 4) return
        val width = textureSize.optDouble(0)
        val height = textureSize.optDouble(1)
        val rectangle = DoubleArray(4) { contentRect.optDouble(it) }
        // The texture size must be whole numbers in 16..2048, and the contentRect fractions must
        // stay inside the unit square. For example, [0.05, 0.1, 0.9, 0.8] passes, because 0.95 and
        // 0.9 are both at most 1.
        if (!width.isFinite() || !height.isFinite() ||
            width !in 16.0..2048.0 || height !in 16.0..2048.0 ||
            width % 1.0 != 0.0 || height % 1.0 != 0.0 ||
            rectangle.any { !it.isFinite() } ||
            rectangle[0] < 0.0 || rectangle[1] < 0.0 ||
            rectangle[2] <= 0.0 || rectangle[3] <= 0.0 ||
            rectangle[0] + rectangle[2] > 1.0 ||
            rectangle[1] + rectangle[3] > 1.0
        ) return
        val slots = contract.optJSONArray("materialSlots")?.objects().orEmpty()
        // Requires 1 to 16 slots with distinct entity names.
        if (slots.size !in 1..16 || slots.map { it.optString("entityName") }.toSet().size != slots.size) {
            return
        }
        val parsed = slots.map { slot ->
            val entityName = slot.optString("entityName")
            val front = when {
                entityName.startsWith("CWCustomPlate_Front_") -> true
                entityName.startsWith("CWCustomPlate_Rear_") -> false
                else -> return
            }
            val entity = entities[entityName] ?: return
            val renderable = engine.renderableManager.getInstance(entity)
            if (renderable == 0) return
            val indices = slot.optJSONArray("materialIndices")
                ?.takeIf { it.length() >= 1 }
                ?: return
            val primitiveIndices = buildSet {
                for (index in 0 until indices.length()) {
                    val value = indices.optDouble(index)
                    // Indices must be whole numbers within the renderable's primitive count and
                    // must not repeat; add returning false marks a duplicate.
                    if (!value.isFinite() || value % 1.0 != 0.0) return
                    val primitive = value.toInt()
                    if (primitive !in
                        0 until engine.renderableManager.getPrimitiveCount(renderable) ||
                        !add(primitive)
                    ) {
                        return
                    }
                }
            }
            primitiveIndices.map {
                GenericPlateBinding(renderable, it, front)
            }
        }.flatten()
        // At least one front and one rear primitive are required.
        if (parsed.isEmpty() || parsed.none { !it.front } || parsed.none { it.front }) return
        val payload = context.assets.open("generic_vehicle/plate.filamat").use { it.readBytes() }
        val buffer = ByteBuffer.allocateDirect(payload.size).put(payload).apply { flip() }
        val material = Material.Builder().payload(buffer, buffer.remaining()).build(engine)
        materials += material
        genericPlateMaterial = material
        genericPlateBindings += parsed
        // Copied through its string form, so later edits to the profile do not change the exposed
        // contract.
        licensePlatePresentation = JSONObject(contract.toString())
        val placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(0xff111111.toInt()) }
        // Both sides start with a dark placeholder image; a failure here throws and fails the
        // load.
        check(setLicensePlateImages(placeholder, placeholder)) { "车牌材质初始化失败" }
        val nativeEntities = entities
            .filterKeys { it.startsWith("CWCustomPlate_Front_") || it.startsWith("CWCustomPlate_Rear_") }
        nativeEntities.values.forEach { visible(it, true) }
    }

    /**
     * Needs both images or neither, and neither installs the dark placeholders. New textures and
     * instances are built first and swapped in only after all bindings pass the range check, and
     * the old ones are destroyed after the swap. On success the replacement lists are cleared, so
     * the finally block destroys only what an early return or an exception left unused.
     */
    fun setLicensePlateImages(front: Bitmap?, rear: Bitmap?): Boolean {
        if (disposed || !supportsLicensePlatePresentation ||
            (front == null) != (rear == null)
        ) return false
        if (front == null) {
            val placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                .apply { eraseColor(0xff111111.toInt()) }
            return setLicensePlateImages(placeholder, placeholder)
        }
        if (front.isRecycled || rear!!.isRecycled) return false
        val template = genericPlateMaterial ?: return false
        val replacementTextures = mutableListOf<Texture>()
        val replacementInstances = mutableListOf<MaterialInstance>()
        return try {
            replacementTextures += uploadTexture(front, true)
            replacementTextures += uploadTexture(rear, true)
            val sampler = TextureSampler(
                TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
                TextureSampler.MagFilter.LINEAR,
                TextureSampler.WrapMode.CLAMP_TO_EDGE,
            )
            // Index 0 uses the front image and index 1 the rear; both render double-sided with no
            // culling.
            repeat(2) { index ->
                val material = template.createInstance()
                replacementInstances += material
                material.setParameter("plateImage", replacementTextures[index], sampler)
                material.setDoubleSided(true)
                material.setCullingMode(Material.CullingMode.NONE)
            }
            genericPlateBindings.forEach { binding ->
                if (binding.primitive !in
                    0 until engine.renderableManager.getPrimitiveCount(binding.renderable)
                ) return false
            }
            genericPlateBindings.forEach { binding ->
                engine.renderableManager.setMaterialInstanceAt(
                    binding.renderable,
                    binding.primitive,
                    replacementInstances[if (binding.front) 0 else 1],
                )
            }
            genericPlateInstances.forEach(engine::destroyMaterialInstance)
            genericPlateTextures.forEach(engine::destroyTexture)
            genericPlateInstances.clear()
            genericPlateInstances += replacementInstances
            genericPlateTextures.clear()
            genericPlateTextures += replacementTextures
            replacementInstances.clear()
            replacementTextures.clear()
            true
        } finally {
            replacementInstances.forEach(engine::destroyMaterialInstance)
            replacementTextures.forEach(engine::destroyTexture)
        }
    }

    /**
     * Logs the error and reports a not-ready state whose message includes the exception message.
     * Callers handle pending and the frame loop.
     */
    private fun fail(error: Exception) {
        Log.e(TAG, "render error", error)
        state = state.copy(ready = false, message = "加载失败：${error.message}")
        report(state)
    }

    /**
     * Resets the per-model state and destroys what this renderer created for the model. Plate
     * instances and the other instances are destroyed before the materials they came from, and the
     * plate material is one of those materials. Callers run this after the viewer's model has been
     * destroyed.
     */
    private fun releaseModelResources() {
        cabinAirflow.clear()
        cabinAirflowVisible = false
        climateMotion.setTarget(null, false)
        chargingMotion.reset()
        requestedChargePortOpen = false
        groundShadow?.destroy()
        groundShadow = null
        bindings.clear()
        motions.clear()
        lightsOn.clear()
        lightsOff.clear()
        wheelBindings.clear()
        genericWheelBindings.clear()
        wheelAngle = 0f
        genericPlateBindings.clear()
        licensePlatePresentation = null
        genericPlateInstances.forEach(engine::destroyMaterialInstance)
        genericPlateInstances.clear()
        genericPlateTextures.forEach(engine::destroyTexture)
        genericPlateTextures.clear()
        genericPlateMaterial = null
        instances.forEach(engine::destroyMaterialInstance)
        instances.clear()
        materials.forEach(engine::destroyMaterial)
        materials.clear()
        wrapTexture?.let(engine::destroyTexture)
        wrapTexture = null
        bodyMaterials.clear()
        sourcePaintMaterials.clear()
        genericFactoryPaint.clear()
        rimMaterials.clear()
        sourceTextures.forEach(engine::destroyTexture)
        sourceTextures.clear()
    }

    /**
     * Teardown that also runs when the surface detaches, and does nothing a second time.
     * setActive(false) runs before disposed is set, because setActive returns early once disposed.
     * Bumping generation and cancelling the scope stop a load in flight. When the viewer was never
     * assigned, only the observer, the flag and the scope are handled.
     */
    private fun disposeExtras() {
        if (disposed) return
        removeTextureWindowObserver?.invoke()
        removeTextureWindowObserver = null
        if (!::viewer.isInitialized) {
            disposed = true
            scope.cancel()
            return
        }
        setActive(false)
        disposed = true
        generation += 1
        scope.cancel()
        pending = null
        chargingAccessory?.destroy()
        chargingAccessory = null
        viewer.destroyModel()
        releaseModelResources()
        viewer.view.colorGrading = null
        colorGrading?.let(engine::destroyColorGrading)
        colorGrading = null
        viewer.scene.indirectLight = null
        indirectLight?.let(engine::destroyIndirectLight)
        viewer.scene.skybox = null
        skybox?.let(engine::destroySkybox)
        Log.i(TAG, "disposed")
    }

    fun dispose() = disposeExtras()

    /**
     * Utils.init loads Filament's native libraries before any engine object is made. The detach
     * listener ties disposal to the surface. The touch listener calls camera.touch only when
     * interaction is allowed and the renderer is not disposed. The key light starts at intensity 0
     * until configure supplies lux, and the first color pipeline comes from the asset defaults.
     */
    init {
        Utils.init()
        surface.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = Unit

                override fun onViewDetachedFromWindow(view: View) = disposeExtras()
            },
        )
        val uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK).apply {
            setOpaque(!transparentBackground)
        }
        // Only TextureView and SurfaceView are supported; any other view throws during
        // construction.
        viewer = when (surface) {
            is TextureView -> ModelViewer(surface, uiHelper = uiHelper)
            is SurfaceView -> ModelViewer(surface, uiHelper = uiHelper)
            else -> error("Unsupported vehicle rendering surface")
        }
        if (surface is TextureView) observePresentedFrames(surface, uiHelper)
        viewer.setAutoPlayAnimations(false)
        surface.setOnTouchListener { _, event ->
            interactive && interactionEnabled && !disposed && camera.touch(event)
        }
        // A transparent background clears to zero color and alpha with translucent blending.
        // Otherwise a solid skybox color fills the background, and the skybox is kept for
        // disposal.
        if (transparentBackground) {
            viewer.view.blendMode = com.google.android.filament.View.BlendMode.TRANSLUCENT
            viewer.renderer.clearOptions = Renderer.ClearOptions().apply {
                clear = true
                clearColor = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
            }
        } else {
            skybox = Skybox.Builder().color(0.035f, 0.045f, 0.065f, 1f).build(engine).also {
                viewer.scene.skybox = it
            }
        }
        // The indirect light comes from vehicle_lab_ibl.ktx, and a missing indirect light throws.
        // Its intensity starts at 2^1.5, about 2.83, until a profile sets its own exponent.
        KTX1Loader.createIndirectLight(engine, assetBuffer("vehicle_lab_ibl.ktx")).let { bundle ->
            indirectLight = requireNotNull(bundle.indirectLight) { "环境光资源无效" }
            indirectLight?.intensity = 2.0.pow(1.5).toFloat()
            viewer.setIndirectLightCubemap(bundle.cubemap)
            viewer.scene.indirectLight = indirectLight
        }
        setEnvironmentRotation(180f)
        engine.lightManager.setDirection(
            engine.lightManager.getInstance(viewer.light),
            -3f,
            -5f,
            -4f,
        )
        engine.lightManager.setIntensity(engine.lightManager.getInstance(viewer.light), 0f)
        viewer.view.isPostProcessingEnabled = true
        // Uses 4x MSAA plus FXAA, with post-processing on so that color grading applies.
        viewer.view.multiSampleAntiAliasingOptions =
            com.google.android.filament.View.MultiSampleAntiAliasingOptions().apply {
                enabled = true
                sampleCount = 4
            }
        viewer.view.setAntiAliasing(com.google.android.filament.View.AntiAliasing.FXAA)
        setColorPipeline(colorPipeline.toneMapper, colorPipeline.exposureDivisor)
    }

    companion object {
        const val TAG = "Vehicle3DLab"
    }
}
