/*
 * Function object that forwards a LocalSettingsSnapshot to the held MainViewModel's updateSettings
 * and returns nothing.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.model.LocalSettingsSnapshot

internal class UpdateSettingsReference(private val target: MainViewModel) :
    (LocalSettingsSnapshot) -> Unit {
        override fun invoke(p1: LocalSettingsSnapshot) {
            target.updateSettings(p1)
        }
    }
