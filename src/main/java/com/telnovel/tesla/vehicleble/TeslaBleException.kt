/*
 * Non-retryable or retryable failure whose reason code is also its message.
 */
package com.telnovel.tesla.vehicleble

internal class TeslaBleException(
    val reasonCode: String,
    val retryable: Boolean,
    cause: Throwable? = null
) : IllegalStateException(reasonCode, cause)
