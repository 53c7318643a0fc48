/*
 * Keeps one DashboardStore for each pair of core base URL and otherBrand flag, so callers that ask
 * with the same server and flag share one store. On a miss, it builds the store from the phone
 * account runtime's owner matcher and profile-change stream. It also passes a lambda that looks up
 * the selected brand, the Tesla slot and the directory revision again each time a library mutation
 * runs.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.data.PhoneAccountRepository

internal object DashboardStores {
    private val stores = linkedMapOf<Pair<String, Boolean>, DashboardStore>()

    @Synchronized
    internal fun get(
        context: Context,
        otherBrand: Boolean,
        phone: PhoneAccountRepository
    ): DashboardStore {
        with(context) {
            val base = ApiServerSelection.coreBaseUrl(this)
            // The key uses the base URL read at this moment, so a later server switch creates a
            // new store, and the earlier store stays in the map.
            return stores.getOrPut(base to otherBrand) {
                val runtime = PhoneAccountRuntime.current(this)
                DashboardStore(
                    this,
                    base,
                    otherBrand,
                    phone,
                    matchesTeslaOwner = runtime::matchesTeslaDashboardOwner,
                    teslaProfileChanges = runtime.dashboardTeslaProfileChanges,
                    libraryMutationContext = { owner ->

                        val manifest = VehicleBrandRuntime.repository(this).selection.value
                        val brand = manifest?.brand ?: "Tesla"
                        val directory = brand.takeIf { it == "Tesla" }?.let {
                            // A directory exists only for Tesla, which is also the brand when
                            // nothing is selected, so other brands get a null slot and a null
                            // revision.
                            TeslaAuthorizationProfiles.directory(this)
                        }
                        DashboardLibraryMutationContext(
                            ApiServerSelection.coreBaseUrl(this),
                            brand,
                            directory?.selectedSlot(owner),
                            directory?.revision?.value
                        )
                    }
                )
            }
        }
    }
}
