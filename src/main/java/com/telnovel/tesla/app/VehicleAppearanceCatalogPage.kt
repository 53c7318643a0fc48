/*
 * Bundles one page of catalog categories and wraps with an optional cursor.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleWrap

data class VehicleAppearanceCatalogPage(
    val categories: List<VehicleAppearanceCategory>,
    val wraps: List<VehicleWrap>,
    val nextCursor: String?,
)
