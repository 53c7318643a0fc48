package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import java.time.Instant

@Composable
private fun RealtimeModeNotice(mode: ChargingRealtimeMode, instant: Instant?) {
    // The when is used as a value, so a new ChargingRealtimeMode constant will not compile until
    // it gets its own text here.
    val modeText = when (mode) {
        ChargingRealtimeMode.STREAMING -> "实时数据通道已连接"
        ChargingRealtimeMode.FALLBACK_POLLING_10_SECONDS -> "实时通道不可用，已切换为每 10 秒刷新；页面不可见时应停止轮询"
        ChargingRealtimeMode.PAUSED -> "实时刷新已暂停"
    }
    // A null instant leaves the suffix empty, so only the mode text is shown.
    val suffix = instant?.let { " · 最近成功 ${formatInstant(it)}" }.orEmpty()
    ChargingNotice(
        message = "$modeText$suffix",
        warning = mode != ChargingRealtimeMode.STREAMING,
    )
}

@Composable
private fun ChargingSurface(content: @Composable ColumnScope.() -> Unit) {
    MaodouGlassCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp), content = content)
    }
}

@Composable
private fun MetricRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        MaodouText(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        MaodouText(
            text = value,
            modifier = Modifier.weight(1.45f),
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

@Composable
private fun ChargingNotice(message: String, warning: Boolean) {
    // The container color and its matching text color are chosen together from the same theme pair
    // so the text keeps its contrast.
    val container = if (warning) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer
    val onContainer = if (warning) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onPrimaryContainer
    MaodouText(
        message,
        modifier = Modifier
            .fillMaxWidth()
            .background(container, RoundedCornerShape(12.dp))
            .padding(12.dp),
        color = onContainer,
        fontSize = 13.sp,
    )
}

@Composable
private fun StatusPill(text: String, color: Color) {
    MaodouText(
        text = text,
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(99.dp))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// Label inside the price editor's save button.
@Composable
private fun RowScope.SaveLabel(saving: Boolean) {
    MaodouText(if (saving) "保存中…" else "保存")
}
