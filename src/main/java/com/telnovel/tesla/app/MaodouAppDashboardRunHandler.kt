/*
 * Answers every dashboard run route with null and takes no other action.
 */
package com.telnovel.tesla.app

internal object MaodouAppDashboardRunHandler : (AppRoute.DashboardRun) -> Nothing? {
    override fun invoke(run: AppRoute.DashboardRun): Nothing? = null
}
