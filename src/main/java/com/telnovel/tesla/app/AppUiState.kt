/*
 * Holds the app's whole screen state as one immutable snapshot, covering navigation, account and
 * membership, vehicle data and configuration, trips and charging, address search, Bluetooth
 * pairing and keys, remote control, notifications and home-page cards. Because it is a data class,
 * equality and copy are generated from every constructor property, so an update means building a
 * new instance with copy instead of changing a field in place.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.PushNotificationPreferencesState
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountVehicleSnapshot
import com.telnovel.tesla.model.ChargingSummary
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.TripAggregate
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.model.VehicleFactoryConfiguration
import com.telnovel.tesla.model.VehicleSettingsState
import com.telnovel.tesla.model.VehicleSnapshot
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.StoredVehicleKey
import com.telnovel.tesla.vehicleble.VehiclePairingState

/**
 * Properties without defaults must be supplied whenever a state is built. Defaulted ones such as
 * accountRestored sit between required ones, so a caller that leaves them out has to pass the
 * later arguments by name. Loading flags, nullable error strings and nullable values like vehicle,
 * storedVehicleKey and vehicleControlCatalog are separate properties, and this class has no init
 * checks tying them together. Being internal, the type is visible only inside its module.
 */
internal data class AppUiState(
    val selectedDestination: AppDestination,
    val routeStack: List<AppRoute>,
    val account: AccountSnapshot,
    val accountVehicles: List<AccountVehicleSnapshot>,
    val accountErrorMessage: String?,
    val accountRefreshAvailable: Boolean,
    val accountLoading: Boolean,
    val accountRestored: Boolean = false,
    val accountPreviouslyConnected: Boolean = false,
    val accountSwitchingVin: String?,
    val accountDisconnecting: Boolean,
    val membership: MembershipSnapshot,
    val vehicle: VehicleSnapshot?,
    val themeData: ThemeDataSnapshot,
    val trips: TripAggregate,
    val charging: ChargingSummary,
    val settings: LocalSettingsSnapshot,
    val previewSpeedKilometersPerHour: Double,
    val oauthState: TeslaOAuthUiState,
    val oauthErrorMessage: String?,
    val addressSearch: AddressSearchUiState,
    val addressDetailMap: AddressDetailMapUiState,
    val addressTeslaSendState: AddressTeslaSendState,
    val bluetoothAvailability: BluetoothAvailability,
    val vehiclePairingState: VehiclePairingState,
    val storedVehicleKey: StoredVehicleKey?,
    val vehicleControlCatalog: VehicleControlCatalog?,
    val vehicleControlCatalogLoading: Boolean,
    val vehicleControlCatalogError: String?,
    val vehicleControlExecutionState: VehicleControlExecutionState,
    val vehicleSettings: VehicleSettingsState = VehicleSettingsState.NotLoaded,
    val pushNotificationPreferences: PushNotificationPreferencesState = PushNotificationPreferencesState(),
    val homeCards: HomeCardsUiState,
    /** 数据中心汇总；与 [vehicle] 分开保存。 */
    val dataCenter: DataCenterUiState = DataCenterUiState(),
    val appConfig: AppConfigSnapshot = AppConfigSnapshot(),
    /** 车辆出厂配置；与 [vehicle] 分开保存。 */
    val vehicleConfiguration: VehicleFactoryConfiguration? = null,
    /** 已保存地点的独立搜索，与 [addressSearch] 分离。 */
    val addressSavedPlaceSearch: AddressSearchUiState = AddressSearchUiState(),
    /** 主页开始/停止充电操作进行中 */
    val homeChargingActionPending: Boolean = false,
    /** 远程车控当前弹窗选择，无弹窗时为 null */
    val vehicleControlModalSelection: VehicleControlModalSelection? = null,
    /** 档案页会员信息 */
    val profileMembership: ProfileMembershipInputs = ProfileMembershipInputs(),
)
