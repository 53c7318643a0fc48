package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telnovel.tesla.model.VehicleWrap

private class WrapEditorItem(
    private val items: List<VehicleWrap>,
    private val state: VehicleAppearanceUiState,
    private val landscape: Boolean,
    private val onAction: (VehicleAppearanceAction) -> Unit,
) : LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyGridItemScope, p2: Int) {
        val wrap = items[p2]
        val selected = state.selectedWrapId == wrap.id
        // Only Downloading counts; a missing entry or any other state is not downloading.
        val downloading = state.downloads[wrap.id] is AssetDownloadState.Downloading
        // Null when no thumbnail path is recorded for this wrap.
        val thumbPath = state.thumbnailPaths[wrap.id]
        // Keyed on onAction and wrap, so the cell keeps one click object until either changes.
        val onClick =
            remember(onAction, wrap) {
                WrapSelectAction(onAction, wrap)
            }

        WrapCell(wrap, selected, downloading, thumbPath, landscape, onClick)
    }
}
