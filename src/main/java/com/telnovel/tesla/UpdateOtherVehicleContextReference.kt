package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one view model. All three strings may be null and are passed through unchanged, in
 * order.
 */
internal class UpdateOtherVehicleContextReference(private val target: MainViewModel) :
    FunctionReferenceImpl(3, target, MainViewModel::class.java, "updateOtherVehicleContext", "updateOtherVehicleContext(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", 0),
    Function3<String?, String?, String?, Unit> {
        override fun invoke(p1: String?, p2: String?, p3: String?) {
            target.updateOtherVehicleContext(p1, p2, p3)
        }
    }
