/*
 * Process-wide change counter. Each publish raises the generation by one, so collectors of the
 * generation flow see a new value.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object PageBackgroundChangeBus {
    private val mutableGeneration = MutableStateFlow(0)
    val generation: StateFlow<Int> = mutableGeneration.asStateFlow()
    fun publish() { mutableGeneration.value += 1 }
}
