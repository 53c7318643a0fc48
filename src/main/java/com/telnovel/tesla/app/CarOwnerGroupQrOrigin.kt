/*
 * Names three QR code sources: project fallback, last successful cache, remote.
 */
package com.telnovel.tesla.app

internal enum class CarOwnerGroupQrOrigin {
    PROJECT_FALLBACK,
    LAST_SUCCESSFUL_CACHE,
    REMOTE
}
