/*
 * Wraps a list of navigation summary strings as one value.
 */
package com.telnovel.tesla.app

data class LunarRoverNavigationSummary(
    val values: List<String>
)
