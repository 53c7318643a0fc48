/*
 * Binds the current account to the WeChat membership runtime, except in visual capture mode.
 */
package com.telnovel.tesla.app

import android.content.Context

internal fun bindWeChatAccount(
    visualCaptureMode: Boolean,
    context: Context,
    uiState: AppUiState,
) {
    if (visualCaptureMode) return
    WeChatMembershipRuntime.get(context).bindAccount(uiState.account)
}
