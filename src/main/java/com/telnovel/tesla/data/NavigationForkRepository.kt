/*
 * Sends route steps to the fork endpoint under an 18-second limit and checks the JSON reply. It
 * then passes the fork array to enrichNavigationForks, which merges it into the steps.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DrivingRouteStep
import com.telnovel.tesla.network.CoreEndpoints
import com.telnovel.tesla.network.TeslaApiExecutor

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

internal class NavigationForkRepository(
    private val client: TeslaApiExecutor
) {
    /**
     * Enriches the steps with fork data from the server.
     * Failures are left to the caller.
     */
    suspend fun enrich(steps: List<DrivingRouteStep>): List<DrivingRouteStep> {
        // When navigationForkBody yields null there is nothing to request, so the input list comes
        // back unchanged.
        val request = navigationForkBody(steps) ?: return steps
        val response = try {
            withTimeout(FORK_REQUEST_TIMEOUT_MS) {
                client.execute(CoreEndpoints.navigationForks, body = request)
            }
        } catch (error: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so rewrapping it keeps the
            // timeout from being taken as cancellation of the caller's coroutine.
            throw IllegalStateException("fork_request_timeout", error)
        }
        require(response.statusCode in 200..299)
        val body = JSONObject(response.bodyUtf8)
        // Only a JSON boolean true passes. A missing key or the string "true" throws
        // IllegalArgumentException, as do a non-2xx status and more than 100 forks.
        require(body.opt("ok") == true)
        val rawForks = body.getJSONArray("forks")
        require(rawForks.length() <= 100)
        return enrichNavigationForks(steps, rawForks)
    }

    private companion object {
        const val FORK_REQUEST_TIMEOUT_MS = 18_000L
    }
}
