// Stand-in for the Baidu navigation SDK's setting managers: values kept in memory.
package com.baidu.navisdk.comapi.setting

object BNSettingManager {
    private val ints = HashMap<String, Int>()
    @JvmStatic fun getInt(key: String, def: Int) = ints[key] ?: def
    @JvmStatic fun setNewEnergyChargeIntr(value: Int) { ints["nav_car_new_energy_charge_interval"] = value }
    @JvmStatic fun setNewEnergyRemainMileage(value: Int) { ints["nav_car_new_energy_remain_mileage"] = value }
}

object BNCommSettingManager {
    @JvmStatic fun getInstance() = this
    var rgChargingRecommendSwitch = true
    var rgAccidentRecommend = true
    fun getRGAccidentRecommendSwitch() = rgAccidentRecommend
    fun getBluetoothChannelMode() = 0
}
