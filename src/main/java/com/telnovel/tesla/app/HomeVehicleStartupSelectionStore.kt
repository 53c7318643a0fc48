/*
 * Saves the startup vehicle selection as a small JSON object in private shared preferences, one
 * entry per environment and optional profile slot. update ignores calls before account restoration
 * and removes the entry when given null; read returns null for missing, unparsable or invalid
 * data.
 */
package com.telnovel.tesla.app

import android.content.Context

import org.json.JSONObject

class HomeVehicleStartupSelectionStore(
    context: Context,
    environment: String,
    profileSlot: String? = null,
) {
    private val storageKey = profileSlot?.let { "$environment.$it" } ?: environment
    private val preferences = context.applicationContext.getSharedPreferences(
        "home_vehicle_startup_selection",
        Context.MODE_PRIVATE,
    )

    fun read(): HomeVehicleStartupSelection? = runCatching {
        val raw = preferences.getString(storageKey, null) ?: return null
        val value = JSONObject(raw)
        // getString throws on a missing field, and runCatching turns that, like bad JSON, into
        // null.
        val account = value.getString("account").takeIf(String::isNotBlank) ?: return null
        val vin = value.getString("vin").takeIf(vinPattern::matches) ?: return null
        HomeVehicleStartupSelection(account, vin)
    }.getOrNull()

    fun update(accountRestored: Boolean, selection: HomeVehicleStartupSelection?) {
        if (!accountRestored) return
        if (selection == null) {
            preferences.edit().remove(storageKey).apply()
            return
        }
        preferences.edit()
            .putString(
                storageKey,
                JSONObject()
                    .put("account", selection.account)
                    .put("vin", selection.vin)
                    .toString(),
            )
            .apply()
    }

    private companion object {
        /**
         * Same VIN rule as the snapshot derivation, so a stored VIN passes the check it passed on
         * creation.
         */
        val vinPattern = Regex("^[A-HJ-NPR-Z0-9]{17}$")
    }
}
