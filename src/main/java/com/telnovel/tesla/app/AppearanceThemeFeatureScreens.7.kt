package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

@Composable
private fun BoxWithConstraintsScope.colorEditorContent(
    state: VehicleAppearanceUiState,
    onAction: (VehicleAppearanceAction) -> Unit,
    pickerScale: Float,
) {
    // The marker is shown only when the custom colour matches no factory paint.
    val source = state.factoryPaints.none { it.argb == state.customPaintArgb }
    val select = remember(onAction) { { value: Long -> onAction(VehicleAppearanceAction.SelectCustomPaint(value)) } }
    VehicleColorWheel(state.customPaintArgb, source, select, Modifier.size(minOf(maxWidth, maxHeight) * pickerScale))
}

/** Paint wheel panel that reports the chosen colour as ARGB. */
@Composable
fun GenericVehiclePaintColorPanel(argb: Long, onColor: (Long) -> Unit, modifier: Modifier = Modifier) {
    val state = VehicleAppearanceUiState(customPaintArgb = argb)
    val dispatch: (VehicleAppearanceAction) -> Unit = remember(state, onColor) { { action ->
        when (action) {
            is VehicleAppearanceAction.SelectFactoryPaint -> state.factoryPaints.find { it.id == action.paintId }?.argb?.let(onColor)
            is VehicleAppearanceAction.SelectCustomPaint -> onColor(action.argb)
            else -> Unit
        }
    } }
    ColorEditor(state, dispatch, modifier, 1f)
}

@Composable
fun VehicleColorWheel(
    argb: Long,
    indicatorVisible: Boolean,
    onColor: (Long) -> Unit,
    modifier: Modifier = Modifier,
    onEditingFinished: ((Long) -> Unit)? = null,
) {
    val initialHsv = FloatArray(3).also { values -> android.graphics.Color.colorToHSV(argb.toInt(), values) }
    val onColorState = rememberUpdatedState(onColor)
    val onEditingFinishedState = rememberUpdatedState(onEditingFinished)
    val argbState = rememberUpdatedState(argb)
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        val sizePx = with(density) {
            minOf(maxWidth, maxHeight).roundToPx()
        }.coerceAtLeast(1)
        val bitmap = remember(sizePx) { vehiclePaintWheelBitmap(sizePx).asImageBitmap() }
        val wheelSemantics = Modifier
            .fillMaxSize()
            .semantics(mergeDescendants = false) { contentDescription = "车漆颜色盘" }
        val tapGesture = remember(onColorState, onEditingFinishedState) {
            PointerInputEventHandler {
                detectTapGestures { position ->
                    val picked = wheelArgbAt(position, size)
                    onColorState.value(picked)
                    onEditingFinishedState.value?.invoke(picked)
                }
            }
        }
        val dragGesture = remember(argbState, onColorState, onEditingFinishedState) {
            PointerInputEventHandler {
                detectDragGestures(
                    onDragEnd = { onEditingFinishedState.value?.invoke(argbState.value) },
                ) { change, _ ->
                    change.consume()
                    onColorState.value(wheelArgbAt(change.position, size))
                }
            }
        }
        // Unit keys never restart the handlers, so they read the latest callbacks and argb through
        // the State holders.
        val gestureModifier = wheelSemantics
            .pointerInput(Unit, tapGesture)
            .pointerInput(Unit, dragGesture)
        Canvas(gestureModifier) {
            val radius = min(size.width, size.height) / 2f
            drawImage(bitmap)
            val angle = Math.toRadians(initialHsv[0].toDouble())
            // This is the inverse of wheelArgbAt: hue gives the angle and saturation the fraction
            // of the radius.
            val markerPosition = Offset(center.x + radius * initialHsv[1] * cos(angle).toFloat(), center.y + radius * initialHsv[1] * sin(angle).toFloat())
            // The wheel only produces colours with brightness 1, so darker colours have no
            // position and get no marker.
            if (indicatorVisible && initialHsv[2] >= 0.98f) {
                drawCircle(MaodouColors.primaryText, 8.dp.toPx(), markerPosition, style = Stroke(2.dp.toPx()))
            }
        }
    }
}

// Maps a point on the wheel to a fully bright colour: angle gives the hue, distance from the centre the saturation.
private fun wheelArgbAt(position: Offset, size: IntSize): Long {
    // The floor of 1 keeps a zero-sized layout from dividing by zero.
    val radius = (min(size.width, size.height) / 2f).coerceAtLeast(1f)
    val dx = position.x - size.width / 2f
    val dy = position.y - size.height / 2f
    // atan2 gives -180..180 degrees; adding 360 and taking % 360 maps this to 0..360, so -90
    // becomes 270. Screen y grows downward, so hue runs clockwise.
    val hue = (Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 360f) % 360f
    // Points past the rim, such as the corners, are clamped to full saturation.
    val saturation = (hypot(dx, dy) / radius).coerceIn(0f, 1f)
    // HSVToColor returns a signed Int, so opaque colours are negative (0xFFFF0000 is -65536).
    // Masking after toLong keeps the 32-bit ARGB positive.
    return android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, 1f)).toLong() and 0xFFFFFFFFL
}
