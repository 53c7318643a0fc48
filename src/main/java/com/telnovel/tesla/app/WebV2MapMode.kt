/*
 * Tells whether a map can be shown and which presentation name the web side gets.
 */
package com.telnovel.tesla.app

enum class WebV2MapMode(
    val supported: Boolean,
    val presentation: String,
) {
    UNAVAILABLE(supported = false, presentation = "live"),
    PREVIEW(supported = true, presentation = "preview"),
    LIVE(supported = true, presentation = "live"),
}
