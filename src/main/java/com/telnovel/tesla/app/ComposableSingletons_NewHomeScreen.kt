package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.MaodouText

// Shared composable content for the home screen dialogs and card previews.
internal object `ComposableSingletons$NewHomeScreenKt` {

    internal val `lambda$1693281419`: @Composable RowScope.() -> Unit =
        {
            MaodouText(text = "知道了")
        }

    internal val `lambda$513790737`: @Composable () -> Unit =
        {
            MaodouText(text = "满充校准")
        }

    internal val `lambda$1599148562`: @Composable () -> Unit =
        {
            MaodouText(text = "电池需要充满，并由车辆确认已完成满充后，才会生成新的健康度校准结果。日常部分充电不会更新该数值。")
        }

    internal val `lambda$_1768755316`: @Composable RowScope.() -> Unit =
        {
            MaodouText(text = "保存")
        }

    internal val `lambda$401960334`: @Composable RowScope.() -> Unit =
        {
            MaodouText(text = "取消")
        }

    internal val `lambda$1346721298`: @Composable () -> Unit =
        {
            MaodouText(text = "编辑出厂参考容量")
        }

    internal val `lambda$_2167901`: @Composable () -> Unit =
        {
            MaodouText(text = "kWh")
        }

    /**
     * Same label as the value at 20, but a separate value. Editing one leaves the other unchanged.
     */
    internal val `lambda$_935824755`: @Composable RowScope.() -> Unit =
        {
            MaodouText(text = "知道了")
        }

    internal val `lambda$_1029957612`: @Composable () -> Unit =
        {
            MaodouText(text = "暂无充电记录")
        }

    internal val `lambda$1700197087`: @Composable () -> Unit =
        {
            LegalConsentHomeBackground()
        }

    /**
     * The four card previews share the same backdrop colour and a 338.dp width, so they render at
     * the same size for comparison. Change them together to keep that.
     */
    internal val `lambda$455362801`: @Composable () -> Unit =
        {
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF3E748E)))
            {
                // Every callback passed here is empty, so interaction in the preview has no
                // effect.
                TirePressureHomeCard(
                    null,
                    false,
                    false,
                    false,
                    false,
                    false,
                    338.dp,
                    {}
                )
            }
        }

    internal val `lambda$_1649033777`: @Composable () -> Unit =
        {
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF3E748E)))
            {
                BatteryHealthHomeCard(
                    null,
                    false,
                    false,
                    false,
                    false,
                    false,
                    338.dp,
                    {},
                    {})
            }
        }

    internal val `lambda$18897569`: @Composable () -> Unit =
        {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF3E748E))
            ) {
                // A default LiveChargingUiState is used, so this preview shows whatever that
                // constructor's defaults produce.
                LiveChargingHomeCard(
                    LiveChargingUiState(),
                    false,
                    SpeedUnitPreference.KILOMETERS_PER_HOUR,
                    338.dp,
                    {},
                    {}
                )
            }
        }

    internal val `lambda$1977323448`: @Composable () -> Unit =
        {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF3E748E))
            ) {
                // Fixed sample state so the card renders without a live vehicle. positionTime is
                // passed as an already formatted string, not a timestamp, so the card shows it as
                // given.
                VehicleFinderHomeCard(
                    VehicleFinderUiState(
                        loadState = VehicleFinderLoadState.AVAILABLE,
                        currentLocation = MapCoordinate(
                            latitude = 31.2304,
                            longitude = 121.4737,
                            system = CoordinateSystem.GCJ02
                        ),
                        positionTime = "25 小时前",
                        vehicleHeading = 45.0
                    ),
                    true,
                    false,
                    true,
                    false,
                    338.dp,
                    onClick = {},
                    onStatusBarClick = {},
                    onTopRightAction = {},
                    onFavoritesClick = {},
                    onSearchResultSelected = {}
                )
            }
        }
}
