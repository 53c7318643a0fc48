/*
 * Composable snippets supply the text of feature cards and the labels, titles and units of buttons
 * and dialogs, all drawn through MaodouText. Card bodies extend ColumnScope, so they must run
 * inside a Column. Button labels extend RowScope and fit a Material3 Button content slot; titles
 * and the unit need no receiver. Card headings share 19.sp SemiBold, with secondary lines in
 * onSurfaceVariant.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.components.MaodouText

@Composable
internal fun ColumnScope.PageBackgroundFeatureCardBody() {
  MaodouText(text = "页面背景", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
  Spacer(modifier = Modifier.height(8.dp))
  MaodouText(
          text = "选择首页背景，无需会员。",
          color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun ColumnScope.TirePressureFeatureCardBody() {
  MaodouText(text = "胎压", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
  // The 14.dp gap is wider than the 8.dp the other cards use, leaving room above the status rows.
  Spacer(modifier = Modifier.height(14.dp))
  // Each row pairs two wheel positions with fixed "-- / -- bar" text, since this body takes no
  // pressure values.
  StatusRow("左前 / 右前", "-- / -- bar")
  StatusRow("左后 / 右后", "-- / -- bar")
  MaodouText(
          text = "需 vehicle_device_data；0 与未知值分开显示。",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          fontSize = 12.sp)
}

@Composable
internal fun ColumnScope.VehicleFinderFeatureCardBody() {
  MaodouText(text = "寻找车辆", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
  Spacer(modifier = Modifier.height(8.dp))
  MaodouText(
          text = "查看车辆位置、距离与方向，并可鸣笛、闪灯或导航到车辆。",
          color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun ColumnScope.VehicleControlsFeatureCardBody() {
  MaodouText(text = "车辆控制", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
  Spacer(modifier = Modifier.height(8.dp))
  MaodouText(
          text = "快捷控制与全部车辆命令",
          color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun RowScope.GotItButtonLabel() {
  MaodouText(text = "知道了")
}

@Composable
internal fun FullChargeCalibrationTitle() {
  MaodouText(text = "满充校准")
}

@Composable
internal fun FullChargeCalibrationText() {
  MaodouText(
          text = "电池需要充满，并由车辆确认已完成满充后，才会生成新的健康度校准结果。日常部分充电不会更新该数值。")
}

@Composable
internal fun RowScope.SaveButtonLabel() {
  MaodouText(text = "保存")
}

@Composable
internal fun RowScope.CancelButtonLabel() {
  MaodouText(text = "取消")
}

@Composable
internal fun EditFactoryReferenceCapacityTitle() {
  MaodouText(text = "编辑出厂参考容量")
}

@Composable
internal fun FactoryReferenceCapacityUnit() {
  MaodouText(text = "kWh")
}

@Composable
private fun StatusRow(label: String, value: String) {
  // Vertical padding of 4.dp on each row puts 8.dp between neighbouring rows.
  Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
    // weight(1f) measures the value first and gives the label whatever width remains, which pushes
    // the value to the right edge.
    MaodouText(text = label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
    MaodouText(text = value, fontWeight = FontWeight.Medium)
  }
}
