/*
 * Holds a rectangle as x, y, width and height floats, compared by value.
 */
package com.telnovel.tesla.app

data class GoldenRect(val x: Float, val y: Float, val width: Float, val height: Float)
