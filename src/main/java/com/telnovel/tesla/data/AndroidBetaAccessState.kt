/*
 * Defaults describe an ongoing check: loading, not allowed, reason checking, not offline.
 */
package com.telnovel.tesla.data

data class AndroidBetaAccessState(
    val loading: Boolean = true,
    val allowed: Boolean = false,
    val reason: String = "checking",
    val offline: Boolean = false
)
