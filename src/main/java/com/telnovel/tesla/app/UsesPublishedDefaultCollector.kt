/*
 * Forwards each value's usesPublishedDashboardDefault flag downstream; a value that is not a
 * PhoneAccountSnapshot makes the cast throw ClassCastException.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.PhoneAccountSnapshot
import kotlinx.coroutines.flow.FlowCollector

private class UsesPublishedDefaultCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as PhoneAccountSnapshot).usesPublishedDashboardDefault)
    }
}
