/*
 * Publishes the union of the theme data requirements held by all open subscriptions. Each
 * subscribe call stores its set under a fresh id and republishes, and closing the returned handle
 * removes that entry and republishes, so a requirement drops out only when no remaining
 * subscription lists it.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataRequirement
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ThemeDataSubscriptionCoordinator {
    private val nextId = AtomicLong()
    private val subscriptions = LinkedHashMap<Long, Set<ThemeDataRequirement>>()
    private val mutableRequirements = MutableStateFlow<Set<ThemeDataRequirement>>(emptySet())

    val activeRequirements: StateFlow<Set<ThemeDataRequirement>> = mutableRequirements.asStateFlow()

    fun subscribe(requirements: Set<ThemeDataRequirement>): ThemeDataSubscription {
        val id = nextId.incrementAndGet()
        synchronized(subscriptions) {
            subscriptions[id] = requirements
            publishUnion()
        }
        // This flag is read and written only under the subscriptions lock, so a second close
        // returns early and never republishes.
        var cancelled = false
        return object : ThemeDataSubscription {
            override fun close() {
                synchronized(subscriptions) {
                    if (cancelled) return
                    cancelled = true
                    subscriptions.remove(id)
                    publishUnion()
                }
            }
        }
    }

    private fun publishUnion() {
        // Recomputes the union from every entry while the caller holds the lock: sets {A,B} and
        // {B} publish {A,B}, and closing the first leaves {B}.
        mutableRequirements.value = subscriptions.values.flatten().toSet()
    }
}
