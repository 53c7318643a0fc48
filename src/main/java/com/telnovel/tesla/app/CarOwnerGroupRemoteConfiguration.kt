/*
 * Value holding a nullable QR code URL and contributor image URLs, compared by both fields.
 */
package com.telnovel.tesla.app

internal data class CarOwnerGroupRemoteConfiguration(
    val qrCodeUrl: String?,
    val contributorImageUrls: List<String>
)
