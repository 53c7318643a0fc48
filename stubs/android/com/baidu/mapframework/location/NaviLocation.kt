// Stand-in for the Baidu map framework's location manager: the last position the navigation engine was given.
package com.baidu.mapframework.location

object LocationManager {
    class LocData(@JvmField var latitude: Double = 0.0, @JvmField var longitude: Double = 0.0)
    private var bd09 = LocData()
    private var gcj02 = LocData()
    @JvmStatic fun getInstance() = this
    fun update(gcjLatitude: Double, gcjLongitude: Double, bdLatitude: Double, bdLongitude: Double) {
        gcj02 = LocData(gcjLatitude, gcjLongitude); bd09 = LocData(bdLatitude, bdLongitude)
    }
    fun getCurLocation(type: LocationChangeListener.CoordType?): LocData =
        if (type == LocationChangeListener.CoordType.CoordType_BD09LL) bd09 else gcj02
}

interface LocationChangeListener {
    enum class CoordType { CoordType_GCJ02, CoordType_BD09LL, CoordType_BD09 }
}
