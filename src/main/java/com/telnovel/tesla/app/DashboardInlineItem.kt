/*
 * Describes one inline entry: key, text, an enabled flag defaulting to false, and an optional
 * gear.
 */
package com.telnovel.tesla.app

internal data class DashboardInlineItem(
    val key: String,
    val text: String,
    val enabled: Boolean = false,
    val activeGear: String? = null
)
