/*
 * Immutable snapshot of what the About screen shows; only name, version and build number are
 * required, and debug access defaults to off.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.PageBackgroundPreference

data class AboutUiState(
    val appName: String,
    val version: String,
    val buildNumber: Long,
    val linkAvailability: AboutLinkAvailability = AboutLinkAvailability(),
    val debugAvailable: Boolean = false,
    val pageBackground: PageBackgroundPreference = PageBackgroundPreference(),
)
