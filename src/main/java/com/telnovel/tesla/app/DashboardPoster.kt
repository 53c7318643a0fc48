/*
 * Describes a poster by URL, SHA-256 digest, pixel size and byte limit.
 */
package com.telnovel.tesla.app

data class DashboardPoster(
    val url: String,
    val sha256: String,
    val width: Int,
    val height: Int,
    val maximumBytes: Int,
)
