package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.HomeDashboardEntryCheckpoint
import com.telnovel.tesla.app.MainViewModel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches the route and checkpoint. The $app suffix in the signature must match the
 * internal method's JVM name.
 */
internal class CheckAutomaticDashboardEntryReference(private val target: MainViewModel) :
    FunctionReferenceImpl(2, target, MainViewModel::class.java, "checkAutomaticDashboardEntry", "checkAutomaticDashboardEntry\$app(Lcom/telnovel/tesla/app/AppRoute\$DashboardRun;Lcom/telnovel/tesla/app/HomeDashboardEntryCheckpoint;)Z", 0),
    Function2<AppRoute.DashboardRun, HomeDashboardEntryCheckpoint, Boolean> {
        override fun invoke(p1: AppRoute.DashboardRun, p2: HomeDashboardEntryCheckpoint): Boolean =
            target.checkAutomaticDashboardEntry(p1, p2)
    }
