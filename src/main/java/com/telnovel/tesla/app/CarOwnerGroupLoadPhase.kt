/*
 * Five loading states: two active steps, ready, and two failure outcomes.
 */
package com.telnovel.tesla.app

internal enum class CarOwnerGroupLoadPhase {
    REFRESHING_CONFIGURATION,
    DOWNLOADING_QR_CODE,
    READY,
    CONFIGURATION_UNAVAILABLE,
    DOWNLOAD_FAILED
}
