/*
 * Forwards one Double value unchanged to the held MainViewModel's setPreviewSpeed.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class SetPreviewSpeedReference(private val target: MainViewModel) :
    (Double) -> Unit {
        override fun invoke(p1: Double) {
            target.setPreviewSpeed(p1)
        }
    }
