/*
 * Top-level app destinations, each with a display label and symbol.
 */
package com.telnovel.tesla.app

internal enum class AppDestination(val label: String, val symbol: String) {
    HOME("首页", "⌂"),
    DATA("数据", "▥"),
    DASHBOARD_THEMES("主题", "◉"),
    PROFILE("我的", "●"),
}
