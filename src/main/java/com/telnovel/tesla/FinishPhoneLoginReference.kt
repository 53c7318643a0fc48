/*
 * Forwards a PhoneLogin route and a Boolean flag, in that order, to the held MainActivity's
 * finishPhoneLogin.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute

internal class FinishPhoneLoginReference(private val target: MainActivity) :
    (AppRoute.PhoneLogin, Boolean) -> Unit {
        override fun invoke(p1: AppRoute.PhoneLogin, p2: Boolean) {
            target.finishPhoneLogin(p1, p2)
        }
    }
