/*
 * Adapts the view model's destination selection into a function value taking an AppDestination, so
 * callers need no view model reference.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AppDestination
import com.telnovel.tesla.app.MainViewModel

internal class SelectDestination(
    private val viewModel: MainViewModel
) : (AppDestination) -> Unit {

    override fun invoke(destination: AppDestination) {
        viewModel.selectDestination(destination)
    }
}
