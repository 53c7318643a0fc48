package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor uses primitive D, so p1 is unboxed here and must not be null.
 */
internal class SetPreviewSpeedReference(private val target: MainViewModel) :
    FunctionReferenceImpl(1, target, MainViewModel::class.java, "setPreviewSpeed", "setPreviewSpeed(D)V", 0),
    Function1<Double, Unit> {
        override fun invoke(p1: Double) {
            target.setPreviewSpeed(p1)
        }
    }
