/*
 * Function object that hands one String to the held MainViewModel's onDashboardParkingSettled and
 * returns nothing.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel

internal class OnDashboardParkingSettledReference(private val target: MainViewModel) :
    (String) -> Unit {
        override fun invoke(p1: String) {
            target.onDashboardParkingSettled(p1)
        }
    }
