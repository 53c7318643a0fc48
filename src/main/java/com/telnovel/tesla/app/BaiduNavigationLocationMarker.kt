/*
 * Renders the navigation position marker as a bitmap for the Baidu map. It draws a bordered disc
 * holding an upward arrow, with the arrow's right half overdrawn in a shade colour. The shapes are
 * drawn in a 50-unit design space that is fitted into a 48 dp square.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import androidx.compose.ui.graphics.toArgb

import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.telnovel.tesla.ui.theme.MaodouColors

fun baiduNavigationLocationMarker(density: Float): BitmapDescriptor {
    // The bitmap side is 48 dp in pixels, so at density 2 it is 96 px.
    val size = (24f * density * 2f).toInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // These transforms map design units to dp. The centre (25,25) becomes (25-2)*20/23+4 = 24 dp,
    // which is the bitmap centre. Radius 23 becomes 20 dp, leaving a 4 dp margin.
    val canvas = Canvas(bitmap).apply {
        scale(density, density)
        translate(4f, 4f)
        scale(20f / 23f, 20f / 23f)
        translate(-2f, -2f)
    }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Outer ring and inner disc.
    paint.color = MaodouColors.mapNavigationMarkerBorder.toArgb()
    // The border disc goes first and the smaller fill disc covers it, leaving a 4-unit ring.
    canvas.drawCircle(25f, 25f, 23f, paint)
    paint.color = MaodouColors.mapNavigationMarkerFill.toArgb()
    canvas.drawCircle(25f, 25f, 19f, paint)

    // The tip is at (25,13), the two back corners are rounded, and the notch is at (25,30).
    val arrow = Path().apply {
        moveTo(25f, 13f)
        lineTo(35f, 33f)
        cubicTo(36f, 34.5f, 35f, 36f, 33.5f, 36f)
        lineTo(25f, 30f)
        lineTo(16.5f, 36f)
        cubicTo(15f, 36f, 14f, 34.5f, 15f, 33f)
        close()
    }
    paint.color = MaodouColors.mapNavigationMarkerArrow.toArgb()
    canvas.drawPath(arrow, paint)

    // This traces the arrow's right half from tip to notch and is painted after the arrow, so it
    // covers that half.
    val shadow = Path().apply {
        moveTo(25f, 13f)
        lineTo(35f, 33f)
        cubicTo(36f, 34.5f, 35f, 36f, 33.5f, 36f)
        lineTo(25f, 30f)
        close()
    }
    paint.color = MaodouColors.mapNavigationMarkerArrowShade.toArgb()
    canvas.drawPath(shadow, paint)
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}
