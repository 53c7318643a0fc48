package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

private val SearchSecondary = MaodouColors.primaryText.copy(alpha = 0.72f)

// Status row showing a text with an optional tappable action label.
@Composable
private fun AddressSearchStatus(
    text: String,
    action: String? = null,
    onClick: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaodouColors.primaryText.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the status text all leftover width, so a long message wraps instead of
        // pushing the action label off the row.
        MaodouText(
            text = text,
            modifier = Modifier.weight(1f),
            color = SearchSecondary,
            fontSize = 12.sp,
        )
        // Without an action, onClick is never attached.
        if (action != null) {
            // clickable comes before padding, so the 4dp padding lies inside the tap area and
            // enlarges the touch target.
            MaodouText(
                text = action,
                modifier = Modifier
                    .clickable(onClick = onClick)
                    .padding(4.dp),
                color = MaodouColors.linkText,
                fontSize = 12.sp,
            )
        }
    }
}
