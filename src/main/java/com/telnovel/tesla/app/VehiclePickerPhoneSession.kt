/*
 * Phone session key where either part may be absent (null).
 */
package com.telnovel.tesla.app

data class VehiclePickerPhoneSession(
    val userId: String?,
    val generation: Long?,
)
