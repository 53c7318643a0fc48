/*
 * Four Bluetooth link states, each paired with a Chinese description string.
 */
package com.telnovel.tesla.app

enum class DashboardBluetoothStatus(val description: String) {
    CONNECTED("已连接，实时数据正常"),
    STALE("已连接，等待新鲜车辆数据"),
    CONNECTING("正在连接车辆"),
    DISCONNECTED("未连接车辆")
}
