package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountVehicleSnapshot
import com.telnovel.tesla.model.ChargingSummary
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.SessionSnapshot
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.TripAggregate
import com.telnovel.tesla.model.VehicleFactoryConfiguration

/**
 * As a data class, equality compares every
 * field, so a change in any one gives an unequal snapshot.
 */
internal data class ContentSnapshot(
    val session: SessionSnapshot,
    val accountVehicles: List<AccountVehicleSnapshot>,
    val accountErrorMessage: String?,
    val accountRefreshAvailable: Boolean,
    val accountLoading: Boolean,
    val accountRestored: Boolean,
    val accountPreviouslyConnected: Boolean,
    val accountSwitchingVin: String?,
    val accountDisconnecting: Boolean,
    val themeData: ThemeDataSnapshot,
    val trips: TripAggregate,
    val charging: ChargingSummary,
    val settings: LocalSettingsSnapshot,
    val appConfig: AppConfigSnapshot,
    val vehicleConfiguration: VehicleFactoryConfiguration? = null,
    val profileMembership: ProfileMembershipInputs = ProfileMembershipInputs()
)
