/*
 * Fetches parking near an address-detail place and writes it into the model's detail map state,
 * unless the parking revision has moved on or the detail now shows another place. Failures set an
 * error phase and status, and cancellation is rethrown so it still propagates.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.NearbyPlaceKind
import java.util.concurrent.CancellationException

internal class DetailParkingLoader(
    private val revision: Long,
    private val model: MainViewModel,
    private val place: AddressPlace,
) {
    suspend fun load() {
        val repository = model.addressRepository
        // runCatching also catches cancellation, which is why it is rethrown before any result check.
        val result = runCatching { repository.nearby(place.coordinate, NearbyPlaceKind.PARKING) }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        // Drop the result if a newer request started or the detail now shows another place.
        if (
            revision != model.detailParkingRevision.get() ||
            model.addressDetailMapState.value.placeIdentity != place.identityKey()
        ) {
            return
        }
        result.onSuccess { raw ->
            val results = addressDetailParkingResults(place, raw)
            // An empty result list gives the EMPTY phase instead of CONTENT.
            model.addressDetailMapState.value = model.addressDetailMapState.value.copy(
                parkingPhase = if (results.isEmpty()) AddressContentPhase.EMPTY else AddressContentPhase.CONTENT,
                parkingResults = results,
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            model.addressDetailMapState.value = model.addressDetailMapState.value.copy(
                parkingPhase = AddressContentPhase.ERROR,
                parkingErrorMessage = "终点停车场加载失败",
            )
        }
    }
}
