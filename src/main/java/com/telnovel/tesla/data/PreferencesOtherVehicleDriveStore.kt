/*
 * Stores one string per brand in a private SharedPreferences file whose name includes the
 * environment, keeping environments apart.
 */
package com.telnovel.tesla.data

import android.content.Context
import android.content.SharedPreferences

internal class PreferencesOtherVehicleDriveStore(
    context: Context,
    environment: String
) : OtherVehicleDriveStore {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "other_vehicle_drives_$environment",
        Context.MODE_PRIVATE
    )

    override fun read(brand: String): String? = preferences.getString(brand, null)

    /**
     * commit writes synchronously and returns whether the write succeeded, which becomes this
     * method's result.
     */
    override fun write(brand: String, value: String): Boolean =
        preferences.edit().putString(brand, value).commit()
}
