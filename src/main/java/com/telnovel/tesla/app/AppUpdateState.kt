/*
 * Immutable app-update snapshot whose defaults mean not checking, no decision, READY phase, zero
 * bytes, no error.
 */
package com.telnovel.tesla.app

data class AppUpdateState(
    val checking: Boolean = false,
    val decision: AppUpdateDecision? = null,
    val phase: AppUpdatePhase = AppUpdatePhase.READY,
    val downloadedBytes: Long = 0L,
    val error: String? = null,
    val apkFallback: Boolean = false,
)
