package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.NearbyPlaceKind
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors

// Body of the address search screen: the location notice, quick actions, search history,
// input tips, status and message panels, and result lists.
@Composable
private fun AddressSearchBody(
    state: AddressSearchUiState,
    onAction: (AddressSearchAction) -> Unit,
    editing: Boolean,
    savedPlaceShortcuts: AddressSavedPlaceShortcuts?,
) {
    // The location notice applies only to nearby searches, and only until location is available.
    if (state.nearbyKind != null && state.locationState != AddressLocationState.AVAILABLE) {
        AddressSearchLocation(state, onAction)
    }
    // The recent list and quick actions appear only in the idle state: no query, input tips,
    // results or nearby places.
    if (state.query.isBlank() && state.inputTips.isEmpty() && state.results.isEmpty() && state.nearbyPlaces.isEmpty()) {
        // Quick actions are hidden while editing.
        if (!editing) {
            if (savedPlaceShortcuts == null) AddressQuickActions(state, onAction) else AddressSavedPlaceQuickActions(savedPlaceShortcuts, onAction)
        }
        if (state.history.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                MaodouText(stringResource(R.string.address_search_recent), Modifier.weight(1f), SearchSecondary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            Column(Modifier.fillMaxWidth().maodouGlassCard(RoundedCornerShape(28.dp))) {
                state.history.forEachIndexed { index, entry ->
                    AddressSearchHistoryRow(entry, onAction)
                    // Dividers go between rows, with none after the last.
                    if (index != state.history.lastIndex) HorizontalDivider(Modifier.padding(start = 20.dp), color = SearchDivider)
                }
            }
        }
    }
    if (state.inputTips.isNotEmpty()) AddressSearchSection { state.inputTips.forEach { tip -> AddressPlaceRow(tip.place, onAction) } }
    when (state.phase) {
        AddressContentPhase.ERROR -> {
            val fallback = stringResource(R.string.address_search_failure)
            // Nearby searches get a retry button. Text searches get a plain message, which while
            // editing is always the generic failure text and never errorMessage.
            if (state.nearbyKind != null) {
                AddressSearchStatus(state.errorMessage ?: fallback, "重试") {
                    onAction(AddressSearchAction.Retry)
                }
            } else AddressSearchMessage(if (editing) fallback else state.errorMessage ?: fallback)
        }
        AddressContentPhase.EMPTY -> {
            val text = when (state.nearbyKind) {
                NearbyPlaceKind.PARKING -> "附近未找到停车场"
                NearbyPlaceKind.CHARGING -> "附近未找到充电站"
                // An empty text search shows no status line at all.
                null -> null
            }
            text?.let {
                AddressSearchStatus(it, "重试") {
                    onAction(AddressSearchAction.Retry)
                }
            }
        }
        else -> Unit
    }
    if (state.results.isNotEmpty()) AddressSearchPlaces(state.results, onAction, !editing)
    // Nearby places render only while a nearby kind is set, so a list left over after the kind is
    // cleared stays hidden.
    if (state.nearbyKind != null && state.nearbyPlaces.isNotEmpty()) AddressSearchPlaces(state.nearbyPlaces, onAction, !editing)
}
private val SearchSecondary = MaodouColors.primaryText.copy(alpha = 0.72f)
private val SearchDivider = MaodouColors.primaryText.copy(alpha = 0.10f)
