/*
 * Runs a GET request through OkHttp asynchronously and bridges its callback into a suspending
 * call. The client uses a 6 second connect timeout and a 12 second read timeout, and it returns
 * 3xx responses as they are. Cancelling the coroutine cancels the OkHttp call.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.network.HttpMethod
import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.HttpResponse
import com.telnovel.tesla.network.HttpTransport
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Dedicated Dashboard weather transport: GET only, redirects are not followed. */
internal class DashboardWeatherHttpTransport(
    private val calls: Call.Factory = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) : HttpTransport {
    override suspend fun execute(request: HttpRequest): HttpResponse =
        suspendCancellableCoroutine { continuation ->
            require(request.method == HttpMethod.GET && request.body == null)
            val call = calls.newCall(
                Request.Builder().url(request.url).apply {
                    // header replaces an earlier value that has the same name.
                    request.headers.forEach { (name, value) -> header(name, value) }
                }.build(),
            )
            // This is registered before enqueue, so cancelling the coroutine aborts the network
            // call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // Connection failures, timeouts and cancellation reach the caller as this
                        // IOException.
                        continuation.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Any status code, including error codes, resumes normally; only reading
                        // the body can fail here, and runCatching turns that into a failure.
                        continuation.resumeWith(
                            runCatching {
                                // use closes the response once the body is read; a null body
                                // becomes an empty byte array.
                                response.use {
                                    HttpResponse(
                                        it.code,
                                        it.headers.toMultimap(),
                                        it.body?.bytes() ?: ByteArray(0),
                                    )
                                }
                            },
                        )
                    }
                },
            )
        }
}
