package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.MainViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Returns exitDashboard's Boolean unchanged. The trailing Z in the signature is the JVM descriptor
 * for boolean.
 */
internal class ExitDashboardReference(private val target: MainViewModel) :
    FunctionReferenceImpl(1, target, MainViewModel::class.java, "exitDashboard", "exitDashboard(Lcom/telnovel/tesla/app/AppRoute\$DashboardRun;)Z", 0),
    Function1<AppRoute.DashboardRun, Boolean> {
        override fun invoke(p1: AppRoute.DashboardRun): Boolean = target.exitDashboard(p1)
    }
