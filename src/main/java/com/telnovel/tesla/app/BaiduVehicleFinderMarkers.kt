/*
 * Renders two map markers into bitmaps with Canvas and wraps them as Baidu BitmapDescriptors: a
 * vehicle badge with a car icon above a text label, and a small arrow. Both draw on a fixed unit
 * grid scaled by screen density, so the bitmap size in pixels is the grid size times density. The
 * vertical position of the vehicle badge's pin tip is exported as FinderVehicleMarkerTipAnchor.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.text.TextUtils
import androidx.compose.ui.graphics.toArgb
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

internal fun baiduVehicleFinderMarker(
    context: Context,
    density: Float,
    title: String,
): BitmapDescriptor {
    val iconWidthDp = 220f
    val iconHeightDp = 140f
    // At density 2.0 the bitmap is 440 by 280 pixels; toInt truncates fractional sizes.
    val iconWidthPx = (iconWidthDp * density).toInt()
    val iconHeightPx = (iconHeightDp * density).toInt()
    val bitmap = Bitmap.createBitmap(iconWidthPx, iconHeightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // The marker is drawn on a fixed grid and scaled uniformly by density, so
    // the car and the label keep one aspect ratio.
    canvas.scale(density, density)
    canvas.save()
    // Shifts the whole car icon down 22 units; save and restore confine the shift, so the label is
    // drawn in unshifted coordinates.
    canvas.translate(0f, 22f)
    val car = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MaodouColors.lightBackground.toArgb()
    }
    canvas.drawPath(
        Path().apply {
            // Light pointer under the circle; its tip at (110, 66) lands at y 88 after the shift,
            // matching the 88/140 anchor.
            moveTo(98f, 53f)
            cubicTo(106f, 58f, 106f, 66f, 110f, 66f)
            cubicTo(114f, 66f, 114f, 58f, 122f, 53f)
            close()
        },
        car,
    )
    // A light circle of radius 29 behind a blue one of radius 26 leaves a 3-unit light ring.
    canvas.drawCircle(110f, 29f, 29f, car)
    car.color = MaodouColors.blueAccent.toArgb()
    canvas.drawCircle(110f, 29f, 26f, car)
    car.color = MaodouColors.lightBackground.toArgb()
    // Car body in the light colour: roof, body block and two wheels, with the blue windscreen,
    // lights and grille drawn over it afterwards.
    canvas.drawPath(
        Path().apply {
            moveTo(99f, 27f)
            lineTo(102f, 19f)
            quadTo(103f, 17f, 106f, 17f)
            lineTo(114f, 17f)
            quadTo(117f, 17f, 118f, 19f)
            lineTo(121f, 27f)
            close()
        },
        car,
    )
    canvas.drawRoundRect(97f, 25f, 123f, 38f, 3f, 3f, car)
    canvas.drawRoundRect(97f, 34f, 101f, 41f, 1.5f, 1.5f, car)
    canvas.drawRoundRect(119f, 34f, 123f, 41f, 1.5f, 1.5f, car)
    car.color = MaodouColors.blueAccent.toArgb()
    canvas.drawPath(
        Path().apply {
            moveTo(103f, 24f)
            lineTo(104.5f, 20f)
            lineTo(115.5f, 20f)
            lineTo(117f, 24f)
            close()
        },
        car,
    )
    canvas.drawCircle(102f, 31f, 1.8f, car)
    canvas.drawCircle(118f, 31f, 1.8f, car)
    canvas.drawRoundRect(106f, 29.5f, 114f, 32.5f, 1.2f, 1.2f, car)
    canvas.restore()

    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MaodouColors.primaryText.toArgb()
        textAlign = Paint.Align.CENTER
        typeface = MaodouFonts.numericTypeface(context)
        textSize = 22f
    }
    val textMaxWidth = 212f
    val centerX = 110f
    val baseline = 126f
    // A blank or whitespace-only title falls back to a fixed label.
    val cleanTitle = title.trim().ifEmpty { "车辆位置" }
    val measuredWidth = text.measureText(cleanTitle)
    // Oversized labels shrink to no less than 75 percent: a 300-unit measurement scales by
    // 212/300, about 0.71, which is clamped to 0.75 and gives a text size of 16.5.
    if (measuredWidth > textMaxWidth) {
        text.textSize *= (textMaxWidth / measuredWidth).coerceAtLeast(0.75f)
    }
    // Text that is still too wide after shrinking is cut with an ellipsis at the end.
    val label = TextUtils.ellipsize(
        cleanTitle,
        TextPaint(text),
        textMaxWidth,
        TextUtils.TruncateAt.END,
    ).toString()
    // The shadow is set after measuring and falls 2 units downward in the dark background colour.
    text.setShadowLayer(1.0f, 0f, 2.0f, MaodouColors.darkBackground.toArgb())
    canvas.drawText(
        label,
        centerX,
        baseline,
        text,
    )
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

internal fun baiduFinderPhoneMarker(density: Float): BitmapDescriptor {
    val sizePx = (32f * density).toInt()
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The arrow path reaches 33 units, so scaling by 0.8 times density fits it inside the 32-unit
    // bitmap: 33 × 0.8 = 26.4.
    val scale = density * 0.8f
    canvas.scale(scale, scale)

    val marker = Path().apply {
        moveTo(20f, 4f)
        lineTo(32f, 33f)
        lineTo(20f, 27f)
        lineTo(8f, 33f)
        close()
    }
    val arrow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MaodouColors.blueAccent.toArgb()
        strokeJoin = Paint.Join.ROUND
    }
    // The path is drawn twice, first filled blue and then stroked in the light colour, which
    // outlines the arrow.
    canvas.drawPath(marker, arrow)
    arrow.style = Paint.Style.STROKE
    arrow.strokeWidth = 2f
    arrow.color = MaodouColors.lightBackground.toArgb()
    canvas.drawPath(marker, arrow)
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

// Vertical position of the vehicle marker's tip as a fraction of its 140-unit height.
internal const val FinderVehicleMarkerTipAnchor = 88f / 140f
