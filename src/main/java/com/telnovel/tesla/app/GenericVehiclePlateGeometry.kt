/*
 * Holds plate pixel size plus a content rectangle given in unit fractions, which valid checks.
 */
package com.telnovel.tesla.app

data class GenericVehiclePlateGeometry(
    val width: Int = 512,
    val height: Int = 160,
    val contentX: Float = 0f,
    val contentY: Float = 0f,
    val contentWidth: Float = 1f,
    val contentHeight: Float = 1f,
) {
    val valid: Boolean
        get() {
            // Both sides must lie within 16..2048 pixels, inclusive.
            if (width !in 16..2048 || height !in 16..2048) return false
            val values = listOf(contentX, contentY, contentWidth, contentHeight)
            // NaN or infinite fractions fail before the range checks.
            if (values.any { !it.isFinite() }) return false
            // The content must fit inside the unit square, e.g. x 0.25 with width 0.8 fails.
            return contentX >= 0f &&
                contentY >= 0f &&
                contentWidth > 0f &&
                contentHeight > 0f &&
                contentX + contentWidth <= 1f &&
                contentY + contentHeight <= 1f
        }
}
