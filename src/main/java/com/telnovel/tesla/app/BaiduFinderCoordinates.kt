package com.telnovel.tesla.app

import com.telnovel.tesla.model.MapCoordinate

/**
 * Either coordinate may be null independently of the other.
 */
data class BaiduFinderCoordinates(val vehicle: MapCoordinate?, val phone: MapCoordinate?)
