package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.components.FrostedBackdropSource
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import java.time.format.DateTimeFormatter
import java.util.Locale

private val DetailPrimary = MaodouColors.lightBackground
private val DetailSecondary = DetailPrimary.copy(alpha = 0.76f)
private val DetailMuted = DetailPrimary.copy(alpha = 0.54f)
private val DetailFaint = DetailPrimary.copy(alpha = 0.35f)
private const val TripDetailShareButtonVisible = false

private val detailStartFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA)
private val detailTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)

@Composable
private fun Modifier.tripDetailGlass(shape: RoundedCornerShape = RoundedCornerShape(16.dp)): Modifier =
    maodouGlassCard(shape = shape)

/**
 * Attempts below 1 become 1, so attempt 0 gives "trip-detail:abc:1" for trip "abc".
 */
fun tripDetailShareRequestId(tripId: String, attempt: Int): String =
    "trip-detail:$tripId:${attempt.coerceAtLeast(1)}"

suspend fun captureTripDetailReport(
    layer: GraphicsLayer,
    wallpaper: FrostedBackdropSource? = null,
    reportPosition: () -> Offset = { Offset.Zero },
): Bitmap? {
    // Waiting one frame first lets the layer's size and content be read after the next frame.
    withFrameNanos { /* wait for the next frame before reading the layer */ }
    if (!isUsableTripDetailCapture(layer.size.width, layer.size.height)) return null
    return runCatching {
        val imageBitmap = layer.toImageBitmap()
        // The return leaves the whole function, so a failed copy yields null like any exception
        // caught here.
        val captured = imageBitmap.asAndroidBitmap().copy(Bitmap.Config.ARGB_8888, false) ?: return null
        val background = wallpaper?.layer?.toImageBitmap()?.asAndroidBitmap()
            ?.copy(Bitmap.Config.ARGB_8888, false)
        val output = Bitmap.createBitmap(captured.width, captured.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // Fill with the primary background, then the wallpaper shifted to the
        // report's position, then the captured report on top.
        canvas.drawColor(MaodouColors.primaryBackground.toArgb())
        background?.let { source ->
            val offset = (wallpaper?.position ?: Offset.Zero) - reportPosition()
            // CLAMP repeats the wallpaper's edge pixels wherever the shifted image does not cover
            // the output.
            val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(Matrix().apply {
                    setTranslate(offset.x, offset.y)
                })
            }
            canvas.drawPaint(Paint().apply { this.shader = shader })
        }
        canvas.drawBitmap(captured, 0f, 0f, null)
        output
    }.getOrNull()
}
