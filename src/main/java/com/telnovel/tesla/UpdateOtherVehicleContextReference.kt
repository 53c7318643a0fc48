/*
 * Forwards three nullable strings, in order and with any nulls kept, to the held MainViewModel's
 * updateOtherVehicleContext.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class UpdateOtherVehicleContextReference(private val target: MainViewModel) :
    (String?, String?, String?) -> Unit {
        override fun invoke(p1: String?, p2: String?, p3: String?) {
            target.updateOtherVehicleContext(p1, p2, p3)
        }
    }
