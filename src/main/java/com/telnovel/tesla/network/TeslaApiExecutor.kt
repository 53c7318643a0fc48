/*
 * Runs one endpoint call with optional query and JSON body, suspending until the response arrives.
 */
package com.telnovel.tesla.network

internal interface TeslaApiExecutor {
    suspend fun execute(
        endpoint: ApiEndpoint,
        query: Map<String, String> = emptyMap(),
        body: String? = null,
    ): HttpResponse
}
