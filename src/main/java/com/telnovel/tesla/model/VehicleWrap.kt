/*
 * Describes one vehicle wrap: preview and asset URLs, an access tier, and an optional asset
 * version and dimensions.
 */
package com.telnovel.tesla.model

data class VehicleWrap(
    val id: String,
    val name: String,
    val category: String,
    val previewUrl: String,
    val assetUrl: String,
    val templateId: String?,
    val access: VehicleWrapAccess,
    val assetVersion: String? = null,
    val width: Int? = null,
    val height: Int? = null
)
