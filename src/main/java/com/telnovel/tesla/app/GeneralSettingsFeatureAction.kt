/*
 * Lists the closed set of general settings actions; because the interface is sealed, a `when` over
 * it must cover every case without an `else` branch, so adding an action forces each such `when`
 * to be updated.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.PushNotificationPreferenceKind
import com.telnovel.tesla.data.PushNotificationPreferencesOwner

internal sealed interface GeneralSettingsFeatureAction {
    /**
     * The callback defaults to null, so callers that need no follow-up after the change can leave
     * it out.
     */
    data class SetNotification(
        val owner: PushNotificationPreferencesOwner,
        val kind: PushNotificationPreferenceKind,
        val enabled: Boolean,
        val onConfirmedEnabled: (() -> Unit)? = null,
    ) : GeneralSettingsFeatureAction
    /**
     * This takes the same owner type as SetNotification, so a refresh can name one owner.
     */
    data class RefreshNotificationSettings(val owner: PushNotificationPreferencesOwner) : GeneralSettingsFeatureAction
    data class SetVehicleSetting(
        val field: ServerSettingField,
        val enabled: Boolean,
    ) : GeneralSettingsFeatureAction

    data class EditSavedPlace(
        val kind: AddressSavedPlaceKind,
    ) : GeneralSettingsFeatureAction
    /**
     * Actions without parameters are data objects, each a single instance with a readable
     * `toString`.
     */
    data object RequestNotificationPermission : GeneralSettingsFeatureAction
    data object OpenAccount : GeneralSettingsFeatureAction
    data object SelectVehicle : GeneralSettingsFeatureAction
    data object OpenNotificationSettings : GeneralSettingsFeatureAction
    data object RefreshVehicleSettings : GeneralSettingsFeatureAction
    data object OpenVehicleManagement : GeneralSettingsFeatureAction
    data object Logout : GeneralSettingsFeatureAction
    data object Back : GeneralSettingsFeatureAction
}
