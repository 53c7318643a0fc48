/*
 * Holds an x/y pair of doubles that defaults to 0.0 and 1.0.
 */
package com.telnovel.tesla.app

internal data class BrandGravity(
  val x: Double = 0.0,
  val y: Double = 1.0,
)
