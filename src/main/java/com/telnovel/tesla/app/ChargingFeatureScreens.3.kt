package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText

@Composable
private fun ChargingPageScaffold(
    title: String,
    onBack: () -> Unit,
    embedded: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it. Only the bottom of contentPadding is applied, which lets the last item scroll clear of a
    // bottom bar; its top and side values are ignored.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .padding(bottom = contentPadding.calculateBottomPadding()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // When embedded, the hosting screen supplies its own header
        if (!embedded) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                MaodouBackButton(onClick = onBack)
                MaodouText(
                    title,
                    Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
            HorizontalDivider()
        }
        content()
        // This adds to the 12dp item spacing, leaving 32dp below the last item.
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun ChargingPeriodSelector(
    selected: ChargingPeriod,
    onSelect: (ChargingPeriod) -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Each period in the enum's declaration order gets one button, and equal weights give them
        // equal widths, so adding an entry narrows them all.
        ChargingPeriod.entries.forEach { period ->
            if (period == selected) {
                // The current period is shown as a disabled filled button
                Button(
                    onClick = {},
                    enabled = false,
                    modifier = Modifier.weight(1f)
                ) {
                    MaodouText(chargingPeriodText(period), fontSize = 12.sp)
                }
            } else {
                // This selector holds no state; the caller must pass the new period back as
                // selected for the highlight to move.
                OutlinedButton(
                    onClick = { onSelect(period) },
                    modifier = Modifier.weight(1f)
                ) {
                    MaodouText(chargingPeriodText(period), fontSize = 12.sp)
                }
            }
        }
    }
}
