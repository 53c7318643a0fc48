package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

private val SearchMuted = MaodouColors.primaryText.copy(alpha = 0.5f)

@Composable
private fun AddressSearchHistoryRow(
    entry: AddressSearchHistoryEntry,
    onAction: (AddressSearchAction) -> Unit,
) {
    // Menu state is reset whenever the row shows a different entry.
    val expanded = remember(entry.id) { mutableStateOf(false) }
    // Read here because CompositionLocals cannot be read inside the click lambda.
    val haptic = LocalHapticFeedback.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the keyword only the width left after the label, and the single
        // ellipsized line keeps long keywords from pushing the label out or growing the 58dp row.
        MaodouText(
            text = entry.keyword,
            modifier = Modifier
                .weight(1f)
                .clickable { onAction(AddressSearchAction.UseHistory(entry)) }
                .padding(start = 20.dp, end = 12.dp, top = 18.dp, bottom = 18.dp),
            color = MaodouColors.primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The Box anchors the DropdownMenu to the "更多" label, so the menu opens beside it rather
        // than at the start of the row.
        Box {
            MaodouText(
                text = "更多",
                modifier = Modifier
                    .clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        expanded.value = true
                    }
                    .padding(16.dp)
                    .semantics(mergeDescendants = false) {
                        // The keyword is included so screen readers can tell apart the identical
                        // labels on each row.
                        contentDescription = "管理最近地点 ${entry.keyword}"
                    },
                color = SearchMuted,
                fontSize = 12.sp,
            )
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
            ) {
                // The menu closes after dispatching removal.
                DropdownMenuItem(
                    text = { MaodouText("删除该历史") },
                    onClick = {
                        onAction(AddressSearchAction.RemoveHistory(entry))
                        expanded.value = false
                    },
                )
            }
        }
    }
}
