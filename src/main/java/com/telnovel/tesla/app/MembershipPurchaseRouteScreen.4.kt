package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.MembershipProduct
import com.telnovel.tesla.model.SpeedUnitPreference

// Route content below the header: a scrollable list with the theme preview and notices,
// followed by a fixed footer holding the purchase action and the legal text.
@Composable
internal fun MembershipPurchaseRouteContent(
    listState: LazyListState,
    themePreviewContent: @Composable () -> Unit,
    themes: List<DashboardTheme>,
    holidayMusicEnabledState: State<Boolean>,
    speedUnitPreference: SpeedUnitPreference,
    displayNotice: String?,
    pageState: MembershipPurchasePageState,
    processing: Boolean,
    haptics: HapticFeedback,
    onLegalDocument: (MembershipPurchaseLegalDocument) -> Unit,
    actionPresentation: MembershipPurchaseActionPresentation,
    selectedProduct: MembershipProduct?,
    onAction: (MembershipProduct) -> Unit,
    onOpenLegalDocument: (MembershipPurchaseLegalDocument) -> Unit,
    contentTopInset: Dp,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The weight makes the list take only the height left over after the footer Column is
        // measured, so the footer stays pinned at the bottom and the list scrolls above it.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState,
            contentPadding = PaddingValues(
                top = contentTopInset,
                bottom = 4.dp,
            ),
        ) {
            item {
                MembershipPurchaseThemePreview(
                    themePreviewContent,
                    themes,
                    holidayMusicEnabledState.value,
                    speedUnitPreference,
                )
            }
            item {
                Spacer(modifier = Modifier.height(28.dp))
            }
            // A null notice adds no item, so the legal text follows the 28dp spacer directly.
            displayNotice?.let { notice ->
                item {
                    MembershipPurchaseAvailabilityNotice(
                        notice,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                    )
                }
            }
            item {
                MembershipPurchaseLegalText(
                    pageState,
                    processing,
                    { document ->
                        HapticUtils.performNavigationHaptic(haptics)
                        onLegalDocument(document)
                    },
                    modifier = Modifier
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                )
            }
        }
        // Kept outside the LazyColumn so the action button and the legal text never scroll away.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MembershipPurchaseActionButton(
                actionPresentation,
                {
                    HapticUtils.performNavigationHaptic(haptics)
                    // With no selected product, a tap still gives haptic feedback but calls
                    // nothing.
                    selectedProduct?.let(onAction)
                },
                modifier = Modifier.fillMaxWidth(),
            )
            MembershipPurchaseLegalText(
                pageState,
                !processing,
                { document ->
                    HapticUtils.performNavigationHaptic(haptics)
                    onOpenLegalDocument(document)
                },
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
