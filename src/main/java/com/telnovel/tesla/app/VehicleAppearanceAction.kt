/*
 * Lists, as one closed hierarchy, the actions the appearance screen can send; actions without data
 * are singleton data objects, and those carrying an id, mode, colour or category are data classes
 * compared by their payload.
 */
package com.telnovel.tesla.app

/**
 * Because the interface is sealed, a when expression over it can be exhaustive, so adding an
 * action makes the compiler flag any such when that lacks the new case.
 */
internal sealed interface VehicleAppearanceAction {
    data object Retry : VehicleAppearanceAction

    data object RetryRenderer : VehicleAppearanceAction

    data class SelectModel(val assetId: String) : VehicleAppearanceAction

    data class SelectFactoryPaint(val paintId: String) : VehicleAppearanceAction

    data class SelectPaintMode(val mode: PaintSelectionMode) : VehicleAppearanceAction

    /**
     * The colour is carried as a Long holding ARGB bits, not as an Int.
     */
    data class SelectCustomPaint(val argb: Long) : VehicleAppearanceAction

    data class SelectWrapCategory(val category: String?) : VehicleAppearanceAction

    data object LoadMoreWraps : VehicleAppearanceAction

    data object RetryWrapPage : VehicleAppearanceAction

    data class SelectWrap(val wrapId: String?) : VehicleAppearanceAction

    data class DownloadWrap(val wrapId: String) : VehicleAppearanceAction

    data class RetryWrapDownload(val wrapId: String) : VehicleAppearanceAction

    data class SaveWrapToPhotos(val wrapId: String) : VehicleAppearanceAction

    data object ApplySelection : VehicleAppearanceAction

    data object OpenMembership : VehicleAppearanceAction

    data object OpenCustomPaintPicker : VehicleAppearanceAction

    data object OpenAppSettings : VehicleAppearanceAction
}
