/*
 * Holds fixed composables for the general vehicle settings screen: two toasts meant for
 * AnimatedVisibility content, one while saving and one after a failed save, plus a fully populated
 * feature screen.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import com.telnovel.tesla.data.PushNotificationPreferenceKind
import com.telnovel.tesla.model.NotificationPreferences
import com.telnovel.tesla.model.PageBackgroundPreference

object ComposableSingletonsGeneralVehicleSettingsScreenKt {
  internal val savingToast: @Composable AnimatedVisibilityScope.() -> Unit = { SettingsLoadingToast("正在保存…") }

  /**
   * The message tells the user the save failed, the earlier settings were restored, and to try
   * again.
   */
  internal val saveFailedToast: @Composable AnimatedVisibilityScope.() -> Unit = { SettingsTextToast("保存失败，已恢复原设置，请重试") }

  /**
   * Both notification toggles are on, permission is granted, both push kinds are enabled and no
   * update is pending; actions are ignored, so this state never changes.
   */
  internal val settingsFeatureScreen: @Composable () -> Unit = {
    GeneralSettingsFeatureScreen(state = GeneralSettingsFeatureUiState(notificationPreferences = NotificationPreferences(tripFinished = true,
          chargingStatus = true),
        notificationPermissionState = NotificationPermissionUiState.GRANTED,
        pushEnabledKinds = setOf(PushNotificationPreferenceKind.TRIP_FINISHED, PushNotificationPreferenceKind.CHARGING_STATUS),
        pushPreferencesUpdating = false),
      pageBackgroundPreference = PageBackgroundPreference("asset-01"),
      onAction = {  })
  }
}
