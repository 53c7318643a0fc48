/*
 * Pairs an update's sequence number with its map rectangle, which is null when hidden.
 */
package com.telnovel.tesla.app

data class WebV2MapUpdate(
    val sequence: Long,
    val viewport: WebV2MapViewport?,
)
