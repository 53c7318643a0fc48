package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.FleetGearObservation
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The signature names openDashboardForFleetGear$app, which is the JVM name of an internal member.
 * This string must track that name and the three parameter types.
 */
internal class OpenDashboardForFleetGearReference(private val target: MainViewModel) :
    FunctionReferenceImpl(3, target, MainViewModel::class.java, "openDashboardForFleetGear", "openDashboardForFleetGear\$app(Lcom/telnovel/tesla/app/AppRoute\$DashboardRun;Lcom/telnovel/tesla/model/AccountSnapshot;Lcom/telnovel/tesla/model/FleetGearObservation;)Z", 0),
    Function3<AppRoute.DashboardRun, AccountSnapshot, FleetGearObservation, Boolean> {
        override fun invoke(p1: AppRoute.DashboardRun, p2: AccountSnapshot, p3: FleetGearObservation): Boolean =
            target.openDashboardForFleetGear(p1, p2, p3)
    }
