package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

// This file shows part 14 of 19 of the AddressSearchScreen.kt file-level declarations.
// This part holds the saved-place quick action row, its two buttons, and a history-row removal helper.
// Members used here and declared in other parts:
//   private fun setHistoryRowMenuOpen(state: MutableState<Boolean>, value: Boolean)
//   private fun drawSavedPlaceIcon(kind: AddressSavedPlaceKind, scope: DrawScope)
private fun addressSearchHistoryRowRemove(onAction: (AddressSearchAction) -> Unit, entry: AddressSearchHistoryEntry, expanded: MutableState<Boolean>) {
    // Closes the row's menu before dispatching, so the menu does not stay open; only the entry's
    // place is sent with the removal.
    setHistoryRowMenuOpen(expanded, false)
    onAction(AddressSearchAction.RemoveHistory(entry.place))
}

@Composable
private fun AddressSavedPlaceQuickActions(
    shortcuts: AddressSavedPlaceShortcuts,
    onAction: (AddressSearchAction) -> Unit,
) {
    // The fixed 52.dp height is what each button's fillMaxHeight fills, so both buttons stay the
    // same height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights split the width left after the 10.dp gap evenly between the two buttons.
        AddressSavedPlaceQuickAction(
            kind = AddressSavedPlaceKind.HOME,
            configured = shortcuts.homeConfigured,
            modifier = Modifier.weight(1f),
            onAction = onAction,
        )
        AddressSavedPlaceQuickAction(
            kind = AddressSavedPlaceKind.WORK,
            configured = shortcuts.workConfigured,
            modifier = Modifier.weight(1f),
            onAction = onAction,
        )
    }
}

@Composable
private fun AddressSavedPlaceQuickAction(
    kind: AddressSavedPlaceKind,
    configured: Boolean,
    modifier: Modifier,
    onAction: (AddressSearchAction) -> Unit,
) {
    val label = stringResource(
        when (kind) {
            // A configured place shows the travel label, an unconfigured one shows the plain name;
            // tapping sends OpenSavedPlace either way.
            AddressSavedPlaceKind.HOME -> if (configured) R.string.address_shortcut_go_home else R.string.address_shortcut_home
            AddressSavedPlaceKind.WORK -> if (configured) R.string.address_shortcut_go_to_work else R.string.address_shortcut_work
        },
    )
    // The long-click label exists only when configured, matching onLongClick below, so no
    // long-press hint is announced when there is no long-press action.
    val accessibilityLabel = if (configured) {
        stringResource(
            if (kind == AddressSavedPlaceKind.HOME) R.string.owner_home_address else R.string.owner_work_address,
        )
    } else {
        null
    }
    Row(
        modifier = modifier
            .fillMaxHeight()
            .maodouGlassCard(RoundedCornerShape(16.dp), null)
            .combinedClickable(
                role = Role.Button,
                onLongClickLabel = accessibilityLabel,
                // Long press edits the place only once it has been configured
                onLongClick = if (configured) {{ onAction(AddressSearchAction.EditSavedPlace(kind)) }} else null,
                onClick = { onAction(AddressSearchAction.OpenSavedPlace(kind)) },
            )
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(Modifier.size(20.dp)) {
            drawSavedPlaceIcon(kind, this)
        }
        MaodouText(
            text = label,
            color = MaodouColors.primaryText,
            fontSize = 15.sp,
            autoSize = TextAutoSize.StepBased(
                minFontSize = 11.25.sp,
                maxFontSize = 15.sp,
                stepSize = 0.25.sp,
            ),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
