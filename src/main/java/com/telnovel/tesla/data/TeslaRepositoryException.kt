/*
 * The reason code doubles as the exception message, and a cause may optionally be wrapped.
 */
package com.telnovel.tesla.data

class TeslaRepositoryException(
    val reasonCode: String,
    cause: Throwable? = null,
) : Exception(reasonCode, cause)
