package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is one shared instance, so a composable receiving it sees the same reference on
 * every recomposition and can skip re-running that slot.
 */
internal object ComposableSingletonsChargingFeatureScreens {
    val lambda375550204: @Composable RowScope.() -> Unit = @Composable {
        com.telnovel.tesla.ui.components.MaodouText(text = "编辑费用")
    }

    val lambda975816577: @Composable RowScope.() -> Unit = @Composable {
        com.telnovel.tesla.ui.components.MaodouText(text = "重试")
    }

    val lambda1488447489: @Composable RowScope.() -> Unit = @Composable {
        com.telnovel.tesla.ui.components.MaodouText(text = "取消")
    }

    val lambda1503200761: @Composable RowScope.() -> Unit = @Composable {
        com.telnovel.tesla.ui.components.MaodouText(text = "按总费用")
    }

    val lambda1727853117: @Composable RowScope.() -> Unit = @Composable {
        com.telnovel.tesla.ui.components.MaodouText(text = "立即刷新")
    }

    /**
     * Unlike the RowScope lambdas, this one and the two below take no receiver, so they fit only
     * slots typed as plain () -> Unit.
     */
    val lambda1780707069: @Composable () -> Unit = @Composable {
        com.telnovel.tesla.ui.components.MaodouText(text = "编辑电价与总费用")
    }

    val lambda1953076350: @Composable RowScope.() -> Unit = @Composable {
        com.telnovel.tesla.ui.components.MaodouText(text = "完整详情")
    }

    val lambda266806575: @Composable RowScope.() -> Unit = @Composable {
        com.telnovel.tesla.ui.components.MaodouText(text = "地点")
    }

    val lambda30803258: @Composable RowScope.() -> Unit = @Composable {
        com.telnovel.tesla.ui.components.MaodouText(text = "查看详情")
    }

    val lambda_1233137008: @Composable RowScope.() -> Unit = @Composable {
        com.telnovel.tesla.ui.components.MaodouText(text = "按电价")
    }

    val lambda_1864439087: @Composable () -> Unit = @Composable {
        com.telnovel.tesla.ui.components.MaodouText(text = "总费用（元）")
    }

    val lambda_248471256: @Composable () -> Unit = @Composable {
        com.telnovel.tesla.ui.components.MaodouText(text = "电价（元/kWh）")
    }
}
