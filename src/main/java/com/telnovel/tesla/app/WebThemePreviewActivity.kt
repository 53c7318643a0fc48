/*
 * Pairs two flags, hostActive and focusedDemo, compared by value as a data class.
 */
package com.telnovel.tesla.app

internal data class WebThemePreviewActivity(
    val hostActive: Boolean,
    val focusedDemo: Boolean
)
