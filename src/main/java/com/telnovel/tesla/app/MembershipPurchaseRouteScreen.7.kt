package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors

// The selectable membership plan row: a glass card with an optional trial badge,
// the plan name, the price and the subtitle.
private val MembershipPurchasePlanShape = RoundedCornerShape(16.dp)

/**
 * Stateless: the caller holds the selection and updates `selected` from `onClick`. When `enabled`
 * is false, taps are ignored.
 */
@Composable
private fun MembershipPurchasePlanRow(
    presentation: MembershipPurchasePlanPresentation,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(76.dp)
            .semantics {
                role = Role.RadioButton
                stateDescription = if (selected) "已选择" else "未选择"
            }
            .maodouGlassCard(MembershipPurchasePlanShape)
            .background(
                if (selected) {
                    MaodouColors.blueAccent.copy(alpha = 0.12f)
                } else {
                    Color.Transparent
                },
            )
            .then(
                if (selected) {
                    Modifier.border(2.dp, Color.White, MembershipPurchasePlanShape)
                } else {
                    Modifier
                },
            )
            .clickable(
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null trial length hides the badge entirely.
        presentation.trialDurationDays?.let { days ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .height(21.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 16.dp,
                            bottomEnd = 12.dp,
                        ),
                    )
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                MaodouColors.lightBlueAccent,
                                MaodouColors.blueAccent,
                            ),
                        ),
                    )
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                MaodouText(
                    text = "开始 $days 天免费试用",
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        MaodouText(
            text = presentation.name,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 24.dp),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(start = 130.dp, end = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // A single line with ellipsis keeps a long price within the fixed 76.dp row height.
            MaodouText(
                text = presentation.price,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            MaodouText(
                text = presentation.subtitle,
                modifier = Modifier.padding(top = 3.dp),
                color = Color.White.copy(alpha = 0.25f),
                fontSize = 11.sp,
            )
        }
    }
}
