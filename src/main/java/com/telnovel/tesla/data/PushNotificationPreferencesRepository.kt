/*
 * Exposes preference state as a StateFlow, switches or clears the current owner, reloads an
 * owner's preferences and updates one kind, returning a nullable result.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.flow.StateFlow

interface PushNotificationPreferencesRepository {
    val state: StateFlow<PushNotificationPreferencesState>

    fun selectOwner(owner: PushNotificationPreferencesOwner?)

    suspend fun refresh(owner: PushNotificationPreferencesOwner)

    suspend fun update(
        owner: PushNotificationPreferencesOwner,
        kind: PushNotificationPreferenceKind,
        enabled: Boolean,
    ): Boolean?
}
