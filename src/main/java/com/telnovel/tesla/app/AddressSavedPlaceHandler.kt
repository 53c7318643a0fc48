/*
 * Provides a suspend callback taking a saved place kind, an address place and a session, whose
 * body is empty, so calling it has no effect.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace

/**
 * 默认的收藏地址处理，不做任何事。
 */
internal class AddressSavedPlaceHandler : suspend (
    AddressSavedPlaceKind,
    AddressPlace,
    AddressSavedPlaceSession
) -> Unit {
    override suspend fun invoke(
        kind: AddressSavedPlaceKind,
        place: AddressPlace,
        session: AddressSavedPlaceSession
    ) {
    }
}
