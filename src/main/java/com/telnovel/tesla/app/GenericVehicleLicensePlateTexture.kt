/*
 * Renders a plate image at the geometry's pixel size. A configuration with a preset, or no
 * configuration at all, takes the artwork path: the supplied bitmap is fitted and centred inside
 * the content rectangle on a dark fill. Otherwise the plate is drawn from its number, using a base
 * fill chosen by style, an optional green gradient, an inset rounded border and centred monospace
 * text. Every precondition is checked with require before any bitmap is allocated, and each
 * failure throws IllegalArgumentException.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import kotlin.math.max
import kotlin.math.min

object GenericVehicleLicensePlateTexture {
  fun render(
    configuration: GenericVehiclePlateConfiguration?,
    rear: Boolean,
    geometry: GenericVehiclePlateGeometry,
    artwork: Bitmap? = null,
  ): Bitmap {
    require(geometry.valid) { "invalid_plate_geometry" }
    // Only a configuration without a preset is drawn from its number; everything else uses the artwork.
    val imported = configuration == null || configuration.presetIdentifier != null
    if (imported) {
      // Artwork must be present and not recycled, otherwise drawing it would fail later.
      require(artwork != null && !artwork.isRecycled) { "plate_artwork_unavailable" }
    } else {
      // The number must be non-empty and must pass the policy validation for its style.
      require(configuration != null && configuration.number.isNotEmpty())
      requireNotNull(configuration).let { required ->
        require(GenericVehicleLicensePlatePolicy.validationMessage(required.number, required.style) == null)
      }
    }
    val bitmap = Bitmap.createBitmap(geometry.width, geometry.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Fractional content bounds are scaled to pixels. For width 400, contentX 0.1 and contentWidth
    // 0.8, the edges fall at 40 and 360.
    val outer = RectF(
      geometry.contentX * geometry.width,
      geometry.contentY * geometry.height,
      (geometry.contentX + geometry.contentWidth) * geometry.width,
      (geometry.contentY + geometry.contentHeight) * geometry.height,
    )
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    if (imported) {
      canvas.drawColor(0xFF111111.toInt())
      val requiredArtwork = requireNotNull(artwork)
      // The smaller ratio keeps the artwork's aspect. For a 320x100 area and 640x100 artwork, the
      // scale is 0.5, giving 320x50 centred with dark bands above and below.
      val scale = min(outer.width() / requiredArtwork.width, outer.height() / requiredArtwork.height)
      val w = requiredArtwork.width * scale
      val h = requiredArtwork.height * scale
      val left = outer.centerX() - w / 2f
      val top = outer.centerY() - h / 2f
      canvas.drawBitmap(requiredArtwork, null, RectF(left, top, left + w, top + h), paint)
      return bitmap
    }
    val requiredConfiguration = requireNotNull(configuration)
    val style = requiredConfiguration.style
    val blue = style == "cn-blue"
    val green = style == "cn-green"
    val hk = style == "hk"
    // Only hk depends on rear. Green and other styles start dark, and green is then covered inside
    // outer by the gradient.
    val base = if (blue) 0xFF1258BB.toInt() else if (hk) (if (rear) 0xFFFFD748.toInt() else 0xFFFAFAF4.toInt()) else 0xFF111111.toInt()
    canvas.drawColor(base)
    if (green) {
      paint.shader = LinearGradient(
        outer.left, outer.top, outer.left, outer.bottom,
        0xFFE9F8E4.toInt(), 0xFF78C868.toInt(), Shader.TileMode.CLAMP,
      )
      canvas.drawRect(outer, paint)
      // Cleared so the border stroke and text use plain colours.
      paint.shader = null
    }
    // Used as both inset and radius. A 320x100 area gives 4.5.
    val corner = min(outer.width(), outer.height()) * 0.045f
    val border = RectF(outer).apply { inset(corner, corner) }
    // Blue and styles that are neither green nor hk get the light stroke, while green and hk get
    // the dark one.
    paint.color = if (blue || !green && !hk) 0xFFFAFAF4.toInt() else 0xFF111111.toInt()
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = max(1f, outer.height() * 0.012f)
    canvas.drawRoundRect(border, corner, corner, paint)
    paint.style = Paint.Style.FILL
    val text = GenericVehicleLicensePlatePolicy.normalizedNumber(requiredConfiguration.number, style).let {
      // Blue and green numbers longer than two characters get a middle dot after the first two, so
      // "ABCDE" becomes "AB·CDE".
      if ((blue || green) && it.length > 2) "${it.take(2)}·${it.drop(2)}" else it
    }
    val monospace = Typeface.create("monospace", Typeface.NORMAL)
    // Weight 600 needs the API 28 Typeface overload, so earlier versions fall back to the bold
    // style.
    paint.typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(monospace, 600, false) else Typeface.create(monospace, Typeface.BOLD)
    paint.textSize = outer.height() * 0.62f
    // Shrinks the text to at most 88% of the width. With width 320 and text measuring 352, the
    // factor is 281.6/352 = 0.8. The floor of 1 avoids dividing by zero.
    paint.textSize *= min(1f, outer.width() * 0.88f / paint.measureText(text).coerceAtLeast(1f))
    val metrics = paint.fontMetrics
    // Ascent is negative, so subtracting half of ascent plus descent places the glyphs' vertical
    // middle on the centre line.
    canvas.drawText(text, outer.centerX() - paint.measureText(text) / 2f, outer.centerY() - (metrics.ascent + metrics.descent) / 2f, paint)
    return bitmap
  }
}
