/*
 * Holds the phone-location display state for the finder; statusText is the same fixed text
 * whatever the fields hold.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DeviceLocationFix

internal data class FinderPhoneLocationPresentation(
    val displayFix: DeviceLocationFix? = null,
    val gpsSignalWeak: Boolean = false,
    val usingPreviousLocation: Boolean = false,
    val approximateLocation: Boolean = false,
    val locationNotice: String? = null,
) {
    val statusText: String
        get() = "正在更新手机位置…"
}
