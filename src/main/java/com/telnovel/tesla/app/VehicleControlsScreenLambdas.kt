/*
 * Holds prebuilt composable lambdas for the vehicle controls screen: lazy-list message items, a
 * trailing spacer, row-scoped button labels and a plain title. The list messages all go through
 * VehicleControlsMessage, so they share full width, the same padding and the secondary text
 * colour.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * As vals in an object, each lambda is one instance, so callers pass the same reference on every
 * recomposition.
 */
internal object VehicleControlsScreenLambdas {
    val accountNotReadyMessage: @Composable LazyItemScope.() -> Unit = {
        VehicleControlsMessage("账号配置尚未完成，请稍后再试。")
    }
    
    val refreshingMessage: @Composable LazyItemScope.() -> Unit = {
        VehicleControlsMessage("正在刷新车辆控制状态…")
    }
    
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
    
    val acknowledgeLabel: @Composable RowScope.() -> Unit = {
        MaodouText("知道了")
    }
    
    val unavailableTitle: @Composable () -> Unit = {
        MaodouText("车辆控制暂不可用")
    }
    
    /**
     * Only this label takes the theme's primary colour; the other labels keep MaodouText's default
     * colour.
     */
    val confirmLabel: @Composable RowScope.() -> Unit = {
        MaodouText("确认执行", color = MaterialTheme.colorScheme.primary)
    }
    
    val cancelLabel: @Composable RowScope.() -> Unit = {
        MaodouText("取消")
    }
    
}

@Composable
internal fun VehicleControlsMessage(text: String) {
    MaodouText(
        text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
        color = MaodouColors.secondaryText,
    )
}
