/*
 * Failure carrying a numeric status code and an error code string; the message falls back to the
 * error code.
 */
package com.telnovel.tesla.data

class VehicleWrapSubmissionException(
    val statusCode: Int,
    val errorCode: String,
    message: String = errorCode,
    cause: Throwable? = null
) : Exception(message, cause)
