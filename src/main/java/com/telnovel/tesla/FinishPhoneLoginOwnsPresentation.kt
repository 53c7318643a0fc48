package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.MainAppDependencies
import com.telnovel.tesla.app.MainViewModel
import kotlin.jvm.internal.Ref

/**
 * Holds the shared BooleanRef itself, so every call sees later changes to wentToBackground, not
 * its value at construction.
 */
private class FinishPhoneLoginOwnsPresentation(
    private val wentToBackground: Ref.BooleanRef,
    private val activity: MainActivity,
    private val graph: MainAppDependencies,
    private val environment: String,
    private val owner: MainViewModel,
    private val route: AppRoute.PhoneLogin,
) : () -> Boolean {
    override fun invoke(): Boolean =
        ownsPresentation(wentToBackground, activity, graph, environment, owner, route)
}
