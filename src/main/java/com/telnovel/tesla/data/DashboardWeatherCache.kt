/*
 * Contract for caching weather observations under an owner string and reading them back, possibly
 * null.
 */
package com.telnovel.tesla.data

import org.json.JSONException

interface DashboardWeatherCache {
    /**
     * Storing may fail with JSONException.
     */
    @Throws(JSONException::class)
    fun remember(owner: String, observation: DashboardWeatherObservation)
    fun read(owner: String): DashboardWeatherObservation?
}
