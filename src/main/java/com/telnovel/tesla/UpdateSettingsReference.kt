package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.model.LocalSettingsSnapshot
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes the settings snapshot straight to updateSettings on the bound view model. Nothing is
 * returned.
 */
internal class UpdateSettingsReference(private val target: MainViewModel) :
    FunctionReferenceImpl(1, target, MainViewModel::class.java, "updateSettings", "updateSettings(Lcom/telnovel/tesla/model/LocalSettingsSnapshot;)V", 0),
    Function1<LocalSettingsSnapshot, Unit> {
        override fun invoke(p1: LocalSettingsSnapshot) {
            target.updateSettings(p1)
        }
    }
