/*
 * Six-argument function object that hands a String, two nullable Double-then-Instant pairs and a
 * Boolean, in the same order, to the held MainViewModel's updateOtherVehicleObd.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import java.time.Instant

internal class UpdateOtherVehicleObdReference(private val target: MainViewModel) :
    (String, Double?, Instant?, Double?, Instant?, Boolean) -> Unit {
        override fun invoke(p1: String, p2: Double?, p3: Instant?, p4: Double?, p5: Instant?, p6: Boolean) {
            target.updateOtherVehicleObd(p1, p2, p3, p4, p5, p6)
        }
    }
