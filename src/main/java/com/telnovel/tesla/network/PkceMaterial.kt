/*
 * Groups the state, verifier and challenge strings used in a PKCE exchange.
 */
package com.telnovel.tesla.network

data class PkceMaterial(
    val state: String,
    val verifier: String,
    val challenge: String,
)
