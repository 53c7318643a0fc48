package com.telnovel.tesla.app

import android.graphics.BitmapFactory
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class ProductionVehicleRenderer : VehicleAppearanceRenderer {
    /**
     * No replay buffer: a frame emitted before awaitRenderedFrame starts collecting is lost.
     */
    private val presentedFrameUpdates = MutableSharedFlow<Unit>()
    private var renderedWrapSignature: String? = null
    private var scene: VehicleLabRenderer? = null
    private var color: Long = 0xff6f8aa0

    override suspend fun showPaint(colorArgb: Long) = withContext(Dispatchers.Main.immediate) {
        // Fails before color changes, leaving the stored paint untouched.
        check(status.availability == VehicleAppearanceRendererAvailability.READY) { "车辆模型尚未就绪" }
        color = colorArgb
        applyPaint()
        awaitRenderedFrame()
    }

    override suspend fun showWrap(prepared: PreparedVehicleWrap) = withContext(Dispatchers.Main.immediate) {
        check(status.availability == VehicleAppearanceRendererAvailability.READY) { "车辆模型尚未就绪" }
        val file = File(prepared.textureImagePath)
        check(file.isFile) { "车衣贴图不存在" }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            ?: throw IllegalArgumentException("车衣贴图无法解码")
        scene?.setWrap(bitmap)
        // Reached only after a successful decode, so a bad file keeps the previous signature.
        renderedWrapSignature = wrapSnapshotSignature(
            prepared.wrapId,
            prepared.assetVersion,
            file.absolutePath,
        )
        awaitRenderedFrame()
    }

    // Gives the scene a moment, then waits up to 3 s for the next presented frame.
    private suspend fun awaitRenderedFrame() {
        delay(80)
        // Throws TimeoutCancellationException if no frame arrives within 3 s, failing the show
        // call.
        withTimeout(3_000) { presentedFrameUpdates.first() }
        delay(1)
    }
}
