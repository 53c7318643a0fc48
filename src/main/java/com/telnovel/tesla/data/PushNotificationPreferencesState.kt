/*
 * Snapshot of one owner's preferences, where the default map holds an empty entry for every kind.
 */
package com.telnovel.tesla.data

data class PushNotificationPreferencesState(
    val owner: PushNotificationPreferencesOwner? = null,
    val entries: Map<PushNotificationPreferenceKind, PushNotificationPreferenceEntry> =
        PushNotificationPreferenceKind.entries.associateWith { PushNotificationPreferenceEntry() },
) {
    // getValue throws when a kind is absent, so any replacement map must keep every kind.
    operator fun get(kind: PushNotificationPreferenceKind): PushNotificationPreferenceEntry =
        entries.getValue(kind)
}
