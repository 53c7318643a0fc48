/*
 * A function object that passes each AppRoute unchanged to the view model's navigate method.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.MainViewModel

internal class NavigateHandler(private val receiver: MainViewModel) : (AppRoute) -> Unit {
    override fun invoke(route: AppRoute) {
        receiver.navigate(route)
    }
}
