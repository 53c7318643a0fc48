/*
 * Keeps the last home vehicle entry state in private shared preferences, keyed by environment and
 * optional profile slot. Writes are accepted only once the account is restored, and reads map the
 * stored name back to the enum.
 */
package com.telnovel.tesla.app

import android.content.Context

class HomeVehicleEntryStartupStore(
    context: Context,
    environment: String,
    profileSlot: String? = null,
) {
    /**
     * Slot "a" in environment "prod" gives key "prod.a"; no slot gives "prod".
     */
    private val storageKey = profileSlot?.let { "$environment.$it" } ?: environment
    private val preferences = context.applicationContext.getSharedPreferences(
        "home_vehicle_entry_startup",
        Context.MODE_PRIVATE,
    )

    /**
     * Unknown stored names make valueOf throw, which becomes null.
     */
    fun read(): HomeVehicleEntryState? = runCatching {
        preferences.getString(storageKey, null)?.let(HomeVehicleEntryState::valueOf)
    }.getOrNull()

    fun cachedBrandUpgradeAuthorization(): Boolean? = when (read()) {
        null -> null
        HomeVehicleEntryState.AUTHORIZATION_REQUIRED,
        HomeVehicleEntryState.ACCOUNT_AUTHORIZATION_UPDATE,
        -> false
        HomeVehicleEntryState.UNBOUND,
        HomeVehicleEntryState.BLUETOOTH_OFF,
        HomeVehicleEntryState.BLUETOOTH_UNAUTHORIZED,
        HomeVehicleEntryState.READY_TO_DRIVE,
        -> true
    }

    fun update(accountRestored: Boolean, state: HomeVehicleEntryState) {
        if (!accountRestored || read() == state) return
        preferences.edit().putString(storageKey, state.name).apply()
    }
}
