/*
 * Collector adapter that forwards just the session generation of each phone account snapshot to
 * the downstream collector.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.PhoneAccountSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SessionGenerationCollector(
    private val downstream: FlowCollector<Long>,
) : FlowCollector<PhoneAccountSnapshot> {
                override suspend fun emit(value: PhoneAccountSnapshot) {
                    downstream.emit(value.sessionGeneration)
                }
            }
