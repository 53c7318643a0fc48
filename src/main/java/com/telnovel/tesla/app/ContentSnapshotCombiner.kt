/*
 * Builds the displayed content snapshot from the live one by putting in the memberships, app
 * config and profile membership inputs, and attaching the factory configuration only when its VIN
 * equals the account's selected VIN, else null.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.SessionSnapshot
import com.telnovel.tesla.model.VehicleFactoryConfiguration

internal fun combineContentSnapshot(
    liveSnapshot: ContentSnapshot,
    memberships: MembershipSnapshot,
    config: AppConfigSnapshot,
    factoryConfiguration: VehicleFactoryConfiguration?,
    profileMembershipInputs: ProfileMembershipInputs,
): ContentSnapshot = liveSnapshot.copy(
    session = liveSnapshot.session.copy(membership = memberships),
    appConfig = config,
    vehicleConfiguration = factoryConfiguration
        ?.takeIf { it.vin == liveSnapshot.session.account.selectedVin },
    profileMembership = profileMembershipInputs,
)
