/*
 * Turns off home driving mode when a charging notification id is present; a null id leaves the
 * state unchanged.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState

internal fun clearHomeDrivingModeForCharging(
    chargingNotificationId: Long?,
    homeDrivingModeActive: MutableState<Boolean>,
) {
    if (chargingNotificationId == null) return
    homeDrivingModeActive.value = false
}
