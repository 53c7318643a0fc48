package com.telnovel.tesla

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes no arguments, so arity is 0. Returns navigateBack's result as is.
 */
internal class NavigateBackReference(private val target: MainActivity) :
    FunctionReferenceImpl(0, target, MainActivity::class.java, "navigateBack", "navigateBack()Z", 0),
    Function0<Boolean> {
        override fun invoke(): Boolean = target.navigateBack()
    }
