// Stand-in for the Baidu map SDK's projected point (Mercator metres).
package com.baidu.platform.comapi.basestruct

data class GeoPoint(val latitude: Double, val longitude: Double)
