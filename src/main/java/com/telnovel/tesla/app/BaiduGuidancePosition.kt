/*
 * Holds a guidance coordinate together with an optional heading in degrees.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MapCoordinate

data class BaiduGuidancePosition(val coordinate: MapCoordinate, val headingDegrees: Double?)
