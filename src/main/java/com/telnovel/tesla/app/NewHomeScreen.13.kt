package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.ui.components.MaodouText

private val HomeWhite = Color(0xFFF3F3F3)

// Battery health card body: health percentage on top, capacity and cell details below.
@Composable
private fun ColumnScope.batteryHealthHomeCardContent(
    updateText: String,
    healthPercent: Double?,
    signedIn: Boolean,
    hasHealthData: Boolean,
    decryptedBattery: BatteryStatus?,
    isDark: Boolean,
    onOpenCapacityHelp: () -> Unit
) {
    HomeCardHeader(
        title = "电池健康",
        updateText = updateText,
    )
    Spacer(modifier = Modifier.height(8.dp))
    // The minimum height keeps this block at least 86dp whether or not the hint line is shown.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 86.dp)
            .padding(horizontal = 2.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null health value shows "--".
        MaodouText(
            text = healthPercent?.percentText() ?: "--",
            color = HomeWhite,
            fontSize = 54.sp,
            fontWeight = FontWeight.Bold,
        )
        // The hint shows unless both conditions hold. Signed out asks for authorization; signed in
        // without data asks for one full charge.
        if (!(signedIn && hasHealthData)) {
            MaodouText(
                text = if (signedIn) "充满一次后即可查看" else "账号授权后可查看",
                color = HomeWhite,
                fontSize = 11.sp,
            )
        }
    }
    Spacer(modifier = Modifier.height(14.dp))
    // Weight makes this column fill the card height left after the header and health block. The
    // two rows then split it equally.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(horizontal = 2.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The chain does not stop at the first null, so energyText always runs and receives
            // null when decryptedBattery is null.
            BatteryMetric(
                label = "上次满充容量",
                value = decryptedBattery?.derivedDouble("estimatedFullCapacityKwh").energyText(),
                modifier = Modifier.weight(1f),
                isDark = isDark,
            )
            // Only this metric is clickable. Role.Button makes accessibility services announce it
            // as a button.
            BatteryMetric(
                label = "出厂参考容量",
                value = decryptedBattery?.derivedDouble("referenceCapacityKwh").energyText(),
                modifier = Modifier
                    .weight(1f)
                    .homeClickable(onClick = onOpenCapacityHelp)
                    .semantics {
                        role = Role.Button
                    },
                isDark = isDark,
                highlight = true,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The elvis takes the whole if-expression. A null value shows "--" when signed in and
            // an authorization prompt when signed out.
            BatteryMetric(
                label = "电池类型",
                value = decryptedBattery?.batteryChemistryText() ?: if (signedIn) "--" else "授权后查看",
                modifier = Modifier.weight(1f),
                isDark = isDark,
                smallText = true,
            )
            BatteryMetric(
                label = "电芯品牌",
                value = decryptedBattery?.batteryManufacturerText() ?: if (signedIn) "--" else "授权后查看",
                modifier = Modifier.weight(1f),
                isDark = isDark,
                smallText = true,
            )
        }
    }
}
