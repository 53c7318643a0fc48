// Stand-in for the Baidu navigation SDK's common data: route plan nodes and points.
package com.baidu.navisdk.api.common.data

data class GeoPoint2(var x: Double = 0.0, var y: Double = 0.0)

data class RoutePlanNode(var latitude: Double = 0.0, var longitude: Double = 0.0, var name: String? = null) {
    fun clone() = copy()
}
