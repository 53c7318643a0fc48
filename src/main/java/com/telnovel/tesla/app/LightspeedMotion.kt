/*
 * Holds motion values; equals compares the phases array by reference, not contents.
 */
package com.telnovel.tesla.app

data class LightspeedMotion(
    val smoothSpeed: Double,
    val burst: Double,
    val compression: Double,
    val phases: DoubleArray,
)
