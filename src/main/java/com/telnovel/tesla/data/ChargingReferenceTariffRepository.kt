/*
 * Returns an optional electricity unit price for a map coordinate.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate

interface ChargingReferenceTariffRepository {
    suspend fun unitPrice(coordinate: MapCoordinate): Double?
}
