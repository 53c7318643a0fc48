/*
 * A function object that forwards each HomeBatteryCapacityRequest unchanged to the view model's
 * updateBatteryReferenceCapacity; it returns nothing and keeps no state of its own.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.HomeBatteryCapacityRequest
import com.telnovel.tesla.app.MainViewModel

internal class UpdateBatteryReferenceCapacityHandler(private val receiver: MainViewModel) : (HomeBatteryCapacityRequest) -> Unit {
    override fun invoke(request: HomeBatteryCapacityRequest) {
        receiver.updateBatteryReferenceCapacity(request)
    }
}
