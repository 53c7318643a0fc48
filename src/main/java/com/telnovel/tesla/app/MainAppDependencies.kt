/*
 * Groups the repositories, API clients, launchers and configuration strings the main app uses into
 * one value with read-only properties, so they can be built in one place and passed around
 * together. Many members are nullable, so code that reads them has to handle a missing dependency.
 * The last six parameters have defaults (null, or a no-op lambda), so callers that lack those
 * dependencies can leave them out.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.AddressSearchHistoryStore
import com.telnovel.tesla.data.AddressSearchRepository
import com.telnovel.tesla.data.BatteryRepository
import com.telnovel.tesla.data.ChargingHistoryRepository
import com.telnovel.tesla.data.ChargingReferenceTariffRepository
import com.telnovel.tesla.data.ConfirmedVinMembershipCache
import com.telnovel.tesla.data.DashboardTeslaMediaCache
import com.telnovel.tesla.data.DeviceLocationRepository
import com.telnovel.tesla.data.LiveThemeDataRepository
import com.telnovel.tesla.data.ExternalNavigationLauncher
import com.telnovel.tesla.data.MembershipRepository
import com.telnovel.tesla.data.PushNotificationPreferencesRepository
import com.telnovel.tesla.data.TeslaAccountRepository
import com.telnovel.tesla.data.TeslaNavigationRepository
import com.telnovel.tesla.data.TripHistoryRepository
import com.telnovel.tesla.data.VehicleCommandRepository
import com.telnovel.tesla.data.VehicleLocationRepository
import com.telnovel.tesla.data.VehicleSettingsRepository
import com.telnovel.tesla.data.VehicleWrapSubmissionRepository
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.vehiclemanagement.TeslaOAuthCoordinator

/**
 * Being a data class, it gets equals, hashCode, toString and copy built from every constructor
 * property, and copy can swap a single dependency while keeping the rest. Because
 * retireTeslaRequests defaults to an empty lambda, it can always be invoked, even when no cleanup
 * action was supplied. The internal modifier limits use to this module.
 */
internal data class MainAppDependencies(
    val accountRepository: TeslaAccountRepository,
    val navigationRepository: TeslaNavigationRepository,
    val addressSearchRepository: AddressSearchRepository,
    val addressSearchHistoryStore: AddressSearchHistoryStore,
    val locationRepository: DeviceLocationRepository,
    val navigationLauncher: ExternalNavigationLauncher,
    val oauthCoordinator: TeslaOAuthCoordinator?,
    val oauthInitializationFailureMessage: String?,
    val browserLauncher: ActivityBoundTeslaOAuthBrowserLauncher,
    val commandRepository: VehicleCommandRepository?,
    val membershipRepository: MembershipRepository?,
    val chargingHistoryRepository: ChargingHistoryRepository?,
    val tripHistoryRepository: TripHistoryRepository?,
    val batteryRepository: BatteryRepository?,
    val vehicleLocationRepository: VehicleLocationRepository?,
    val vehicleSettingsRepository: VehicleSettingsRepository?,
    val vehicleWrapSubmissionRepository: VehicleWrapSubmissionRepository?,
    val notificationPreferencesRepository: PushNotificationPreferencesRepository?,
    val appConfigRepository: AppConfigRepository,
    val realtimeClient: SignedTeslaApiClient?,
    val mediaClient: TeslaApiExecutor?,
    val environmentName: String,
    val teslaProfileSlot: String,
    val dashboardMediaCache: DashboardTeslaMediaCache? = null,
    val retireTeslaRequests: () -> Unit = {},
    val bleStrategyRepository: NetworkVehicleBleStrategyRepository? = null,
    val chargingReferenceTariffRepository: ChargingReferenceTariffRepository? = null,
    val confirmedVinMembershipCache: ConfirmedVinMembershipCache? = null,
    val liveThemeDataRepository: LiveThemeDataRepository? = null,
)
