/*
 * Provides the fixed pieces of the trip history screen: status notices and cards placed as
 * lazy-list items, a small refreshing row, and the text for the delete, cancel and
 * delete-confirmation UI. No function takes parameters, so each call always draws the same
 * content.
 */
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
internal fun LazyItemScope.TripTotalMileageOfflineNotice() {
  TripInlineNotice("车机总里程需联网读取", Modifier.padding(horizontal = 16.dp, vertical = 0.dp, ), )
}

@Composable
internal fun LazyItemScope.TripTotalMileageUpdatingCard() {
  // Passes the same positional arguments, null and then true, as TripLoadingCard; only the message
  // differs.
  TripStateCard("正在更新车机总里程…", Modifier.padding(horizontal = 16.dp, vertical = 0.dp, ), null, true, )
}

@Composable
internal fun LazyItemScope.TripCachedDetailNotice() {
  TripInlineNotice("正在显示缓存的行程明细", Modifier.padding(horizontal = 16.dp, vertical = 0.dp, ), )
}

@Composable
internal fun LazyItemScope.TripLoadingCard() {
  TripStateCard("正在加载行程…", Modifier.padding(horizontal = 16.dp, vertical = 0.dp, ), null, true, )
}

@Composable
internal fun LazyItemScope.TripRefreshingMarker() {
  // Uses a full-width row with 4.dp vertical padding and no horizontal padding, rather than the
  // 16.dp horizontal padding the notices and cards use.
  Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp, ),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // The arguments are, in order, modifier, color and a 2.dp stroke width; because no progress
    // value is given, the spinner is indeterminate.
    CircularProgressIndicator(Modifier.size(16.dp, ), MaodouColors.primaryText, 2.dp, )
    Spacer(Modifier.width(8.dp, ), )
    MaodouText("正在刷新", color = TripMuted, fontSize = 12.sp, )
  }
}

@Composable
internal fun RowScope.TripDeleteLabel() {
  MaodouText("删除", )
}

@Composable
internal fun RowScope.TripCancelLabel() {
  MaodouText("取消", )
}

@Composable
internal fun TripDeleteConfirmTitle() {
  MaodouText("确认删除", )
}

@Composable
internal fun TripDeleteConfirmText() {
  // Warns that deleting removes the cloud trip and its linked location samples, and that this
  // cannot be undone.
  MaodouText("删除后，这条云端行程及关联定位采样将被删除，且无法恢复。", )
}

@Composable
internal fun LazyItemScope.TripPartiallyCachedNotice() {
  TripInlineNotice("部分行程未缓存，联网后可查看全部记录。", Modifier.padding(horizontal = 16.dp, vertical = 0.dp, ), )
}

