/*
 * Writes one request and returns the first incoming frame that accepts approves. Collection starts
 * before the write so an immediate reply is caught, and a timeout or write failure cancels it and
 * rethrows.
 */
package com.telnovel.tesla.vehicleble

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

suspend fun exchange(
    transport: TeslaBleTransport,
    request: ByteArray,
    timeoutMillis: Long,
    accepts: (ByteArray) -> Boolean,
): ByteArray = coroutineScope {
    // UNDISPATCHED runs the collector until its first suspension before write is called; the
    // timeout covers only the wait for a matching frame.
    val response = async(start = CoroutineStart.UNDISPATCHED) {
        withTimeout(timeoutMillis) {
            transport.incomingFrames
                .first(accepts)
        }
    }
    try {
        transport.write(request)
        response.await()
    } catch (error: Throwable) {
        response.cancel()
        throw error
    }
}
