package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.MapCoordinate

/**
 * The saved-place editor's choice: a confirmed draft, the map pin it came from and the id of the
 * coordinate lookup still running for that pin.
 */
internal data class AddressSavedPlaceMapSelection(
    val draft: AddressPlace?,
    val pin: MapCoordinate? = draft?.coordinate,
    val requestId: String? = null,
) {
    val cameraCoordinate: MapCoordinate? get() = pin
    val hasSelectedMapPoint: Boolean get() = pin != null

    fun beginPick(): AddressSavedPlaceMapSelection = copy(draft = null, requestId = null)

    fun pick(point: MapCoordinate, requestId: String): AddressSavedPlaceMapSelection =
        AddressSavedPlaceMapSelection(draft = null, pin = point, requestId = requestId)

    // Only the lookup for the current pin may settle it; a failed lookup keeps its id so the error shows.
    fun resolve(requestId: String, place: AddressPlace?): AddressSavedPlaceMapSelection {
        if (requestId != this.requestId) return this
        val usable = place?.takeIf { usableSavedPlaceCoordinate(it.coordinate) && it.name.isNotBlank() } ?: return this
        return copy(draft = usable, requestId = null)
    }

    fun cancel(requestId: String): AddressSavedPlaceMapSelection =
        if (requestId == this.requestId) copy(requestId = null) else this

    fun select(place: AddressPlace): AddressSavedPlaceMapSelection =
        AddressSavedPlaceMapSelection(draft = place, pin = place.coordinate)

    fun clearPin(): AddressSavedPlaceMapSelection = AddressSavedPlaceMapSelection(draft = null, pin = null)
}
