package com.telnovel.tesla.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.components.MaodouText

/**
 * Shared composable content blocks used by the feature cards, dialogs and buttons of the app screens.
 */
object ComposableSingletonsMaodouAppKt {
  /**
   * ColumnScope receiver: this block can only be passed to a Column-scoped content slot, such as a
   * card body.
   */
  internal val lambda_1138221006: @Composable ColumnScope.() -> Unit = {
    MaodouText(text = "页面背景", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    Spacer(modifier = Modifier.height(8.dp))
    MaodouText(
            text = "选择首页背景，无需会员。",
            color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * The "--" values are fixed placeholders, so unknown pressures never show as 0; the note below
   * says readings need vehicle_device_data and that 0 and unknown are shown apart.
   */
  internal val lambda_253485199: @Composable ColumnScope.() -> Unit = {
    MaodouText(text = "胎压", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    Spacer(modifier = Modifier.height(14.dp))
    StatusRow("左前 / 右前", "-- / -- bar")
    StatusRow("左后 / 右后", "-- / -- bar")
    MaodouText(
            text = "需 vehicle_device_data；0 与未知值分开显示。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp)
  }

  internal val lambda_1515986415: @Composable ColumnScope.() -> Unit = {
    MaodouText(text = "寻找车辆", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    Spacer(modifier = Modifier.height(8.dp))
    MaodouText(
            text = "查看车辆位置、距离与方向，并可鸣笛、闪灯或导航到车辆。",
            color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val lambda_1009509267: @Composable ColumnScope.() -> Unit = {
    MaodouText(text = "车辆控制", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    Spacer(modifier = Modifier.height(8.dp))
    MaodouText(
            text = "快捷控制与全部车辆命令",
            color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * RowScope receiver matches Material3 button content slots, which lay out their children in a
   * row.
   */
  internal val lambda_222721942: @Composable RowScope.() -> Unit = {
    MaodouText(text = "知道了")
  }

  /**
   * No receiver, so it fits plain slots such as a dialog title or text.
   */
  internal val lambda_1292369520: @Composable () -> Unit = {
    MaodouText(text = "满充校准")
  }

  internal val lambda_1072366927: @Composable () -> Unit = {
    MaodouText(
            text = "电池需要充满，并由车辆确认已完成满充后，才会生成新的健康度校准结果。日常部分充电不会更新该数值。")
  }

  internal val lambda_376225631: @Composable RowScope.() -> Unit = {
    MaodouText(text = "保存")
  }

  internal val lambda_1324277597: @Composable RowScope.() -> Unit = {
    MaodouText(text = "取消")
  }

  internal val lambda_367243993: @Composable () -> Unit = {
    MaodouText(text = "编辑出厂参考容量")
  }

  /**
   * Unit label for the factory reference capacity field.
   */
  internal val lambda_1149426760: @Composable () -> Unit = {
    MaodouText(text = "kWh")
  }
}
