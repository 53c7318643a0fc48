/*
 * Turns a JSON map-placement message from the web page into a WebV2MapUpdate, and chooses the map
 * mode from the preview flag and map key. decodeWebV2MapUpdate returns null for a message from
 * another epoch, a sequence not above lastSequence, a viewport size off by more than 2, or a
 * rectangle outside the unit square. Every numeric read goes through finiteNumber.
 */
package com.telnovel.tesla.app

import org.json.JSONObject
import kotlin.math.abs

data class WebV2MapViewport(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val cornerRadius: Float,
)

internal fun webV2MapMode(preview: Boolean, mapKey: String): WebV2MapMode = when {
    preview -> WebV2MapMode.PREVIEW
    mapKey.isNotBlank() -> WebV2MapMode.LIVE
    else -> WebV2MapMode.UNAVAILABLE
}

internal fun decodeWebV2MapUpdate(
    payload: JSONObject,
    epoch: Long,
    lastSequence: Long,
    viewportWidth: Float,
    viewportHeight: Float
): WebV2MapUpdate? {
    if (payload.finiteNumber("epoch") != epoch.toDouble()) return null
    val sequence = payload.finiteNumber("sequence") ?: return null
    // 2^53−1 is the largest integer a double holds exactly. Within that range, 5.5 still fails the
    // next check because toLong gives 5.
    if (sequence !in 0.0..9_007_199_254_740_991.0) return null
    val sequenceLong = sequence.toLong()
    if (sequence != sequenceLong.toDouble() || sequenceLong <= lastSequence) return null
    val visible = payload.opt("visible") as? Boolean ?: return null
    if (!visible) return WebV2MapUpdate(sequenceLong, null)
    val width = payload.finiteNumber("viewportWidth") ?: return null
    val height = payload.finiteNumber("viewportHeight") ?: return null
    // A payload width of 1281 against 1280 passes, but 1283 fails.
    if (viewportWidth <= 0f || viewportHeight <= 0f || abs(width - viewportWidth) > 2.0 ||
        abs(height - viewportHeight) > 2.0
    ) return null
    val x = payload.finiteNumber("x") ?: return null
    val y = payload.finiteNumber("y") ?: return null
    val rectWidth = payload.finiteNumber("width") ?: return null
    val rectHeight = payload.finiteNumber("height") ?: return null
    val radius = payload.finiteNumber("cornerRadius") ?: return null
    // The rectangle is in fractions of the viewport, and 1.000001 allows for rounding. For
    // example, x 0.25 with width 0.7500005 passes.
    if (x < 0.0 || y < 0.0 || rectWidth <= 0.0 ||
        rectHeight <= 0.0 || x + rectWidth > 1.000001 ||
        y + rectHeight > 1.000001 || radius !in 0.0..0.5
    ) return null
    return WebV2MapUpdate(
        sequenceLong,
        WebV2MapViewport(
            x = x.toFloat(),
            y = y.toFloat(),
            width = rectWidth.toFloat(),
            height = rectHeight.toFloat(),
            cornerRadius = radius.toFloat()
        )
    )
}

/**
 * NaN and infinities fail the bound, and non-Number values such as strings give null.
 */
private fun JSONObject.finiteNumber(name: String): Double? =
    (opt(name) as? Number)?.toDouble()?.takeIf { abs(it) <= Double.MAX_VALUE }
