/*
 * Ids and image paths of a prepared wrap; export path and asset version are optional.
 */
package com.telnovel.tesla.app

data class PreparedVehicleWrap(
    val wrapId: String,
    val templateId: String,
    val previewImagePath: String,
    val textureImagePath: String,
    val exportImagePath: String?,
    val assetVersion: String? = null
)
