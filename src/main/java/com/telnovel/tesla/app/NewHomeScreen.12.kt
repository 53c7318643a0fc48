package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.model.TirePressureStatus
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts

private val HomeWhite = Color(0xFFF3F3F3)

@Composable
private fun HomeCardHeader(
    title: String,
    status: String?,
    disclosure: Boolean = false,
    modifier: Modifier = Modifier,
    titleFontFamily: FontFamily = MaodouFonts.text,
) {
    // 卡片顶栏：左侧短标题，右侧小字副信息。
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MaodouText(
            text = title,
            color = HomeWhite.copy(alpha = 0.50f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = titleFontFamily,
        )
        // With a null status the title sits alone. Otherwise the status takes the remaining width
        // and shrinks from 11sp toward 7.15sp in 0.05sp steps to stay on one line.
        status?.let {
            MaodouText(
                text = it,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp),
                color = HomeWhite.copy(alpha = 0.50f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                textAlign = TextAlign.End,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 7.15.sp,
                    maxFontSize = 11.sp,
                    stepSize = 0.05.sp,
                ),
            )
        }
    }
}

@Composable
private fun TirePressureHomeCard(
    status: TirePressureStatus?,
    authorized: Boolean,
    membershipExpired: Boolean,
    loading: Boolean,
    error: Boolean,
    wideTypography: Boolean,
    width: Dp,
    onClick: () -> Unit,
) {
    // Branch order sets priority: an expired membership hides every other state, and being
    // unauthorized hides loading and errors. "更新中" shows only while no status is cached, so a
    // refresh keeps the last data on screen. When the status has data but no updatedAt, the text
    // is null and the header shows the title alone.
    val statusText = when {
        membershipExpired -> "会员已过期"
        !authorized -> "授权后可用"
        loading && status == null -> "更新中"
        error -> "点击重试"
        status != null && (status.hasUsablePressure || status.updatedAt != null) ->
            status.updatedAt?.let { homeTirePressureTimestamp(it) }
        else -> "等待数据"
    }
    HomeGlassCard(
        width = width,
        onClick = onClick,
        contentPadding = PaddingValues(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 4.dp),
    ) {
        HomeCardHeader(
            title = "胎压",
            status = statusText,
        )
        Spacer(modifier = Modifier.height(12.dp))
        HomeTirePressureDiagram(
            status,
            authorized,
            wideTypography,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 2.dp),
        )
    }
}

@Composable
private fun BatteryHealthHomeCard(
    status: BatteryStatus?,
    authorized: Boolean,
    membershipExpired: Boolean,
    loading: Boolean,
    error: Boolean,
    wideTypography: Boolean,
    width: Dp,
    onClick: () -> Unit,
    onEditCapacity: () -> Unit,
) {
    // 未授权时不展示电池数据。
    val visibleStatus = if (authorized) status else null
    // Either a non-blank calibrationId or a calibratedAt timestamp counts as calibrated. Both read
    // visibleStatus, so this is always false when unauthorized.
    val hasCalibration = (
        visibleStatus?.calibrationId?.isNotBlank() == true ||
            visibleStatus?.calibratedAt != null
        )
    // Same priority as the tire card. A calibration known only by calibrationId, with calibratedAt
    // null, yields null, so the header shows no status text.
    val statusText = when {
        membershipExpired -> "会员已过期"
        !authorized -> "授权后可用"
        loading && status == null -> "更新中"
        error -> "点击重试"
        hasCalibration && visibleStatus != null -> visibleStatus.calibratedAt?.let { homeCalibrationTimestamp(it) }
        else -> null
    }
    // Clamped to 0..100, so a derived 103.2 draws as 100.0. Null when unauthorized or when no
    // value is derived.
    val healthPercent = visibleStatus?.let { derivedDouble(it, "healthPercent") }?.coerceIn(0.0, 100.0)
    HomeGlassCard(
        width = width,
        onClick = onClick,
        contentPadding = PaddingValues(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 16.dp),
    ) {
        HomeCardHeader(
            title = "电池",
            status = statusText,
            disclosure = authorized,
            titleFontFamily = MaodouFonts.numeric,
        )
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Bottom) {
            Column(modifier = Modifier.weight(1f)) {
                Spacer(modifier = Modifier.height(12.dp))
                HomeBatterySocRing(
                    socPercent = visibleStatus?.batteryPercent?.toDouble(),
                    authorized = authorized,
                    modifier = Modifier
                        .graphicsLayer {
                            // 只做视觉横移/压缩，不改变布局约束。
                            translationX = 42.dp.toPx()
                            // Scales around the layer's default center origin after the 42dp
                            // shift. The ring still occupies its unscaled layout size.
                            scaleX = 0.78f
                        },
                )
                Spacer(modifier = Modifier.weight(1f))
                // requiredWidth overrides the column's constraints. If the column is narrower than
                // 170dp, the line overflows evenly on both sides.
                HomeBatteryRangeLine(
                    rangeKm = visibleStatus?.rangeKm,
                    modifier = Modifier
                        .fillMaxWidth()
                        .requiredWidth(170.dp)
                        .padding(bottom = 10.dp),
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // The 10dp offset moves the bars only visually. The 12dp spacer and the row's measured
            // space stay unchanged.
            HomeBatteryCapacityBars(
                socPercent = healthPercent,
                authorized = authorized,
                onClick = onEditCapacity,
                modifier = Modifier
                    .fillMaxHeight()
                    .offset(x = 10.dp)
                    .padding(vertical = 6.dp)
                    .padding(start = 9.dp, end = 6.dp),
            )
        }
    }
}
