package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds finishPhoneLogin on one MainActivity. The arity 2 and the signature string must match that
 * method.
 */
internal class FinishPhoneLoginReference(private val target: MainActivity) :
    FunctionReferenceImpl(2, target, MainActivity::class.java, "finishPhoneLogin", "finishPhoneLogin(Lcom/telnovel/tesla/app/AppRoute\$PhoneLogin;Z)V", 0),
    Function2<AppRoute.PhoneLogin, Boolean, Unit> {
        override fun invoke(p1: AppRoute.PhoneLogin, p2: Boolean) {
            target.finishPhoneLogin(p1, p2)
        }
    }
