/*
 * Draws one tab-style category label 44 dp tall, dimming its text to half opacity when not
 * selected. The caller sets width and placement through the modifier and decides what selection
 * means in onClick.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * The modifier has no default and comes before the height, so the caller's size constraints apply
 * first.
 */
@Composable
internal fun HomeCategoryButton(
    text: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier
            .height(44.dp)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.Tab
            ),
        contentAlignment = Alignment.Center
    ) {
        // Unbounded wrapContentWidth lets a long single-line label draw past the box instead of
        // being squeezed.
        MaodouText(
            text = text,
            color = MaodouColors.primaryText.copy(alpha = if (selected) 0.9f else 0.5f),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            modifier = Modifier.wrapContentWidth(unbounded = true)
        )
    }
}
