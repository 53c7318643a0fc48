/*
 * Carries a song's play parameters together with a raw JSON string.
 */
package com.telnovel.tesla.network

data class AppleMusicPlayParameters(
    val id: String,
    val kind: String,
    val isLibrary: Boolean?,
    val rawJson: String,
)
