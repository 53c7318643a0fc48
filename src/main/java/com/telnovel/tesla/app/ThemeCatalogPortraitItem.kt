/*
 * Renders one theme of the portrait catalog list as a 16:9 card and decides the card's lock state,
 * status text and tap action. The list item looks up its theme by index. It derives each per-theme
 * flag by comparing the theme id with ids held in the UI state, and falls back to a default
 * package state when the state has no entry. The card then turns those flags into an optional
 * status line and exactly one action per tap.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telnovel.tesla.model.DashboardTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ThemeAccess
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun LazyItemScope.ThemeCatalogPortraitItem(
    index: Int,
    items: List<DashboardTheme>,
    state: ThemeCatalogUiState,
    onAction: (ThemeCatalogAction) -> Unit,
) {
    val theme = items[index]
    // Themes with no packageStates entry use defaultPackageState instead.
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

/**
 * Web-rendered themes start as NotDownloaded, so their first tap sends DownloadTheme. Every other
 * renderer counts as Bundled and selects directly.
 */
internal fun DashboardTheme.defaultPackageState(): ThemePackageState =
    if (renderer == com.telnovel.tesla.model.ThemeRenderer.WEB) ThemePackageState.NotDownloaded else ThemePackageState.Bundled

// One catalog card: a tap opens membership for a locked theme, fetches a missing package, or selects the theme.
@Composable
internal fun ThemePreviewCard(
    theme: DashboardTheme,
    isSelected: Boolean,
    isApplying: Boolean,
    packageState: ThemePackageState,
    hasMembership: Boolean,
    limitedFreeActive: Boolean,
    isPreviewing: Boolean,
    speedUnit: com.telnovel.tesla.model.SpeedUnitPreference,
    onAction: (ThemeCatalogAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val locked = when (theme.access) {
        ThemeAccess.FREE -> false
        // A limited-free theme is locked only when no limited-free period is active and the user
        // has no membership.
        ThemeAccess.LIMITED_FREE -> !limitedFreeActive && !hasMembership
        ThemeAccess.VIP -> !hasMembership
    }
    // The first match wins. A locked theme that is also downloading shows the lock label, not
    // progress. A null result draws no status line.
    val status = when {
        locked -> "会员专享"
        isApplying -> "应用中…"
        packageState is ThemePackageState.Downloading -> "下载中…"
        // Failed and Unavailable show their own message text in place of a fixed label.
        packageState is ThemePackageState.Failed -> packageState.message
        packageState is ThemePackageState.Unavailable -> packageState.reason
        isSelected -> "使用中"
        isPreviewing -> "预览中"
        else -> null
    }
    // Unselected cards get a zero-width transparent border, so only the selected card shows the
    // green outline.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(MaodouColors.cardBackground)
            .border(if (isSelected) 2.dp else 0.dp, if (isSelected) MaodouColors.greenAccent else Color.Transparent, RoundedCornerShape(16.dp))
            .clickable(enabled = !isApplying) {
                // Taps are disabled while applying. A locked theme always opens membership,
                // whatever its package state. Downloading, Unavailable and Bundled packages fall
                // to else and send SelectTheme.
                onAction(
                    when {
                        locked -> ThemeCatalogAction.OpenMembership
                        packageState is ThemePackageState.NotDownloaded -> ThemeCatalogAction.DownloadTheme(theme.id)
                        packageState is ThemePackageState.Failed -> ThemeCatalogAction.RetryThemeDownload(theme.id)
                        else -> ThemeCatalogAction.SelectTheme(theme.id)
                    }
                )
            },
    ) {
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(12.dp)) {
            MaodouText(text = theme.displayName, color = MaodouColors.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            status?.let { MaodouText(text = it, color = MaodouColors.secondaryText, fontSize = 12.sp) }
        }
    }
}
