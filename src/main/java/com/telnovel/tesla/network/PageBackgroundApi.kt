/*
 * Copies an HttpResponse's status code, headers and body into a PageBackgroundHttpResult.
 */
package com.telnovel.tesla.network

internal fun HttpResponse.toPageBackgroundResult(): PageBackgroundHttpResult =
    PageBackgroundHttpResult(
        statusCode = statusCode,
        headers = headers,
        body = body,
    )
