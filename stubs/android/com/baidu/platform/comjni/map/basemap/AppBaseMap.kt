// Stand-in for the Baidu map SDK's native base map: there are no native layers.
package com.baidu.platform.comjni.map.basemap

class AppBaseMap {
    fun getLayerIDByTag(tag: String): Long = 0L
    fun moveLayerBelow(layerId: Long, tag: String): Boolean = false
}
