package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Two decimals with a yuan sign, for example 3.5 becomes "¥3.50"; null shows the not-set label
 * instead of a number.
 */
private fun formatCurrentChargingMoney(value: Double?): String = value?.let { "¥%.2f".format(Locale.CHINA, it) } ?: "未设置"

/**
 * Rounds half up to a whole number, so 2.5 becomes "3".
 */
private fun formatCurrentChargingWhole(value: Double): String = "%.0f".format(Locale.CHINA, value)

private fun formatCurrentChargingDecimal(value: Double?): String = value?.let { "%.1f".format(Locale.CHINA, it) } ?: "--"

/**
 * Uses the device's current time zone, so the same Instant can show a different hour on another
 * device.
 */
private fun formatCurrentChargingTime(value: Instant): String = DateTimeFormatter.ofPattern(
    "HH:mm",
    Locale.CHINA,
)
    .withZone(ZoneId.systemDefault())
    .format(value)

@Composable
@Preview(name = "车辆当前充电电量（无数据）")
private fun CurrentChargingUnavailablePreview() {
    MaodouTheme {
        CurrentChargingUnavailable(
            "暂无充电数据",
            "车辆当前未在充电",
            "刷新",
        ) {}
    }
}

private fun setChargingPriceTextFieldValue(
    state: MutableState<TextFieldValue?>,
    value: TextFieldValue?,
) {
    state.value = value
}

private fun setChargingPriceInputText(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setRememberedChargingTime(
    state: MutableState<Instant?>,
    value: Instant?,
) {
    state.value = value
}
