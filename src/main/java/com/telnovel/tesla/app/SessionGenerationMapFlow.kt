/*
 * Presents a phone account snapshot flow as a flow of session generations, collecting the source
 * through SessionGenerationMapCollector so each snapshot emits one Long.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.PhoneAccountSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SessionGenerationMapFlow(
    private val source: Flow<PhoneAccountSnapshot>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(SessionGenerationMapCollector(collector))
    }
}
