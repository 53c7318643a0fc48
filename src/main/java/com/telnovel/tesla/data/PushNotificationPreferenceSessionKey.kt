/*
 * Identifies a session by environment, account subject and a generation counter.
 */
package com.telnovel.tesla.data

data class PushNotificationPreferenceSessionKey(
    val environment: String,
    val accountSubject: String,
    val generation: Long,
) {
    /**
     * Construction throws IllegalArgumentException on a blank environment or subject, or on a
     * negative generation; a generation of zero is accepted.
     */
    init {
        require(environment.isNotBlank()) { "environment is required" }
        require(accountSubject.isNotBlank()) { "account subject is required" }
        require(generation >= 0L) { "generation must not be negative" }
    }
}
