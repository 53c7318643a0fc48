package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSummary
import com.telnovel.tesla.ui.components.MaodouText

@Composable
private fun HistorySummary(
  summary: ChargingSummary?,
  sessions: List<ChargingEvent>,
) {
  // AC and DC totals are summed from the given sessions, not read from summary, so they follow
  // whatever sessions list is passed in.
  val acTotal = nullableTotal(sessions.map { it.telemetry.acEnergyKilowattHours })
  val dcTotal = nullableTotal(sessions.map { it.telemetry.dcEnergyKilowattHours })
  ChargingSurface {
    MaodouText(
      text = "周期汇总",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
    )
    // With no summary, the count shows "--" rather than zero.
    MetricRow("充电次数", summary?.sessionCount?.toString() ?: "--")
    MetricRow("累计电量", formatMetric(summary?.totalKilowattHours, "kWh"))
    MetricRow("交流电量", formatAggregate(acTotal, "kWh"))
    MetricRow("直流电量", formatAggregate(dcTotal, "kWh"))
    MetricRow("累计费用", formatMoney(summary?.totalCost, summary?.currency))
  }
}

@Composable
private fun ChargingSessionCard(
  session: ChargingEvent,
  isCurrent: Boolean,
  onOpen: () -> Unit,
  onLocation: (() -> Unit)?,
) {
  ChargingSurface {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        MaodouText(
          text = session.locationName?.ifBlank { null } ?: "未知地点",
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.titleMedium,
        )
        MaodouText(
          text = formatInstant(session.startedAt),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          fontSize = 13.sp,
        )
      }
      // The pill appears only on the current session's card.
      if (isCurrent) StatusPill("当前会话", MaterialTheme.colorScheme.primary)
    }
    MetricRow("充电状态", chargingStateText(session))
    MetricRow("总电量", formatMetric(session.energyKilowattHours, "kWh"))
    MetricRow("AC / DC", formatAcDc(session))
    MetricRow("SOC", formatSocRange(session))
    MetricRow("费用", formatMoney(session.totalCost, session.currency))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Both buttons carry weight(1f), so they split the row evenly. With no onLocation the
      // location button is left out and the open button fills the whole row.
      onLocation?.let {
        OutlinedButton(onClick = it, modifier = Modifier.weight(1f)) { Text("查看位置") }
      }
      Button(onClick = onOpen, modifier = Modifier.weight(1f)) { Text("查看会话") }
    }
  }
}
