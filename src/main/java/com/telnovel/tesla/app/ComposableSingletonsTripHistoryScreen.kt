package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * Shared content lambdas for the trip history screen. Each is built once when the object
 * initializes and is reused by every composition, which only works because none of them captures
 * an outer value.
 */
internal object `ComposableSingletons$TripHistoryScreenKt` {
  /**
   * The integer passed to composableLambdaInstance keys this lambda's composition group. Keys must
   * stay distinct across entries, so a copied entry needs a new key.
   */
  internal val `lambda$_633367083`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(-633367083, false) @Composable { it: LazyItemScope ->
    TripInlineNotice("车机总里程需联网读取", Modifier.padding(horizontal = 16.dp, vertical = 0.dp, ), )
  } as @Composable (LazyItemScope.() -> Unit)
  internal val `lambda$_1177378178`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(-1177378178, false) @Composable { it: LazyItemScope ->
    TripStateCard("正在更新车机总里程…", Modifier.padding(horizontal = 16.dp, vertical = 0.dp, ), null, true, )
  } as @Composable (LazyItemScope.() -> Unit)
  internal val `lambda$1291725975`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(1291725975, false) @Composable { it: LazyItemScope ->
    TripInlineNotice("正在显示缓存的行程明细", Modifier.padding(horizontal = 16.dp, vertical = 0.dp, ), )
  } as @Composable (LazyItemScope.() -> Unit)
  internal val `lambda$494616347`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(494616347, false) @Composable { it: LazyItemScope ->
    TripStateCard("正在加载行程…", Modifier.padding(horizontal = 16.dp, vertical = 0.dp, ), null, true, )
  } as @Composable (LazyItemScope.() -> Unit)
  /**
   * A centered row holding a 16 dp spinner with a 2 dp stroke, an 8 dp gap and 12 sp muted text,
   * shown as a refresh marker inside the list.
   */
  internal val `lambda$2060237982`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(2060237982, false) @Composable { it: LazyItemScope ->
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp, ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
      CircularProgressIndicator(Modifier.size(16.dp, ), MaodouColors.primaryText, 2.dp, )
      Spacer(Modifier.width(8.dp, ), )
      MaodouText("正在刷新", color = TripMuted, fontSize = 12.sp, )
    }
  } as @Composable (LazyItemScope.() -> Unit)
  /**
   * These take a RowScope receiver, so they can be passed where row content is expected.
   */
  internal val `lambda$_887722901`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-887722901, false) @Composable { it: RowScope ->
    MaodouText("删除", )
  } as @Composable (RowScope.() -> Unit)
  internal val `lambda$1126122477`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1126122477, false) @Composable { it: RowScope ->
    MaodouText("取消", )
  } as @Composable (RowScope.() -> Unit)
  /**
   * Unlike the RowScope entries above, this one and the next take no receiver scope.
   */
  internal val `lambda$510869361`: @Composable (() -> Unit) = composableLambdaInstance(510869361, false) @Composable {  ->
    MaodouText("确认删除", )
  } as @Composable (() -> Unit)
  internal val `lambda$1517792050`: @Composable (() -> Unit) = composableLambdaInstance(1517792050, false) @Composable {  ->
    MaodouText("删除后，这条云端行程及关联定位采样将被删除，且无法恢复。", )
  } as @Composable (() -> Unit)
  internal val `lambda$_1272030631`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(-1272030631, false) @Composable { it: LazyItemScope ->
    TripInlineNotice("部分行程未缓存，联网后可查看全部记录。", Modifier.padding(horizontal = 16.dp, vertical = 0.dp, ), )
  } as @Composable (LazyItemScope.() -> Unit)
}
