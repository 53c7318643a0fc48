package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

// Composable lambdas hoisted out of CurrentChargingScreen.kt.
internal object `ComposableSingletons$CurrentChargingScreenKt` {
    /**
     * The visible label has a space between its characters. clearAndSetSemantics replaces the
     * merged semantics, so screen readers read the unspaced word.
     */
    internal val `lambda$_676443472`: @Composable RowScope.() -> Unit = {
        MaodouText(
            text = "取 消",
            modifier = Modifier.clearAndSetSemantics { contentDescription = "取消" },
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val `lambda$129995316`: @Composable () -> Unit = {
        MaodouText(
            text = "编辑电价",
            color = MaodouColors.lightBackground,
        )
    }

    /**
     * A line height of 22sp over 17sp text keeps wrapped lines of this note evenly spaced.
     */
    internal val `lambda$_1693191947`: @Composable () -> Unit = {
        MaodouText(
            text = "仅用于本次估算，以实际账单为准。",
            color = MaodouColors.lightBackground,
            fontSize = 17.sp,
            lineHeight = 22.sp,
        )
    }

    /**
     * Idle phase with realtime updates paused and access available. All eight callbacks are
     * no-ops, including the two-argument one.
     */
    internal val `lambda$_1714796721`: @Composable () -> Unit = {
        CurrentChargingScreen(
            LiveChargingUiState(
                phase = ChargingContentPhase.IDLE,
                realtimeMode = ChargingRealtimeMode.PAUSED,
            ),
            CurrentChargingAccessState.AVAILABLE,
            SpeedUnitPreference.KILOMETERS_PER_HOUR,
            {},
            {},
            {},
            { _, _ -> },
            {},
            {},
            {},
            {},
        )
    }
}
