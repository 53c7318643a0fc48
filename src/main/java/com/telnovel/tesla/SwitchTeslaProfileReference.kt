package com.telnovel.tesla

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity is 3, not 2, because the suspend method takes a trailing Continuation after its two
 * strings.
 */
internal class SwitchTeslaProfileReference(private val target: MainActivity) :
    FunctionReferenceImpl(3, target, MainActivity::class.java, "switchTeslaProfile", "switchTeslaProfile(Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    suspend (String?, String?) -> Boolean {
        override suspend fun invoke(p1: String?, p2: String?): Boolean = target.switchTeslaProfile(p1, p2)
    }
