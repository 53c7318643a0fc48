/*
 * Remembers a data-center section waiting on vehicle authorization and decides whether a refreshed
 * account lets it resume.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot

internal data class PendingDataCenterAuthorization(
    val section: DataCenterSection,
    val route: AppRoute.VehicleAuthorization,
    val initialAuthorizationGeneration: String?,
) {
    fun canResumeWith(account: AccountSnapshot): Boolean =
        account.hasDataCenterAuthorization(section == DataCenterSection.CHARGING) &&
            if (route.forceReauthorization) {
                // A forced reauthorization counts only once the generation is non-blank and
                // differs from the initial one; "g1" both times keeps it pending.
                val confirmedGeneration = account.authorizationGeneration
                !confirmedGeneration.isNullOrBlank() &&
                    confirmedGeneration != initialAuthorizationGeneration
            } else {
                true
            }
}
