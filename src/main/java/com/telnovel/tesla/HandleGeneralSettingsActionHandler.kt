/*
 * A function object that forwards each GeneralSettingsFeatureAction unchanged to the view model's
 * handleGeneralSettingsAction; it keeps no state of its own.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.GeneralSettingsFeatureAction
import com.telnovel.tesla.app.MainViewModel

internal class HandleGeneralSettingsActionHandler(private val receiver: MainViewModel) : (GeneralSettingsFeatureAction) -> Unit {
    override fun invoke(action: GeneralSettingsFeatureAction) {
        receiver.handleGeneralSettingsAction(action)
    }
}
