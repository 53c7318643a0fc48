package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.MainViewModel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the dashboard run and a non-null string to onDashboardNavigationArrival. The descriptor
 * ends in V, so nothing is returned.
 */
internal class OnDashboardNavigationArrivalReference(private val target: MainViewModel) :
    FunctionReferenceImpl(2, target, MainViewModel::class.java, "onDashboardNavigationArrival", "onDashboardNavigationArrival(Lcom/telnovel/tesla/app/AppRoute\$DashboardRun;Ljava/lang/String;)V", 0),
    Function2<AppRoute.DashboardRun, String, Unit> {
        override fun invoke(p1: AppRoute.DashboardRun, p2: String) {
            target.onDashboardNavigationArrival(p1, p2)
        }
    }
