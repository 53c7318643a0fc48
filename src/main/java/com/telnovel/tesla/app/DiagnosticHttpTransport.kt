/*
 * Wraps another transport and records each outcome before returning or rethrowing: the status code
 * on a response, or the exception's class name tagged as cancelled or failed.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.HttpResponse
import com.telnovel.tesla.network.HttpTransport

import java.util.concurrent.CancellationException

internal class DiagnosticHttpTransport(
    private val delegate: HttpTransport
) : HttpTransport {
    override suspend fun execute(request: HttpRequest): HttpResponse {
        return try {
            delegate.execute(request).also { response ->
                AndroidAppLogStore.record("http_result", response.statusCode.toString())
            }
        } catch (failure: Throwable) {
            AndroidAppLogStore.record(
                if (failure is CancellationException) "http_cancelled" else "http_failure",
                failure.javaClass.simpleName
            )
            // Rethrowing leaves callers' error and cancellation handling unchanged, so the logging
            // never swallows a failure.
            throw failure
        }
    }
}
