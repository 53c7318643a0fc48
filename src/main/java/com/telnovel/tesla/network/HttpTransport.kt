package com.telnovel.tesla.network

internal interface HttpTransport {
    /**
     * The whole response body is returned in memory as bytes.
     */
    suspend fun execute(request: HttpRequest): HttpResponse
}
