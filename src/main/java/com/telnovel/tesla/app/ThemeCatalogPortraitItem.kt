package com.telnovel.tesla.app

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telnovel.tesla.model.DashboardTheme

@Composable
private fun LazyItemScope.ThemeCatalogPortraitItem(
    index: Int,
    items: List<DashboardTheme>,
    state: ThemeCatalogUiState,
    onAction: (ThemeCatalogAction) -> Unit,
) {
    // Each flag below is true only when the matching state id equals this theme's id.
    val theme = items[index]
    ThemePreviewCard(
        theme = theme,
        isSelected = state.selectedThemeId == theme.id,
        isApplying = state.applyingThemeId == theme.id,
        packageState =
            state.packageStates[theme.id] ?: theme.defaultPackageState(),
        hasMembership = state.hasMembership,
        limitedFreeActive = state.limitedFreeActive,
        isPreviewing = state.previewingThemeId == theme.id,
        speedUnit = state.speedUnit,
        onAction = onAction,
        modifier =
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f),
    )
}
