/*
 * Holds only the HTTP status code returned by an upload.
 */
package com.telnovel.tesla.app

data class LogUploadHttpResult(
    val statusCode: Int
)
