/*
 * Identifies an account membership by four strings; construction throws IllegalArgumentException
 * if any is blank.
 */
package com.telnovel.tesla.data

data class AccountMembershipKey(
    val environment: String,
    val issuer: String,
    val subject: String,
    val authorizationGeneration: String
) {
    init {
        require(
            listOf(environment, issuer, subject, authorizationGeneration).all { it.isNotBlank() }
        )
    }
}
