/*
 * Defines the closed set of address search actions as one sealed interface, so a when over them
 * can be exhaustive. Data classes and objects compare by value, while the two plain classes
 * compare by identity.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.AddressSuggestion
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NearbyPlaceKind

internal sealed interface AddressSearchAction {
    data class QueryChanged(val query: String) : AddressSearchAction
    data object SubmitSearch : AddressSearchAction
    data object ClearQuery : AddressSearchAction
    data class SelectInputTip(val suggestion: AddressSuggestion) : AddressSearchAction
    data object RetrySearch : AddressSearchAction
    data object OpenFavorites : AddressSearchAction
    data class LoadNearby(val kind: NearbyPlaceKind) : AddressSearchAction
    /**
     * A plain class with an internal constructor, so only module code can build one, and two loads
     * with equal kind, page and request id are still unequal.
     */
    class LoadNearbyAtPage internal constructor(
        val kind: NearbyPlaceKind,
        internal val page: AddressNearbySearchPage,
        val permissionRequestId: String?,
    ) : AddressSearchAction
    data class OpenPlace(val place: AddressPlace) : AddressSearchAction
    data object RequestLocationPermission : AddressSearchAction
    data class NearbyPermissionResult(
        val requestId: String,
        val granted: Boolean,
    ) : AddressSearchAction
    /**
     * Also a plain class compared by identity; the fix may be null and still travels with its
     * lease.
     */
    class PhoneLocationObserved internal constructor(
        internal val lease: AddressSearchPhoneLease,
        internal val fix: DeviceLocationFix?,
    ) : AddressSearchAction
    data object RetryLocation : AddressSearchAction
    data class UseHistory(val entry: AddressSearchHistoryEntry) : AddressSearchAction
    data class RemoveHistory(val place: AddressPlace) : AddressSearchAction
    data object ClearHistory : AddressSearchAction
    /**
     * For example, a null place or one with a blank name makes resolve return this same action, so
     * the caller still handles OpenSavedPlace.
     */
    data class OpenSavedPlace(val kind: AddressSavedPlaceKind) : AddressSearchAction {
        /** Opens the stored place directly when it has a usable coordinate and a name; otherwise keeps this action. */
        internal fun resolve(place: AddressPlace?): AddressSearchAction =
            place
                ?.takeIf { usableSavedPlaceCoordinate(it.coordinate) && it.name.isNotBlank() }
                ?.let(AddressSearchAction::OpenPlace)
                ?: this
    }
    data class EditSavedPlace(val kind: AddressSavedPlaceKind) : AddressSearchAction
    data class ResolveSavedPlaceCoordinate(
        val coordinate: MapCoordinate,
        val requestId: String,
    ) : AddressSearchAction
    data object CancelSavedPlaceCoordinate : AddressSearchAction
    /**
     * Equality here also compares onSaved, a function value, and session may be null.
     */
    data class SaveSavedPlace(
        val value: AddressSavedPlaceSubmission,
        val session: AddressSavedPlaceSession?,
        val onSaved: () -> Unit,
    ) : AddressSearchAction
}
