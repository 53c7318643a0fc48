// Stand-in for the Baidu navigation SDK's truck navigation preferences: kept in memory.
package com.baidu.navisdk.module.trucknavi.preferences

object TruckNaviPreferences {
    private var funcOn = 0
    @JvmStatic fun getInstance() = this
    fun getFuncOn() = funcOn
    fun setFuncOn(value: Int) { funcOn = value }
}
