/*
 * Cold flow of session generations: every collection starts a fresh collection of the snapshot
 * source and maps each snapshot through SessionGenerationCollector.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.PhoneAccountSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionGenerationFlow(
    private val source: Flow<PhoneAccountSnapshot>,
) : Flow<Long> {
            override suspend fun collect(collector: FlowCollector<Long>) {
                source.collect(SessionGenerationCollector(collector))
            }
        }
