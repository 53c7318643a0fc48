/*
 * Display toggles for on-screen info items, plus an inline order given as string keys; by default,
 * altitude and range achievement are off.
 */
package com.telnovel.tesla.model

data class ScreenInfoPreferences(
    val battery: Boolean = true,
    val rangeAchievement: Boolean = false,
    val gear: Boolean = true,
    val clock: Boolean = true,
    val altitude: Boolean = false,
    val navigationCard: Boolean = true,
    val musicCard: Boolean = true,
    val inlineOrder: List<String> = listOf("battery", "altitude", "clock", "gear", "range_achievement")
)
