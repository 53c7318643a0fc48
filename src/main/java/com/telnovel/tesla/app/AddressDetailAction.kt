/*
 * Closed set of address-detail actions. Object cases carry no data. Data-class cases carry the
 * favorite id, authorization resume id, parking place, route id or analytics attempt they act on.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace

/**
 * Sealed, so a when over these actions can be exhaustive without an else branch.
 */
internal sealed interface AddressDetailAction {
    data object RequestRoutes : AddressDetailAction
    data object RetryPlace : AddressDetailAction
    data object RetryLocation : AddressDetailAction
    data object RequestLocationPermission : AddressDetailAction
    data object RetryRoutes : AddressDetailAction
    data object AddFavorite : AddressDetailAction
    data object StartPhoneNavigation : AddressDetailAction
    data object RequestSendToTesla : AddressDetailAction
    data object RetrySendToTesla : AddressDetailAction
    data object DismissTeslaSendResult : AddressDetailAction
    data object LoadNearbyParking : AddressDetailAction
    data class RemoveFavorite(val localId: String) : AddressDetailAction
    data class OpenAuthorization(val resumeRequestId: String) : AddressDetailAction
    data class SelectParking(val place: AddressPlace) : AddressDetailAction
    data class SelectRoute(val routeId: String) : AddressDetailAction
    /** 开始「保存的位置」目的地相关导航 */
    data class StartSavedPlaceNavigation(val attempt: AnalyticsAttempt) : AddressDetailAction
}
