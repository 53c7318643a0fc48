/*
 * Describes one city passed on a long-distance route segment: its name, code, position, distance
 * and arrival time from the start, and its weather. copyFrom overwrites this object's fields from
 * another CarPassCityInfo. Equality and hashing use only cityName, cityCode and point.
 */
package com.baidu.navisdk.api.routeplan.data.longdistance

import com.baidu.navisdk.api.common.data.GeoPoint2

data class CarPassCityInfo(
    //城市名
    var cityName: String? = null,
    //城市编码
    var cityCode: Int = 0,
    //与起点的距离
    var distance: Long = 0,
    //预计到达时间
    var arriveTime: Long = 0,
    var point: GeoPoint2? = null,
    //当前城市s是这个长途段上第几个途径城市
    var rank: Int = 0,
    //当前城市的气候
    var climate: String? = null,
    //当前城市的温度
    var temperature: String? = null,
    //当前城市的天气icon
    var iconUrl: String? = null,
    //当前路段是否有预警
    var isAlarm: Boolean = false,
    var hasUpdateWeather: Boolean = false
) : CarPassCityInfoBase {
    /**
     * A null argument or any other CarPassCityInfoBase type is ignored. point is copied as a new
     * GeoPoint2 only when the source has one; otherwise the old point stays.
     */
    override fun copyFrom(data: CarPassCityInfoBase?) {
        if (data is CarPassCityInfo) {
            this.rank = data.rank
            this.cityCode = data.cityCode
            this.distance = data.distance
            this.climate = data.climate
            this.cityName = data.cityName
            this.arriveTime = data.arriveTime
            this.temperature = data.temperature
            this.isAlarm = data.isAlarm
            this.iconUrl = data.iconUrl
            this.hasUpdateWeather = data.hasUpdateWeather
            data.point?.let {
                this.point = GeoPoint2(it.x, it.y)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CarPassCityInfo

        if (cityName != other.cityName) return false
        if (cityCode != other.cityCode) return false
        if (point != other.point) return false

        return true
    }

    /**
     * Kotlin's nullable hashCode extension gives 0 for a null cityName or point.
     */
    override fun hashCode(): Int {
        var result = cityName.hashCode()
        result = 31 * result + cityCode
        result = 31 * result + point.hashCode()
        return result
    }
}
