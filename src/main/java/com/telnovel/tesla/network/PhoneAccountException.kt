/*
 * Exception whose reason code is also its message, with a status code defaulting to zero.
 */
package com.telnovel.tesla.network

open class PhoneAccountException(
    val reasonCode: String,
    val statusCode: Int = 0,
) : Exception(reasonCode)
