/*
 * Shows the edit drawable as a Material Icon tinted with the given color, fixed at 11 dp.
 */
package com.telnovel.tesla.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.R

@Composable
fun MaodouEditIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    contentDescription: String? = null
) {
    // The 11 dp size is chained after the caller's modifier, not before it.
    Icon(
        painter = painterResource(R.drawable.charging_detail_edit),
        contentDescription = contentDescription,
        modifier = modifier.size(11.dp),
        tint = tint
    )
}
