/*
 * Pairs the two Apple Music tokens and validates them on construction.
 */
package com.telnovel.tesla.network

internal data class AppleMusicCredentials(
    val developerToken: String,
    val musicUserToken: String
) {
    /**
     * Each token must be 1 to 16384 characters of printable ASCII excluding space. A token
     * containing a space or newline throws IllegalArgumentException.
     */
    init {
        require(listOf(developerToken, musicUserToken).all { token ->
            token.length in 1..16384 && token.all { it.code in 0x21..0x7e }
        }) { "Invalid Apple Music credentials" }
    }

    /**
     * Replaces the data-class toString so neither token appears in logs.
     */
    override fun toString(): String = "AppleMusicCredentials(<redacted>)"
}
