package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * Derived from primaryText at 50% alpha, so it follows that colour.
 */
private val SearchMuted = MaodouColors.primaryText.copy(alpha = 0.50f)

private val SearchDivider = MaodouColors.primaryText.copy(alpha = 0.10f)

@Composable
private fun InputTipList(
    state: AddressSearchUiState,
    onAction: (AddressSearchAction) -> Unit
) {
    state.inputTips.forEachIndexed { index, suggestion ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onAction(AddressSearchAction.SelectInputTip(suggestion)) }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            MaodouText(
                text = suggestion.title,
                color = MaodouColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Null and blank subtitles are both skipped, which avoids an empty second line and its
            // 4.dp gap.
            suggestion.subtitle
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    MaodouText(
                        text = it,
                        color = SearchMuted,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
        }
        // Dividers go only between rows, so a single tip shows none and an empty list draws
        // nothing.
        if (index != state.inputTips.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                color = SearchDivider
            )
        }
    }
}

/**
 * The header retry and the empty-state retry send the same RetrySearch action.
 */
private fun retryFromHeader(onAction: (AddressSearchAction) -> Unit) {
    onAction(AddressSearchAction.RetrySearch)
}

private fun retryFromEmptyState(onAction: (AddressSearchAction) -> Unit) {
    onAction(AddressSearchAction.RetrySearch)
}
