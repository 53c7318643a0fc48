/*
 * Defines two fixed surface variants with no data or behaviour attached.
 */
package com.telnovel.tesla.ui.components

enum class FrostedGlassSurface {
    Standard,
    Overlay,
}
