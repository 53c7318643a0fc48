/*
 * Wraps a phone-account failure with the user and the rejected and cleared generations, copying
 * its codes and chaining it as the cause.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.network.PhoneAccountException

internal class DashboardLibrarySessionRejected(
    val userId: String,
    val rejectedGeneration: Long,
    val clearedGeneration: Long,
    failure: PhoneAccountException,
) : PhoneAccountException(failure.reasonCode, failure.statusCode) {
    init {
        initCause(failure)
    }
}
