/*
 * Sorts vehicle controls into four groups, each carrying a Chinese display title.
 */
package com.telnovel.tesla.app

internal enum class VehicleControlGroup(val title: String) {
    COMMON("常用"),
    SECURITY("安全"),
    CLIMATE("空调"),
    MODES("模式"),
}
