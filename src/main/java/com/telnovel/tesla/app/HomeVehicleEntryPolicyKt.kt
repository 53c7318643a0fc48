/*
 * Turns account, stored key and Bluetooth status into one home entry state. That state then drives
 * the entry's title, its tap action and whether it shows in landscape. Checks run in a fixed order
 * and the first failing one decides the state. The landscape "ready" hint is limited by a
 * presentation count that the caller passes in.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.StoredPairingStatus
import com.telnovel.tesla.vehicleble.StoredVehicleKey

/**
 * Once this many ready-state landscape presentations have been counted, uncounted ones are hidden.
 */
internal const val HomeLandscapeConnectedHintMaximumPresentationCount: Int = 5

internal fun resolveHomeVehicleEntryState(
  account: AccountSnapshot,
  storedKey: StoredVehicleKey?,
  bluetoothAvailability: BluetoothAvailability,
): HomeVehicleEntryState {
  val accountReady =
    account.status == AccountStatus.CONNECTED && !account.requiresDeviceAuthorization
  // Both VINs are trimmed and uppercased, so key matching ignores case and surrounding spaces.
  val selectedVin = account.selectedVin?.trim()?.uppercase()?.takeIf { it.isNotBlank() }
  val keyReady = selectedVin != null &&
    selectedVin == storedKey?.vin?.trim()?.uppercase() &&
    storedKey?.pairingStatus == StoredPairingStatus.PAIRED

  // Runs before the other checks, so a ready account with a blank issuer asks for an authorization
  // update even if no key is paired.
  if (accountReady && account.teslaIssuer.isNullOrBlank()) {
    return HomeVehicleEntryState.ACCOUNT_AUTHORIZATION_UPDATE
  }
  if (!accountReady) return HomeVehicleEntryState.AUTHORIZATION_REQUIRED
  if (!keyReady) return HomeVehicleEntryState.UNBOUND
  // Bluetooth is judged only once account and key are ready, so a missing key is reported before
  // Bluetooth being off.
  if (bluetoothAvailability == BluetoothAvailability.POWERED_OFF) {
    return HomeVehicleEntryState.BLUETOOTH_OFF
  }
  if (
    bluetoothAvailability == BluetoothAvailability.DENIED ||
    bluetoothAvailability == BluetoothAvailability.RESTRICTED
  ) {
    return HomeVehicleEntryState.BLUETOOTH_UNAUTHORIZED
  }
  return HomeVehicleEntryState.READY_TO_DRIVE
}

internal fun homeVehicleEntryTitle(
  state: HomeVehicleEntryState,
  landscape: Boolean,
  authorizationTrialDuration: String,
  showAuthorizationTrial: Boolean,
): String = when (state) {
  HomeVehicleEntryState.AUTHORIZATION_REQUIRED ->
    if (showAuthorizationTrial) "去授权 · 领取 ${authorizationTrialDuration}会员"
    else "去授权 · 更好使用 Tesla"
  HomeVehicleEntryState.ACCOUNT_AUTHORIZATION_UPDATE -> "Tesla 账号需要更新授权"
  HomeVehicleEntryState.UNBOUND -> "车机授权 · 解锁实时仪表盘"
  HomeVehicleEntryState.BLUETOOTH_OFF -> "请开启蓝牙"
  HomeVehicleEntryState.BLUETOOTH_UNAUTHORIZED -> "请授权蓝牙权限"
  HomeVehicleEntryState.READY_TO_DRIVE ->
    if (landscape) "挂挡或点击进入仪表盘模式" else "准备开车"
}

internal fun homeLandscapeVehicleEntryVisible(
  state: HomeVehicleEntryState,
  landscape: Boolean,
  homeVisible: Boolean,
  presentationCount: Int,
  presentationCounted: Boolean,
  dismissed: Boolean,
): Boolean {
  if (!landscape || !homeVisible) return false
  // Every state other than ready-to-drive shows whenever home is visible in landscape, ignoring
  // dismissal and the count.
  if (state != HomeVehicleEntryState.READY_TO_DRIVE) return true
  if (dismissed) return false
  // A hint already counted stays visible at the limit: count 5 with counted true shows, while
  // count 5 with counted false hides.
  return presentationCounted ||
    presentationCount < HomeLandscapeConnectedHintMaximumPresentationCount
}

/**
 * True only for a visible ready hint that has not yet been counted and is still under the limit,
 * so each presentation is counted at most once.
 */
internal fun shouldCountHomeLandscapeConnectedHint(
  state: HomeVehicleEntryState,
  visible: Boolean,
  presentationCount: Int,
  presentationCounted: Boolean,
): Boolean =
  state == HomeVehicleEntryState.READY_TO_DRIVE && visible && !presentationCounted &&
    presentationCount < HomeLandscapeConnectedHintMaximumPresentationCount

internal fun homeVehicleEntryAction(
  state: HomeVehicleEntryState,
  membershipActive: Boolean,
  landscape: Boolean,
): HomeVehicleEntryAction = when (state) {
  HomeVehicleEntryState.AUTHORIZATION_REQUIRED,
  HomeVehicleEntryState.ACCOUNT_AUTHORIZATION_UPDATE,
  HomeVehicleEntryState.UNBOUND,
  -> HomeVehicleEntryAction.OPEN_AUTHORIZATION_MANAGEMENT
  HomeVehicleEntryState.BLUETOOTH_OFF -> HomeVehicleEntryAction.NONE
  HomeVehicleEntryState.BLUETOOTH_UNAUTHORIZED -> HomeVehicleEntryAction.OPEN_APP_SETTINGS
  // Without an active membership, ready-to-drive leads to the membership screen whatever the
  // orientation.
  HomeVehicleEntryState.READY_TO_DRIVE ->
    if (!membershipActive) HomeVehicleEntryAction.OPEN_MEMBERSHIP
    else if (landscape) HomeVehicleEntryAction.OPEN_DASHBOARD
    else HomeVehicleEntryAction.ENTER_HOME_DRIVING_MODE
}
