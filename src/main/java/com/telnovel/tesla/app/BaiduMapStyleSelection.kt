/*
 * Pairs an optional style path with a readiness flag that defaults to true.
 */
package com.telnovel.tesla.app

data class BaiduMapStyleSelection(
    val path: String?,
    val ready: Boolean = true,
)
