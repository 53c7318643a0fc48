/*
 * Holds singletons shared by the whole process: a subscription coordinator and the demo
 * repository. The repository's scope runs on the main dispatcher and keeps its other coroutines
 * running if one of them fails.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.DashboardDemoDataRepository
import com.telnovel.tesla.data.ThemeDataSubscriptionCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object DashboardThemeDataSubscriptions {
    val coordinator = ThemeDataSubscriptionCoordinator()
    internal val demo = DashboardDemoDataRepository(CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))
}
