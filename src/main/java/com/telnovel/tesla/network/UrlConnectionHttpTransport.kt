/*
 * Sends one HTTP request through HttpURLConnection on the IO dispatcher and returns its status
 * code, headers and body as an HttpResponse. The constructor supplies connection defaults, and a
 * request's own read timeout overrides the default one. The body comes from the input stream on a
 * 2xx status and from the error stream otherwise. An optional byte limit is checked first against
 * the declared Content-Length and again while the body is read in chunks. The connection is
 * disconnected on every exit path.
 */
package com.telnovel.tesla.network

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class UrlConnectionHttpTransport(
    private val connectTimeoutMillis: Int = 15_000,
    private val readTimeoutMillis: Int = 30_000,
    private val followRedirects: Boolean = false,
    private val useCaches: Boolean = true,
    private val maximumResponseBytes: Int? = null,
) : HttpTransport {
    override suspend fun execute(request: HttpRequest): HttpResponse =
        withContext(Dispatchers.IO) {
            val connection = (URL(request.url).openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = request.method.name
                connection.connectTimeout = connectTimeoutMillis
                // A non-null per-request timeout takes precedence, so a request with null uses the
                // constructor value, 30_000 ms by default.
                connection.readTimeout =
                    request.readTimeoutMilliseconds ?: readTimeoutMillis
                connection.instanceFollowRedirects = followRedirects
                connection.useCaches = useCaches
                request.headers.forEach { (name, value) ->
                    connection.setRequestProperty(name, value)
                }
                // doOutput has to be set before outputStream is opened, and the body is written
                // only when the request has one.
                request.body?.let { body ->
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body) }
                }

                val statusCode = connection.responseCode
                val stream = if (statusCode in 200..299) {
                    connection.inputStream
                } else {
                    // errorStream can be null, for example when the server returns no body, and
                    // the elvis at the end then yields an empty array.
                    connection.errorStream
                }
                // HttpURLConnection reports the status line under a null key, so that entry is
                // dropped and only named headers remain.
                val headers = connection.headerFields
                    .filterKeys { it != null }
                    .mapKeys { (key, _) -> key }
                    .mapValues { (_, value) -> value }
                val responseBody = stream?.use { input ->
                    val limit = maximumResponseBytes
                    if (limit == null) {
                        input.readBytes()
                    } else {
                        // contentLengthLong is -1 when the length is unknown, so this check
                        // rejects only a declared length above the limit, and the chunked loop
                        // covers the rest.
                        if (connection.contentLengthLong > limit) {
                            throw IllegalArgumentException(
                                "Response exceeds size limit",
                            )
                        }
                        // Read in chunks so the limit is enforced even without a Content-Length.
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            // Lets a cancelled coroutine stop between chunks, so it does not have
                            // to finish reading a large body.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read == -1) {
                                break
                            }
                            // The check runs before the write, so the buffer never grows past the
                            // limit: with a limit of 20_000, 16_384 bytes already held and 4_000
                            // just read, the total of 20_384 throws, while a total of exactly
                            // 20_000 is allowed.
                            if (output.size().toLong() + read > limit) {
                                throw IllegalArgumentException(
                                    "Response exceeds size limit",
                                )
                            }
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                } ?: ByteArray(0)
                HttpResponse(statusCode, headers, responseBody)
            } finally {
                connection.disconnect()
            }
        }
}
