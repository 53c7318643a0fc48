/*
 * Binds a logout or delete to its user and session generation.
 */
package com.telnovel.tesla.app

internal data class PhoneAccountConfirmation(
    val action: PhoneAccountAction,
    val userId: String,
    val sessionGeneration: Long
)
