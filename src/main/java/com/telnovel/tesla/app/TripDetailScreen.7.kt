package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

private val DetailPrimary = MaodouColors.lightBackground
/**
 * Muted text is the primary colour at 54% alpha, so it follows any change to DetailPrimary.
 */
private val DetailMuted = DetailPrimary.copy(alpha = 0.54f)

// Glass card with a title, a muted body line, an optional warning tint and an
// optional tappable action.
@Composable
private fun TripDetailNotice(
    title: String,
    body: String,
    warning: Boolean = false,
    action: String? = null,
    onAction: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .tripDetailGlass(RoundedCornerShape(14.dp))
            // Warning notices get a faint danger tint over the glass.
            .background(if (warning) MaodouColors.danger.copy(alpha = 0.14f) else Color.Transparent)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left after the action, so long titles or
        // bodies wrap instead of pushing the action off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            MaodouText(
                text = title,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = DetailPrimary,
            )
            MaodouText(
                text = body,
                fontSize = 12.sp,
                color = DetailMuted,
            )
        }
        // The action is shown only when a label is given; without one, onAction is never
        // reachable.
        if (action != null) {
            // clickable comes before padding, so the 8dp padding is part of the tap target.
            MaodouText(
                modifier = Modifier
                    .clickable { onAction() }
                    .padding(8.dp),
                text = action,
                fontSize = 13.sp,
                color = MaodouColors.linkText,
            )
        }
    }
}
