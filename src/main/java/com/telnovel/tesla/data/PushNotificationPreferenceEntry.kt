/*
 * Tracks one preference's confirmed and requested values alongside loading, saving and failure
 * flags.
 */
package com.telnovel.tesla.data

data class PushNotificationPreferenceEntry(
    val confirmedEnabled: Boolean? = null,
    val requestedEnabled: Boolean? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val readFailed: Boolean = false,
    val errorCode: String? = null,
) {
    /**
     * A pending requested value wins over the confirmed one, and the result is null when neither
     * is known.
     */
    val displayedEnabled: Boolean?
        get() = requestedEnabled ?: confirmedEnabled
}
