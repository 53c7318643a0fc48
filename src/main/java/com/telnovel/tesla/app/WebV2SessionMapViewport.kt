/*
 * Pairs a session identity with its map viewport as one value.
 */
package com.telnovel.tesla.app

data class WebV2SessionMapViewport(
    val identity: WebV2SessionIdentity,
    val viewport: WebV2MapViewport,
)
