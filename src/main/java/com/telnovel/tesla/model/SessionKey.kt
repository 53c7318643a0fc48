/*
 * Identifies one session; data class equality compares all four fields, including generation.
 */
package com.telnovel.tesla.model

data class SessionKey(
    val environment: String,
    val accountSubject: String,
    val vin: String,
    val generation: Long
)
