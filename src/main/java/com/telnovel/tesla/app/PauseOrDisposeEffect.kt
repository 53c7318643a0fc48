package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Clears the foreground session and pauses the bridge when the dashboard pauses or leaves composition. */
internal fun <T> LifecycleResumePauseEffectScope.webV2DashboardSession(
  bridge: WebV2Runtime?,
  foregroundSessionDelegate: MutableState<T?>,
): LifecyclePauseOrDisposeEffectResult = onPauseOrDispose {
  foregroundSessionDelegate.value = null
  bridge?.pauseDashboard()
}
