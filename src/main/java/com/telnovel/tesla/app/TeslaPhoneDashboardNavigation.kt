/*
 * Wraps teslaPhoneNavigationDashboard as a suspend function, passing null, then the flag, then
 * false.
 */
package com.telnovel.tesla.app

/**
 * 按给定标志构建手机端导航仪表盘路由。
 */
internal class TeslaPhoneDashboardNavigation : suspend (Boolean) -> AppRoute.DashboardRun {
    override suspend fun invoke(p1: Boolean): AppRoute.DashboardRun {
        return teslaPhoneNavigationDashboard(null, p1, false)
    }
}
