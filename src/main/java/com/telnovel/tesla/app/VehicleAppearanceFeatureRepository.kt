/*
 * Defines the data source behind vehicle appearance: paged wrap catalogs, category lists, wrap
 * preparation, thumbnails, saving wrap or paint selections, and export to photos. prepareWrap
 * returns the PreparedVehicleWrap that saveWrapSelection and exportWrapToPhotos take.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleAppearanceSelection
import com.telnovel.tesla.model.VehicleWrap

interface VehicleAppearanceFeatureRepository {
    suspend fun loadWrapCatalog(
        templateId: String,
        categoryId: String,
        cursor: String? = null,
        forceRefresh: Boolean = false
    ): VehicleAppearanceCatalogPage

    /**
     * Implementations without categories can rely on this empty default.
     */
    suspend fun loadAppearanceCategories(): List<VehicleAppearanceCategory> = emptyList()

    suspend fun prepareWrap(wrap: VehicleWrap, templateId: String): PreparedVehicleWrap

    /**
     * By default no work is done, and the result is whatever cachedThumbnailPath already holds,
     * possibly null.
     */
    suspend fun prepareThumbnail(wrap: VehicleWrap): String? = cachedThumbnailPath(wrap)

    fun cachedThumbnailPath(wrap: VehicleWrap): String?

    suspend fun saveWrapSelection(
        wrap: VehicleWrap,
        prepared: PreparedVehicleWrap
    ): VehicleAppearanceSelection

    suspend fun savePaintSelection(colorArgb: Long): VehicleAppearanceSelection

    suspend fun savedSelection(): VehicleAppearanceSavedSelection

    suspend fun exportWrapToPhotos(
        wrap: VehicleWrap,
        prepared: PreparedVehicleWrap
    ): VehicleWrapExportResult
}
