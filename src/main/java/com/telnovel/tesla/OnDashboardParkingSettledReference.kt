package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards one non-null string to onDashboardParkingSettled on the bound view model and returns
 * nothing.
 */
internal class OnDashboardParkingSettledReference(private val target: MainViewModel) :
    FunctionReferenceImpl(1, target, MainViewModel::class.java, "onDashboardParkingSettled", "onDashboardParkingSettled(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
        override fun invoke(p1: String) {
            target.onDashboardParkingSettled(p1)
        }
    }
