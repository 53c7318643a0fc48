package com.telnovel.tesla.data.obd

/**
 * A scheduler returns this handle; cancel withdraws the pending action.
 */
interface ObdCancellation {
    fun cancel()
}
