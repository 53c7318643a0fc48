/*
 * Shows the app update prompt as a dialog driven by the runtime's observed state, and draws
 * nothing until there is a decision and the context is an Activity. The phase chooses the confirm
 * label and the body text, and download progress is shown as a share of the APK size. Confirm
 * calls runtime.update with the activity. Forced decisions drop the cancel button and ignore
 * dismiss requests.
 */
package com.telnovel.tesla.app

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosAlertDialog

@Composable
fun AppUpdateOverlay(runtime: AppUpdateRuntime) {
    val state by runtime.state.collectAsStateWithLifecycle()
    val decision = state.decision ?: return
    val activity = LocalContext.current as? Activity ?: return
    // These three busy phases disable the confirm button and change the cancel label to the
    // cancel-download text.
    val installing = state.phase in setOf(
        AppUpdatePhase.DOWNLOADING,
        AppUpdatePhase.VERIFYING,
        AppUpdatePhase.PREPARING_INSTALL
    )
    // The when is used as a value without an else branch, so it must cover every phase to compile.
    val primaryLabel = when (state.phase) {
        AppUpdatePhase.ERROR -> "重试"
        AppUpdatePhase.INSTALL -> "立即安装"
        AppUpdatePhase.DOWNLOADING -> "正在下载"
        AppUpdatePhase.VERIFYING -> "正在校验"
        AppUpdatePhase.PREPARING_INSTALL -> "正在准备安装"
        AppUpdatePhase.READY -> "立即更新"
    }
    IosAlertDialog(
        onDismissRequest = { if (!decision.forced) runtime.dismissOptional() },
        title = { MaodouText(decision.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                MaodouText(decision.subtitle)
                if (state.phase == AppUpdatePhase.DOWNLOADING) {
                    // With no APK size the divisor falls back to 1, so any downloaded bytes clamp
                    // to full; 512 of 2048 bytes gives 0.25 and "25%".
                    val total = decision.apk?.bytes ?: 1L
                    val progress = (state.downloadedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                    LinearProgressIndicator(progress = { progress })
                    MaodouText("已下载 ${(progress * 100).toInt()}%")
                }
                if (state.phase == AppUpdatePhase.VERIFYING) {
                    MaodouText("正在校验安装包…")
                }
                if (state.phase == AppUpdatePhase.PREPARING_INSTALL) {
                    MaodouText("正在准备系统安装…")
                }
                if (state.phase == AppUpdatePhase.INSTALL) {
                    MaodouText("下载完成。点击立即安装，按系统提示完成更新。")
                }
                // Any error text is shown under the phase text, whatever the phase.
                state.error?.let { MaodouText(it) }
            }
        },
        confirmButton = {
            TextButton(onClick = { runtime.update(activity) }, enabled = !installing) {
                MaodouText(primaryLabel)
            }
        },
        dismissButton = if (decision.forced) null else {
            {
                TextButton(onClick = runtime::dismissOptional) {
                    MaodouText(if (installing) "取消下载" else "取消")
                }
            }
        }
    )
}
