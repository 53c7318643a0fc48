/*
 * Lists the simulated charging states, each with a display title and a flag for whether the cable
 * counts as plugged in, which LabChargingMotion uses to choose insertion or removal.
 */
package com.telnovel.tesla.vehiclelab

enum class LabChargingState(val title: String, val connected: Boolean) {
    UNKNOWN("未模拟", false),
    DISCONNECTED("充电线断开", false),
    STARTING("准备充电", true),
    CHARGING("充电中", true),
    COMPLETE("充电完成", true),
    STOPPED("充电停止", true),
    NO_POWER("无功率", true);

    companion object {
        fun fromKey(key: String?): LabChargingState? = entries.firstOrNull { it.name.equals(key, ignoreCase = true) }
        val testStates: List<LabChargingState> = entries.filter { it != UNKNOWN }
    }
}
