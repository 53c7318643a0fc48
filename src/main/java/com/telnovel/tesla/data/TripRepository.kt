/*
 * Exposes the current trip aggregate as a StateFlow for observers to collect.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.TripAggregate
import kotlinx.coroutines.flow.StateFlow

interface TripRepository {
    val aggregate: StateFlow<TripAggregate>
}
