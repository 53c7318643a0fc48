/*
 * Holds fixed composable lambdas with the text of a two-step account deletion prompt: a title and
 * warning with continue and cancel labels, then a final title with delete and cancel labels. Each
 * lambda is built once when the object initializes, so every caller shares one instance.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telnovel.tesla.ui.components.MaodouText

@Suppress("ktlint:standard:class-naming")
internal object ComposableSingletonsVehicleManageScreen {
    val deletionTitle: @Composable () -> Unit =
        @Composable {
            MaodouText(
                text = "确认删除本应用账号？",
            )
        }

    val deletionWarningText: @Composable () -> Unit =
        @Composable {
            // States that data tied to the current Tesla authorization is deleted permanently, any
            // phone binding is removed, the Tesla account stays usable, and legally required
            // transaction records are kept.
            MaodouText(
                text = "此操作会永久删除当前 Tesla 授权关联的毛豆账号数据。" +
                    "如该账号已绑定手机号，绑定也会解除。Tesla 账号仍可使用。" +
                    "依法须保留的交易记录将按规定保留。",
            )
        }

    /**
     * The RowScope receiver means this lambda can only be invoked inside a RowScope.
     */
    val continueLabel: @Composable RowScope.() -> Unit =
        @Composable {
            MaodouText(
                text = "继续",
            )
        }

    val warningCancelLabel: @Composable RowScope.() -> Unit =
        @Composable {
            MaodouText(
                text = "取消",
            )
        }

    val finalConfirmationTitle: @Composable () -> Unit =
        @Composable {
            MaodouText(
                text = "确认删除",
            )
        }

    val deleteLabel: @Composable RowScope.() -> Unit =
        @Composable {
            MaodouText(
                text = "删除",
            )
        }

    /**
     * Shows the same text as warningCancelLabel but is a separate instance.
     */
    val finalCancelLabel: @Composable RowScope.() -> Unit =
        @Composable {
            MaodouText(
                text = "取消",
            )
        }
}
