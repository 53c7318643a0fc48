/*
 * Names the three map coordinate systems that CoordinateTransforms converts between.
 */
package com.telnovel.tesla.model

enum class CoordinateSystem {
    WGS84,
    GCJ02,
    BD09
}
