/*
 * Holds one immutable snapshot of what the vehicle appearance screen shows: loading phase, model
 * assets, paint choice, a cursor-paged wrap list with its own loading and error fields, keyed
 * download, thumbnail and prepared-wrap maps, render and save status, and photo permission.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleAppearanceSelection
import com.telnovel.tesla.model.VehicleModelAsset
import com.telnovel.tesla.model.VehicleWrap

/**
 * Default paint fields read the first entry of iosPaintPresets, so building with defaults throws
 * if that list is empty; the custom colour starts equal to that preset's colour while paintMode
 * starts as CUSTOM.
 */
internal data class VehicleAppearanceUiState(
    val phase: AppearanceContentPhase = AppearanceContentPhase.IDLE,
    val errorMessage: String? = null,
    val modelAssets: List<VehicleModelAsset> = emptyList(),
    val selectedModelAssetId: String? = null,
    val paintMode: PaintSelectionMode = PaintSelectionMode.CUSTOM,
    val factoryPaints: List<FactoryPaintOption> = iosPaintPresets,
    val selectedFactoryPaintId: String = iosPaintPresets.first().id,
    val customPaintArgb: Long = iosPaintPresets.first().argb,
    val wrapCategories: List<VehicleAppearanceCategory> = emptyList(),
    val selectedWrapCategoryId: String? = null,
    val wraps: List<VehicleWrap> = emptyList(),
    val selectedWrapId: String? = null,
    val nextWrapCursor: String? = null,
    val loadingMoreWraps: Boolean = false,
    val wrapPaginationError: String? = null,
    val downloads: Map<String, AssetDownloadState> = emptyMap(),
    val thumbnailPaths: Map<String, String?> = emptyMap(),
    val preparedWraps: Map<String, PreparedVehicleWrap> = emptyMap(),
    val renderPhase: VehicleRenderPhase = VehicleRenderPhase.UNAVAILABLE,
    val renderMessage: String? = null,
    val currentSelection: VehicleAppearanceSelection? = null,
    val savePhase: AppearanceSavePhase = AppearanceSavePhase.IDLE,
    val saveErrorMessage: String? = null,
    val photoPermission: PhotoAddPermissionState = PhotoAddPermissionState.NOT_REQUESTED,
    val transientMessage: String? = null,
    val hasMembership: Boolean = false,
    val persistenceAvailable: Boolean = false,
)
