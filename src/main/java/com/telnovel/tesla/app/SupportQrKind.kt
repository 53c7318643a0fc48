/*
 * Names the two kinds of support QR code: developer and car owner group.
 */
package com.telnovel.tesla.app

internal enum class SupportQrKind {
    DEVELOPER,
    CAR_OWNER_GROUP
}
