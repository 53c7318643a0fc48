/*
 * Hands out one repository per environment key and reuses it while it has not been garbage
 * collected. When the environment changes, stop is called on the previously active repository.
 */
package com.telnovel.tesla.data.obd

import java.lang.ref.WeakReference

class ObdEnvironmentRepositoryCache<T : Any>(private val stop: (T) -> Unit) {
    private var activeEnvironment: String? = null
    /**
     * This strong reference keeps the current repository alive, while the map below holds only
     * weak ones.
     */
    private var activeRepository: T? = null
    private val repositories = linkedMapOf<String, WeakReference<T>>()

    // Switching environment stops the previously active repository.
    @Synchronized
    fun repository(environment: String, create: () -> T): T {
        if (activeEnvironment != environment) {
            activeRepository?.let(stop)
            activeRepository = null
            activeEnvironment = environment
        }
        // Entries whose repositories were collected are pruned, so a later request for that
        // environment calls create again.
        repositories.entries.removeAll { it.value.get() == null }
        val repository = repositories[environment]?.get()
            ?: create().also { repositories[environment] = WeakReference(it) }
        activeRepository = repository
        return repository
    }
}
