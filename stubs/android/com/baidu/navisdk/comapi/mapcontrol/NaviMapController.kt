// Stand-in for the Baidu navigation SDK's map controller: keeps the skin, element and layer switches it is given.
package com.baidu.navisdk.comapi.mapcontrol

object BNMapController {
    var hdMapSkin = -1
        private set
    val elementShown = HashMap<Int, Boolean>()
    val layerShown = HashMap<Int, Boolean>()
    @JvmStatic fun getInstance() = this
    fun setHdMapSkin(graphId: Int) { hdMapSkin = graphId }
    fun setMapElementShow(element: Int, show: Boolean) { elementShown[element] = show }
    fun showLayer(layer: Int, show: Boolean) { layerShown[layer] = show }
}
