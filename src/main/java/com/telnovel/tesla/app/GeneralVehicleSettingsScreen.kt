package com.telnovel.tesla.app

import com.telnovel.tesla.data.deniesVehicleSettingsAccess
import com.telnovel.tesla.data.PushNotificationPreferencesOwner
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.VehicleSettingsState

private val savedPlaceWalkingSuffix = Regex(
    """(?<=[号號])\s*[(（][^()（）]*步行\s*[0-9.]+\s*(?:米|公里|分钟|分鐘)\s*[)）]$""",
)

fun notificationPermissionRemediation(
    permission: NotificationPermissionUiState,
    hasEnabledServerPreference: Boolean,
): NotificationPermissionRemediation {
    // Without an enabled server preference, no permission action is offered, whatever the OS
    // state.
    if (!hasEnabledServerPreference) {
        return NotificationPermissionRemediation.NONE
    }
    return when (permission) {
        NotificationPermissionUiState.GRANTED,
        NotificationPermissionUiState.NOT_REQUIRED,
        -> NotificationPermissionRemediation.NONE

        NotificationPermissionUiState.NOT_REQUESTED,
        NotificationPermissionUiState.DENIED,
        -> NotificationPermissionRemediation.REQUEST

        // Once permanently denied, the prompt cannot be shown again, so only system settings
        // remain.
        NotificationPermissionUiState.PERMANENTLY_DENIED -> NotificationPermissionRemediation.OPEN_SETTINGS
    }
}

internal fun AccountSnapshot.pushNotificationPreferencesOwner(environment: String): PushNotificationPreferencesOwner? {
    if (!canShowTeslaSettings()) {
        return null
    }
    return PushNotificationPreferencesOwner(
        environment = environment,
        teslaIssuer = teslaIssuer.orEmpty(),
        teslaSubject = teslaSubject.orEmpty(),
        authorizationGeneration = authorizationGeneration,
        vin = selectedVin
            ?.uppercase()
            ?.takeIf { it.isNotBlank() },
    )
}

fun vehicleSettingsPresentation(
    state: VehicleSettingsState,
    rollbackReasonCode: String?,
): VehicleSettingsPresentation {
    return when (state) {
        VehicleSettingsState.NotLoaded,
        is VehicleSettingsState.Loading,
        -> VehicleSettingsPresentation.LOADING

        is VehicleSettingsState.Ready -> {
            if (state.savingFields.isEmpty()) {
                VehicleSettingsPresentation.READY
            } else {
                VehicleSettingsPresentation.SAVING
            }
        }

        is VehicleSettingsState.Error -> when {
            // Access denial is checked first, so a denying reason code shows AUTHORIZATION_FAILED
            // even when it also equals the rollback code.
            deniesVehicleSettingsAccess(state.reasonCode) -> VehicleSettingsPresentation.AUTHORIZATION_FAILED
            // A null rollbackReasonCode never matches, so such errors fall through to LOAD_FAILED.
            rollbackReasonCode != null && state.reasonCode == rollbackReasonCode -> {
                VehicleSettingsPresentation.UPDATE_ROLLED_BACK
            }
            else -> VehicleSettingsPresentation.LOAD_FAILED
        }
    }
}

fun generalSettingsVehicleSelectionRoute(account: AccountSnapshot): AppRoute {
    // The picker needs a connected account with no pending device authorization and both issuer
    // and subject present.
    return if (
        account.status == AccountStatus.CONNECTED &&
        !account.requiresDeviceAuthorization &&
        !account.teslaSubject.isNullOrBlank() &&
        !account.teslaIssuer.isNullOrBlank()
    ) AppRoute.VehiclePicker else AppRoute.VehicleManagement
}
