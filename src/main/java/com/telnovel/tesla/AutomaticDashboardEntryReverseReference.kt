package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.MainViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The result is nullable, so the descriptor returns java/lang/Boolean. A null result passes
 * through rather than becoming false.
 */
internal class AutomaticDashboardEntryReverseReference(private val target: MainViewModel) :
    FunctionReferenceImpl(1, target, MainViewModel::class.java, "automaticDashboardEntryReverse", "automaticDashboardEntryReverse\$app(Lcom/telnovel/tesla/app/AppRoute\$DashboardRun;)Ljava/lang/Boolean;", 0),
    Function1<AppRoute.DashboardRun, Boolean?> {
        override fun invoke(p1: AppRoute.DashboardRun): Boolean? = target.automaticDashboardEntryReverse(p1)
    }
