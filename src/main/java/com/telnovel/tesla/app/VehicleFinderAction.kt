/*
 * Closed set of user actions for the finder, where most are parameterless objects for location,
 * horn, lights, map, membership and navigation requests, plus data classes that carry a
 * phone-tracking toggle with its owner or a navigation offer id and option.
 */
package com.telnovel.tesla.app

internal sealed interface VehicleFinderAction {
    data object LoadLocation : VehicleFinderAction

    data object RequestPhoneLocation : VehicleFinderAction

    data object RefreshLocation : VehicleFinderAction

    /**
     * The owner defaults to HOME_CARD when a caller passes only the enabled flag.
     */
    data class SetPhoneTracking(
        val enabled: Boolean,
        val owner: FinderPhoneTrackingOwner = FinderPhoneTrackingOwner.HOME_CARD,
    ) : VehicleFinderAction

    data object HonkHorn : VehicleFinderAction

    data object FlashLights : VehicleFinderAction

    data object WakeOnMap : VehicleFinderAction

    data object HonkOnMap : VehicleFinderAction

    data object FlashOnMap : VehicleFinderAction

    data object RefreshAccountOnMap : VehicleFinderAction

    data object OpenMembership : VehicleFinderAction

    data class OpenExternalNavigation(
        val optionId: String,
        val offerId: Long,
    ) : VehicleFinderAction

    data class DismissNavigation(
        val offerId: Long,
    ) : VehicleFinderAction

    data object StartNavigation : VehicleFinderAction
}
