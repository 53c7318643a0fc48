/*
 * Identifies whose preferences apply, with an optional authorization generation and selectedVin.
 */
package com.telnovel.tesla.data

data class PushNotificationPreferencesOwner(
    val environment: String,
    val accountIssuer: String,
    val accountSubject: String,
    val authorizationGeneration: String?,
    val selectedVin: String?,
)
