/*
 * Keeps one tracked dot overlay on a BaiduMap in step with a nullable coordinate: update adds,
 * moves or removes it. forgetClearedOverlay drops the reference without calling remove, so the
 * next update with a position adds a new dot.
 */
package com.telnovel.tesla.app

import android.graphics.Color
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.Dot
import com.baidu.mapapi.map.DotOptions
import com.telnovel.tesla.model.MapCoordinate

class BaiduMapPhoneDot {
    private var dot: Dot? = null

    fun update(map: BaiduMap, coordinate: MapCoordinate?, zIndex: Int) {
        // A null coordinate and an invalid one both resolve to a null position, which removes the
        // dot.
        val position = coordinate?.takeIf(MapCoordinate::isValid)?.baiduLatLng()
        when {
            position == null -> {
                dot?.remove()
                dot = null
            }

            dot == null -> {
                dot = map.addOverlay(
                    DotOptions()
                        .center(position)
                        .radius(10)
                        .color(Color.rgb(45, 151, 255))
                        .zIndex(zIndex)
                ) as? Dot
            }

            // The center is reassigned only when the position has actually changed.
            dot?.center != position -> dot?.center = position
        }
    }

    fun forgetClearedOverlay() {
        dot = null
    }
}
