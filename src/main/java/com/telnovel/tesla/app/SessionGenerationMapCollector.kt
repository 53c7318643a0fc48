/*
 * Maps each phone account snapshot to its session generation; every value must be a
 * PhoneAccountSnapshot, since emit casts it before reading.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.PhoneAccountSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class SessionGenerationMapCollector<T>(
    private val downstream: FlowCollector<Long>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as PhoneAccountSnapshot).sessionGeneration)
    }
}
