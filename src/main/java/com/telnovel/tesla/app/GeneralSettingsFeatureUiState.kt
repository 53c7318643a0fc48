/*
 * Holds the immutable UI state of the general settings screen: push notification preferences,
 * permission and save progress, vehicle authorization and settings, saved places, and phone login
 * status. The defaults describe a screen before anything loads: no owner, no VIN, vehicle settings
 * NotLoaded, and permission not requested.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.PushNotificationPreferenceKind
import com.telnovel.tesla.data.PushNotificationPreferencesOwner
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.NotificationPreferences
import com.telnovel.tesla.model.VehicleSettingsState

/**
 * Saving and failure are tracked as sets of kinds, so one kind can be saving or failed while the
 * others stay idle. refreshGeneralSettings reads notificationOwner, vehicleAuthorizationAvailable
 * and selectedVin to choose which refreshes to send.
 */
internal data class GeneralSettingsFeatureUiState(
    val notificationOwner: PushNotificationPreferencesOwner? = null,
    val notifications: NotificationPreferences = NotificationPreferences(),
    val notificationConfirmed: Set<PushNotificationPreferenceKind> = emptySet(),
    val notificationPermission: NotificationPermissionUiState = NotificationPermissionUiState.NOT_REQUESTED,
    val notificationPermissionRequesting: Boolean = false,
    val notificationSaving: Set<PushNotificationPreferenceKind> = emptySet(),
    val notificationFailures: Set<PushNotificationPreferenceKind> = emptySet(),
    val vehicleAuthorizationAvailable: Boolean = false,
    val vehicleName: String? = null,
    val selectedVin: String? = null,
    val vehicleSettings: VehicleSettingsState = VehicleSettingsState.NotLoaded,
    val homeAddress: AddressPlace? = null,
    val workAddress: AddressPlace? = null,
    val isOtherVehicle: Boolean = false,
    val phoneLoggedIn: Boolean = false,
    val maskedPhone: String? = null,
    val phoneLogoutInProgress: Boolean = false,
    val phoneLogoutError: Boolean = false,
)
