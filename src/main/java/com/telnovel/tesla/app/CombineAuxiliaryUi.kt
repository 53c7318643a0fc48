/*
 * Flattens account, search pair, detail, send and vehicle state into one AuxiliaryUiSnapshot.
 */
package com.telnovel.tesla.app

/**
 * Arguments are positional: the pair's first precedes its second, then six vehicle fields follow
 * in constructor order.
 */
private suspend fun combineAuxiliaryUi(
    account: OAuthUiSnapshot,
    search: Pair<AddressSearchUiState, AddressSearchUiState>,
    detail: AddressDetailMapUiState,
    send: AddressTeslaSendState,
    vehicle: VehicleUiSnapshot,
): AuxiliaryUiSnapshot = AuxiliaryUiSnapshot(account, search.first, search.second, detail, send, vehicle.ble, vehicle.controls, vehicle.settings, vehicle.pushNotificationPreferences, vehicle.homeCards, vehicle.dataCenter)
