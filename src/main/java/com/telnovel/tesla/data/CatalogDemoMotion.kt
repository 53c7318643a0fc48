/*
 * Holds the speed, acceleration and meters values of one demo motion state.
 */
package com.telnovel.tesla.data

internal data class CatalogDemoMotion(val speed:Double, val acceleration:Double, val meters:Double)
