/*
 * Stores one weather observation per owner in a private SharedPreferences file, but only while the
 * current legal policy is accepted. remember wraps the observation's raw forecast response with
 * its latitude and longitude in a JSON object, stored under a key built by weatherCacheKey from
 * the owner. read reverses this, rebuilding the observation through fromOpenMeteo with a WGS84
 * coordinate. Both sides cap the stored text at 64 KiB.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences
import com.telnovel.tesla.data.DashboardWeatherCache
import com.telnovel.tesla.data.DashboardWeatherObservation
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import org.json.JSONObject

class SharedPreferencesDashboardWeatherCache(
    context: Context,
    environment: String
) : DashboardWeatherCache {
    private val consent = AndroidLegalConsentStore(context)
    /**
     * The file name embeds the environment through weatherCacheKey, so each environment keeps
     * separate entries.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "dashboard_weather_v1_${weatherCacheKey(environment)}",
        Context.MODE_PRIVATE
    )

    override fun read(owner: String): DashboardWeatherObservation? {
        if (!consent.hasAcceptedCurrentPolicy()) return null
        return runCatching {
            // runCatching is inline, so this return exits read itself with null when no entry
            // exists.
            val raw = preferences.getString(weatherCacheKey(owner), null) ?: return null
            // Oversized text throws here, and runCatching turns that, like any malformed JSON or
            // missing field, into a null result.
            require(raw.length <= 64 * 1024)
            val value = JSONObject(raw)
            DashboardWeatherObservation.fromOpenMeteo(
                MapCoordinate(
                    latitude = value.getDouble("latitude"),
                    longitude = value.getDouble("longitude"),
                    system = CoordinateSystem.WGS84
                ),
                value.getString("forecast")
            )
        }.getOrNull()
    }

    override fun remember(owner: String, observation: DashboardWeatherObservation) {
        if (!consent.hasAcceptedCurrentPolicy()) return
        // Observations without a raw source response are not stored, since read needs that
        // forecast text to rebuild them.
        val rawBody = observation.sourceResponse ?: return
        val payload = JSONObject()
            .put("latitude", observation.coordinate.latitude)
            .put("longitude", observation.coordinate.longitude)
            .put("forecast", rawBody)
            .toString()
        // Payloads over the limit are dropped without writing; apply saves asynchronously.
        if (payload.length <= 64 * 1024) {
            preferences.edit().putString(weatherCacheKey(owner), payload).apply()
        }
    }
}
