/*
 * Exception that carries a numeric status code alongside its message.
 */
package com.telnovel.tesla.app

internal class AiWrapApiException(
    val statusCode: Int,
    message: String,
) : Exception(message)
