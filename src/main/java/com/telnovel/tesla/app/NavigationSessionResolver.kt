/*
 * Decides which account session, if any, may drive vehicle data. It returns that session with its
 * issuer and authorization generation, in the Triple shape BluetoothDriveCollector.invoke accepts,
 * or null when any condition fails.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.DashboardVehicleNavigationFallbackScope
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.vehicleble.StoredPairingStatus
import com.telnovel.tesla.vehicleble.StoredVehicleKey

internal class NavigationSessionResolver(private val model: MainViewModel) {
    operator fun invoke(
        state: AccountRepositoryState,
        snapshot: MembershipSnapshot,
        themeRequirements: Set<ThemeDataRequirement>,
        navigationScope: Pair<Boolean, DashboardVehicleNavigationFallbackScope?>,
        selectedVehicle: StoredVehicleKey?,
    ): Triple<SessionKey, String?, String?>? {
        val (allowCachedDestination, cachedDestination) = navigationScope
        val accountSnapshot = state.accountSnapshotOrNull()?.account
        val accountSession = accountSnapshot?.toSessionKey(model.environmentName)
        // The cached destination counts only if it was recorded for this exact session, issuer and
        // authorization generation and the theme needs NAVIGATION. Any change to the authorization
        // generation voids it.
        val cachedDestinationScoped = cachedDestination != null &&
            accountSession != null &&
            accountSnapshot != null &&
            cachedDestination.session == accountSession &&
            cachedDestination.issuer == accountSnapshot.teslaIssuer &&
            cachedDestination.authorizationGeneration == accountSnapshot.authorizationGeneration &&
            ThemeDataRequirement.NAVIGATION in themeRequirements
        // allowCachedDestination is required on both paths. Beyond that, either the scoped cache
        // holds, or the account can issue commands, membership is ACTIVE or TRIAL and one of four
        // requirements is present. The selected vehicle must also be PAIRED with the same VIN.
        // Example: a TRIAL membership with {SPEED} and a command-capable account gives a session.
        // A null selectedVehicle gives null, since null?.vin never equals the VIN.
        val session = accountSession?.takeIf {
            allowCachedDestination &&
                (
                    cachedDestinationScoped ||
                        (
                            accountSnapshot != null &&
                                accountSnapshot.canIssueVehicleCommands &&
                                snapshot.state in setOf(MembershipState.ACTIVE, MembershipState.TRIAL) &&
                                themeRequirements.any {
                                    it == ThemeDataRequirement.SPEED ||
                                        it == ThemeDataRequirement.VEHICLE ||
                                        it == ThemeDataRequirement.CURRENT_TRIP ||
                                        it == ThemeDataRequirement.NAVIGATION
                                }
                            )
                    ) &&
                selectedVehicle?.vin == it.vin &&
                selectedVehicle?.pairingStatus == StoredPairingStatus.PAIRED
        }
        // The issuer and generation come from the same snapshot as the session, so later
        // comparisons use consistent values.
        return session?.let { Triple(it, accountSnapshot?.teslaIssuer, accountSnapshot?.authorizationGeneration) }
    }
}
