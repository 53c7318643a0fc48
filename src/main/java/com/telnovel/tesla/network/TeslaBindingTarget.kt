/*
 * Pairs a user identifier with an authorization generation value to identify a binding target.
 */
package com.telnovel.tesla.network

data class TeslaBindingTarget(
    val userId: String,
    val authorizationGeneration: String,
)
