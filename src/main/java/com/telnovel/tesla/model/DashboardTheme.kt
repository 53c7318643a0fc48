/*
 * Describes a dashboard theme: its renderer, access, built-in and fullscreen flags, optional
 * forced order, and optional package, remote URL and hash.
 */
package com.telnovel.tesla.model

data class DashboardTheme(
    val id: String,
    val displayName: String,
    val renderer: ThemeRenderer,
    val access: ThemeAccess,
    val builtIn: Boolean,
    val forcedOrder: Int?,
    val fullscreen: Boolean,
    val packageUrl: String? = null,
    val remoteUrl: String? = null,
    val packageHash: String? = null,
)
