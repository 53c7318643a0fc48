// Stand-in for the Baidu navigation SDK's traffic-light and 3D point structs.
package com.baidu.navisdk.adapter.struct

data class BNRouteLightInfo(var addDist: Int = 0, var state: Int = 0)
data class BNPos3D(var x: Double = 0.0, var y: Double = 0.0, var z: Double = 0.0)
