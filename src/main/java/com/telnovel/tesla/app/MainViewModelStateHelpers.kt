/*
 * Top-level helpers that turn the account repository state, vehicle settings state and data center
 * UI state into the values a view model needs. These include session keys, cache owners,
 * authorization checks, merged charging lists, period anchors and user-facing labels. Many helpers
 * read the cached account snapshot through accountSnapshotOrNull, so a Loading or Error state
 * still answers from its previous snapshot. Ready states that are disconnecting or switching VIN
 * produce no owner or VIN, and Error states are judged by their reason code. None of the functions
 * hold state, so they can be called in any order.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.DeviceLocationException
import com.telnovel.tesla.data.ExternalNavigationProvider
import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.data.TripHistoryCacheOwner
import com.telnovel.tesla.data.deniesVehicleSettingsAccess
import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.SessionSnapshot
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.VehicleSettingsSnapshot
import com.telnovel.tesla.model.VehicleSettingsState
import com.telnovel.tesla.model.VehicleSnapshot
import com.telnovel.tesla.vehicleble.StoredPairingStatus
import com.telnovel.tesla.vehicleble.StoredVehicleKey

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

internal const val VehicleControlCatalogSettlementTimeoutMilliseconds: Long = 30_000L

internal fun resolvePairedVehicleConnectionVin(
    repositoryState: AccountRepositoryState,
    locallySelectedVin: String?,
    storedKey: (String) -> StoredVehicleKey?,
): String? {
    // While the account is disconnecting, no paired connection is offered, whatever the stored key
    // says.
    if (repositoryState is AccountRepositoryState.Ready && repositoryState.disconnecting) return null
    // A loaded account snapshot always wins over the local selection, even when it has no selected VIN.
    val snapshot = repositoryState.accountSnapshotOrNull()
    val vin = if (snapshot != null) snapshot.account.selectedVin else locallySelectedVin
    // The VIN is trimmed and upper-cased before the key lookup, so " abc " is looked up as "ABC".
    // A VIN whose stored key is missing or not PAIRED yields null.
    return vin?.trim()?.uppercase()?.takeIf {
        storedKey(it)?.pairingStatus == StoredPairingStatus.PAIRED
    }
}

/**
 * Builds the session identity only when the subject is non-blank and the selected VIN, once
 * upper-cased, is 17 characters of digits and letters other than I, O and Q.
 */
internal fun AccountSnapshot.toSessionKey(environmentName: String): SessionKey? {
    val subject = teslaSubject?.takeIf { it.isNotBlank() } ?: return null
    val vin = selectedVin
        ?.uppercase()
        ?.takeIf { it.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$")) }
        ?: return null
    // For example, a generation of "42" gives 42, and a null generation gives 0. A hash of -1
    // masked with 0x7fffffff gives 2147483647.
    val generation = authorizationGeneration
    // Non-numeric generations fall back to a non-negative hash of the generation string.
    val generationId = generation?.toLongOrNull()
        ?: generation?.hashCode()?.toLong()?.and(0x7fff_ffffL)
        ?: 0L
    return SessionKey(environmentName, subject, vin, generationId)
}

private fun DataCenterUiState.hasVisibleTripList(): Boolean =
    tripRecordingEnabled &&
        offlineWidgetTrips == null &&
        activeDetailRoute == null &&
        selectedSection == DataCenterSection.TRIPS

/**
 * Maps known command action codes to short Chinese labels. Any other code is returned unchanged,
 * so unknown actions still show their raw name.
 */
private fun vehicleControlDisplayName(action: String): String = when (action) {
    "unlock_vehicle" -> "解锁"
    "lock_vehicle" -> "车锁"
    "open_front_trunk" -> "前备箱"
    "open_rear_trunk" -> "后备箱"
    "charge_start", "charge_stop" -> "充电"
    "set_charge_limit" -> "充电上限"
    "start_climate", "stop_climate" -> "空调"
    "set_sentry_mode" -> "哨兵"
    else -> action
}

/**
 * Every account needs the vehicle_device_data scope. When charging is true it also needs
 * vehicle_charging_cmds, so the charging variant is strictly narrower than the battery variant.
 */
internal fun AccountSnapshot.hasDataCenterAuthorization(charging: Boolean): Boolean =
    status == AccountStatus.CONNECTED &&
        !requiresDeviceAuthorization &&
        !teslaSubject.isNullOrBlank() &&
        !selectedVin.isNullOrBlank() &&
        "vehicle_device_data" in grantedScopes &&
        (!charging || "vehicle_charging_cmds" in grantedScopes)

internal fun AccountSnapshot.hasHomeBatteryAuthorization(): Boolean =
    hasDataCenterAuthorization(charging = false)

private fun AccountSnapshot.hasHomeChargingAuthorization(): Boolean =
    hasDataCenterAuthorization(charging = true)

/**
 * The result is null when the account fails canShowTeslaSettings, has no valid session key or has
 * a blank issuer. The early return inside the argument list abandons the whole construction.
 */
internal fun AccountSnapshot.vehicleSettingsOwner(environmentName: String): TripHistoryCacheOwner? {
    if (!canShowTeslaSettings(this)) return null
    val key = toSessionKey(environmentName) ?: return null
    return TripHistoryCacheOwner(
        key,
        teslaIssuer?.takeIf(String::isNotBlank) ?: return null,
        authorizationGeneration.orEmpty(),
    )
}

internal fun AccountRepositoryState.Ready.vehicleSettingsOwner(
    environmentName: String,
): TripHistoryCacheOwner? {
    // No settings owner exists mid-disconnect or mid-switch, so cached settings are not tied to a
    // VIN that is about to change.
    if (disconnecting || switchingVin != null) return null
    return value.account.vehicleSettingsOwner(environmentName)
}

internal fun AccountSnapshot.profileVinMembershipOwner(environment: String): TripHistoryCacheOwner? {
    if (
        status != AccountStatus.CONNECTED ||
        requiresDeviceAuthorization ||
        teslaIssuer.isNullOrBlank() ||
        authorizationGeneration.isNullOrBlank()
    ) {
        return null
    }
    return TripHistoryCacheOwner(
        toSessionKey(environment) ?: return null,
        teslaIssuer,
        authorizationGeneration,
    )
}

internal fun AccountRepositoryState.profileVinMembershipOwner(environment: String): TripHistoryCacheOwner? {
    if (this is AccountRepositoryState.Ready && (disconnecting || switchingVin != null)) return null
    // Only errors that permit the fallback keep the cached owner.
    if (this is AccountRepositoryState.Error && !reasonCode.permitsProfileVinMembershipFallback()) return null
    val snapshot = accountSnapshotOrNull() ?: return null
    val owner = snapshot.account.profileVinMembershipOwner(environment) ?: return null
    // The owner's VIN must also appear in the snapshot's vehicle list, compared
    // case-insensitively. Otherwise membership cannot be vouched for.
    if (snapshot.vehicles.none { it.vin.equals(owner.session.vin, ignoreCase = true) }) return null
    return owner
}

/**
 * Widens the offline-widget rule with "http_503". A null code passes only if
 * permitsOfflineWidgetTrips accepts it.
 */
internal fun String?.permitsProfileVinMembershipFallback(): Boolean =
    permitsOfflineWidgetTrips() || this == "http_503"

/**
 * Restoration applies only while there is no cached snapshot: either loading, or failed with a
 * code that permits the fallback.
 */
internal fun AccountRepositoryState.canRestoreProfileVinMembership(): Boolean =
    (
        this is AccountRepositoryState.Loading ||
            (this is AccountRepositoryState.Error && reasonCode.permitsProfileVinMembershipFallback())
        ) &&
        accountSnapshotOrNull() == null

internal fun AccountRepositoryState.needsProfileVinMembershipInvalidation(
    owner: TripHistoryCacheOwner?,
): Boolean = when (this) {
    AccountRepositoryState.NotLoaded -> false
    is AccountRepositoryState.Loading -> previous != null && owner == null
    is AccountRepositoryState.Ready -> owner == null
    is AccountRepositoryState.Error ->
        reasonCode.deniesVehicleSettingsAccess() ||
            reasonCode == "selected_vin_mismatch" ||
            (previous != null && !reasonCode.permitsProfileVinMembershipFallback())
}

/**
 * Ready and NotLoaded never qualify. Loading qualifies only when no reason is given. Error
 * qualifies only when the given reason equals its own code and that code permits the fallback, the
 * same test as permitsProfileVinMembershipFallback.
 */
internal fun AccountRepositoryState.canShowUnverifiedVehicleSettings(reason: String?): Boolean {
    when (this) {
        is AccountRepositoryState.Loading -> if (reason != null) return false
        is AccountRepositoryState.Error -> if (
            reason != reasonCode ||
            !(reasonCode.permitsOfflineWidgetTrips() || reasonCode == "http_503")
        ) {
            return false
        }
        else -> return false
    }
    // A cached account that cannot show Tesla settings keeps them hidden.
    accountSnapshotOrNull()?.account?.let { account ->
        if (!canShowTeslaSettings(account)) return false
    }
    // Reached with no cached account as well, so a Loading state with no previous snapshot and a
    // null reason returns true.
    return true
}

internal fun VehicleSettingsState.cachedVinOrNull(): String? = when (this) {
    is VehicleSettingsState.Loading -> cachedVin
    is VehicleSettingsState.Error -> cachedVin
    else -> null
}

/**
 * Loading and Error fall back to their previous snapshot, so the data center keeps showing the
 * last loaded settings during a refresh or after a failure.
 */
internal fun VehicleSettingsState.dataCenterSnapshotOrNull(): VehicleSettingsSnapshot? = when (this) {
    is VehicleSettingsState.Ready -> value
    is VehicleSettingsState.Loading -> previous
    is VehicleSettingsState.Error -> previous
    VehicleSettingsState.NotLoaded -> null
}

private fun AccountSnapshot.hasHomeFinderAuthorization(): Boolean =
    status == AccountStatus.CONNECTED &&
        !requiresDeviceAuthorization &&
        !teslaSubject.isNullOrBlank() &&
        !selectedVin.isNullOrBlank() &&
        "vehicle_device_data" in grantedScopes &&
        "vehicle_location" in grantedScopes

/**
 * Offsets count whole periods from the current one in the given zone. For example, WEEK with
 * offset -1 on a Wednesday gives the Monday of the prior week, and MONTH with -2 gives the first
 * day two months back. TOTAL has no anchor.
 */
internal fun dataCenterAnchor(period: TripPeriod, offset: Int, zoneId: ZoneId): LocalDate? {
    val today = LocalDate.now(zoneId)
    return when (period) {
        TripPeriod.DAY -> today.plusDays(offset.toLong())
        TripPeriod.WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(offset.toLong())
        TripPeriod.MONTH -> today.withDayOfMonth(1).plusMonths(offset.toLong())
        TripPeriod.YEAR -> today.withDayOfYear(1).plusYears(offset.toLong())
        TripPeriod.TOTAL -> null
    }
}

internal fun mergeCurrentChargingSamples(
    durableSamples: List<ChargingSample>,
    liveSample: ChargingSample?,
): List<ChargingSample> {
    // Samples with a positive ID are deduplicated by ID, and associateBy keeps the last sample for
    // each ID.
    val bySampleId = durableSamples
        .filter { it.sampleId > 0L }
        .associateBy { it.sampleId }
    val withoutDurableAnonymous = durableSamples
        .filter { it.sampleId <= 0L }
        .toMutableList()
    // A live sample replaces every earlier anonymous sample whose source is "live", so at most one
    // anonymous live point remains. Positive-ID samples are untouched even if their source is
    // "live".
    liveSample?.let { live ->
        withoutDurableAnonymous.removeAll { it.source == "live" }
        withoutDurableAnonymous += live
    }
    // The merged list is ordered by sample time, falling back to receipt time, with the sample ID
    // breaking ties.
    return (bySampleId.values + withoutDurableAnonymous).sortedWith(
        compareBy<ChargingSample> { it.sampledAt ?: it.receivedAt }
            .thenBy { it.sampleId },
    )
}

internal fun AppRoute.toPendingDataCenterDestinationOrNull(): PendingDataCenterDestination? = when (this) {
    AppRoute.Trips -> PendingDataCenterDestination(
        section = DataCenterSection.TRIPS,
    )
    is AppRoute.TripsRequest -> PendingDataCenterDestination(
        section = DataCenterSection.TRIPS,
        tripPeriod = period,
        tripOffset = offset.coerceAtMost(0).takeIf { period != TripPeriod.TOTAL } ?: 0,
    )
    is AppRoute.TripDetail -> PendingDataCenterDestination(
        section = DataCenterSection.TRIPS,
        tripId = tripId,
        requestedVin = requestedVin,
        detailSource = source,
    )
    AppRoute.ChargingHistory -> PendingDataCenterDestination(
        section = DataCenterSection.CHARGING,
    )
    is AppRoute.ChargingHistoryRequest -> PendingDataCenterDestination(
        section = DataCenterSection.CHARGING,
        chargingPeriod = period,
        chargingOffset = offset.coerceAtMost(0),
    )
    is AppRoute.ChargingSessionDetail -> PendingDataCenterDestination(
        section = DataCenterSection.CHARGING,
        chargingSessionId = sessionId,
        requestedVin = requestedVin,
        detailSource = source,
    )
    else -> null
}

internal fun DataCenterUiState.mergedChargingSessions(): List<ChargingEvent> {
    // The in-progress session is added only on today's DAY view, the one place it belongs.
    val currentSession = chargingCurrentSession.takeIf {
        chargingPeriod == ChargingPeriod.DAY && chargingOffset == 0
    }
    return (
        chargingSessions +
            listOfNotNull(currentSession)
        )
        .associateBy { it.eventId }
        .values
        .sortedByDescending { it.startedAt ?: Instant.EPOCH }
}

internal fun DataCenterUiState.completedChargingSession(sessionId: String): ChargingEvent? {
    // Answers only once charging content is loaded and not refreshing, and only for sessions that
    // are no longer charging.
    if (chargingPhase != ChargingContentPhase.CONTENT || chargingRefreshing) return null
    return mergedChargingSessions().firstOrNull { it.eventId == sessionId && !it.charging }
}

/**
 * Only TeslaRepositoryException carries a reason code. Every other throwable, or that exception
 * with a null code, yields the fallback.
 */
internal fun Throwable.safeTeslaReason(fallback: String): String =
    (this as? TeslaRepositoryException)?.reasonCode ?: fallback

internal fun ExternalNavigationProvider.finderDisplayName(): String = when (this) {
    ExternalNavigationProvider.SYSTEM -> "系统地图"
    ExternalNavigationProvider.GOOGLE_MAPS -> "Google 地图"
    ExternalNavigationProvider.AMAP -> "高德地图"
    ExternalNavigationProvider.BAIDU -> "百度地图"
}

/**
 * Uses the device's default zone. The result is "今天 HH:mm" for today, "昨天 HH:mm" for yesterday,
 * and otherwise a month/day date without a year, such as "3/7 14:30".
 */
internal fun Instant.finderTimeLabel(): String {
    val zone = ZoneId.systemDefault()
    val zoned = atZone(zone)
    val today = LocalDate.now(zone)
    val date = zoned.toLocalDate()
    val day = when (date) {
        today -> "今天"
        today.minusDays(1) -> "昨天"
        else -> zoned.format(DateTimeFormatter.ofPattern("M/d"))
    }
    return "$day ${zoned.format(DateTimeFormatter.ofPattern("HH:mm"))}"
}

/**
 * Places without a usable ID are identified by name plus coordinate and coordinate system, so two
 * entries with the same values collapse to one key.
 */
internal fun AddressPlace.identityKey(): String =
    id?.takeIf(String::isNotBlank) ?: "$name|${coordinate.latitude}|${coordinate.longitude}|${coordinate.system}"

internal fun Throwable.addressErrorMessage(): String = when (this) {
    is DeviceLocationException -> when (reasonCode) {
        "location_permission_required", "precise_location_permission_required" ->
            "需要精确定位权限才能获取当前位置。请在系统设置中开启精确位置。"
        "location_service_disabled" -> "系统定位服务已关闭。"
        "precise_location_unavailable" -> "暂时没有获得足够精确的位置，请到室外或稍后重试。"
        "location_timeout" -> "获取当前位置超时，请稍后重试。"
        else -> "当前位置暂不可用，请稍后重试。"
    }
    is TeslaRepositoryException -> when {
        reasonCode == "device_key_initialization_failed" -> "设备安全密钥不可用，无法请求地图服务。"
        reasonCode == "http_401" -> "地图请求安全校验失败，请重新打开页面后重试。"
        reasonCode == "http_429" -> "地图请求过于频繁，请稍后重试。"
        // Order matters: a code starting with "http_5" gets the service-unavailable text even if
        // it also contains "map_proxy_not_configured".
        reasonCode.startsWith("http_5") -> "地图服务暂不可用，请稍后重试。"
        reasonCode.contains("map_proxy_not_configured") -> "地图代理尚未配置。"
        else -> "地图数据加载失败，请稍后重试。"
    }
    is IllegalArgumentException -> "地图请求参数无效。"
    else -> "网络连接失败，请检查网络后重试。"
}

internal fun AccountRepositoryState.accountSnapshotOrNull(): AccountRepositorySnapshot? = when (this) {
    AccountRepositoryState.NotLoaded -> null
    is AccountRepositoryState.Loading -> previous
    is AccountRepositoryState.Ready -> value
    is AccountRepositoryState.Error -> previous
}

/**
 * A null code is never an authorization failure. The "device_auth_" prefix covers a whole family
 * of codes.
 */
internal fun String?.isTeslaNavigationAuthorizationFailure(): Boolean =
    this == "tesla_command_reauth_required" || this?.startsWith("device_auth_") == true

/**
 * When a phone session user ID exists, login is never required. Otherwise any missing,
 * disconnected, device-bound, issuer-less or under-scoped account requires it, as does a forced
 * reauthorization.
 */
internal fun teslaAuthorizationNeedsLogin(
    route: AppRoute.VehicleAuthorization,
    account: AccountSnapshot?,
    phoneSessionUserId: String?,
): Boolean = phoneSessionUserId == null &&
    (
        route.forceReauthorization ||
            account == null ||
            account.status != AccountStatus.CONNECTED ||
            account.requiresDeviceAuthorization ||
            account.teslaIssuer.isNullOrBlank() ||
            account.missingScopes.isNotEmpty() ||
            !account.grantedScopes.containsAll(route.requiredScopes)
        )

/**
 * Several callback and pending-state codes share one message. Unknown codes are shown with their
 * raw value in parentheses.
 */
internal fun oauthErrorText(reasonCode: String): String = when (reasonCode) {
    "app_login_required" -> "请先登录毛豆账号，再授权 Tesla。"
    "oauth_start_failed" -> "无法准备 Tesla 授权请求，请稍后重试。"
    "oauth_authorization_generation_mismatch", "oauth_account_identity_mismatch" -> "授权账号校验失败，请取消后重新发起授权。"
    "oauth_selected_vin_mismatch" -> "授权账号不包含当前车辆，请选择正确的 Tesla 账号。"
    "oauth_start_url_failed" -> "无法准备 Tesla 授权请求，请稍后重试。"
    "oauth_login_ticket_unavailable" -> "暂时无法验证毛豆账号，请重试。"
    "oauth_account_not_ready" -> "授权确认暂未完成，请稍后重试。"
    "oauth_confirmation_expired" -> "上次授权确认已失效，请重新点击去授权。"
    "oauth_callback_origin_invalid" -> "授权回调格式无效，未接受该结果。"
    "oauth_callback_query_invalid" -> "授权回调格式无效，未接受该结果。"
    "oauth_callback_duplicate_parameter" -> "授权回调格式无效，未接受该结果。"
    "oauth_callback_fields_invalid" -> "授权回调格式无效，未接受该结果。"
    "oauth_callback_confirmation_invalid" -> "授权回调格式无效，未接受该结果。"
    "oauth_callback_confirmation_missing" -> "授权回调格式无效，未接受该结果。"
    "oauth_state_mismatch" -> "授权回调安全校验失败；原授权仍在等待，请返回浏览器完成正确流程。"
    "oauth_required_scopes_missing" -> "Tesla 未授予功能所需权限，请重新授权并勾选完整权限。"
    "oauth_browser_unavailable" -> "无法打开安全浏览器，请检查系统浏览器后重试。"
    "oauth_pending_update_failed" -> "本地授权状态更新失败，请重新启动 App 后重试。"
    "oauth_pending_clear_failed" -> "本地授权状态更新失败，请重新启动 App 后重试。"
    else -> "Tesla 授权失败（$reasonCode）。"
}

internal fun AccountRepositoryState.toAccountContent(): AccountContent {
    val snapshot = when (this) {
        AccountRepositoryState.NotLoaded -> null
        is AccountRepositoryState.Loading -> previous
        is AccountRepositoryState.Ready -> value
        is AccountRepositoryState.Error -> previous
    }
    // Without a cached snapshot, a placeholder account is built: FAILED for Error states and
    // DISCONNECTED otherwise, with no subject, no VIN and empty scope sets.
    val account = snapshot?.account ?: AccountSnapshot(
        if (this is AccountRepositoryState.Error) AccountStatus.FAILED else AccountStatus.DISCONNECTED,
        null,
        null,
        emptySet(),
        emptySet(),
    )
    val session = SessionSnapshot(
        account,
        snapshot?.selectedVehicleSnapshot(),
    )
    // The fourth argument is false only for the "device_key_initialization_failed" error. The
    // sixth is true when Ready or whenever a cached snapshot exists. The switching VIN and
    // disconnecting values come only from Ready.
    return AccountContent(
        session,
        snapshot?.vehicles ?: emptyList(),
        (this as? AccountRepositoryState.Error)?.reasonCode,
        (this as? AccountRepositoryState.Error)?.reasonCode != "device_key_initialization_failed",
        this is AccountRepositoryState.Loading,
        this is AccountRepositoryState.Ready || snapshot != null,
        (this as? AccountRepositoryState.Ready)?.switchingVin,
        (this as? AccountRepositoryState.Ready)?.disconnecting ?: false,
    )
}

/**
 * The selected VIN is matched case-sensitively against the vehicle list. The name falls back from
 * a non-blank vehicle name, to the account name, to the VIN itself. The snapshot's update time is
 * carried over, while the other vehicle fields stay null.
 */
private fun AccountRepositorySnapshot.selectedVehicleSnapshot(): VehicleSnapshot? {
    val selected = account.selectedVin ?: return null
    val vehicle = vehicles.firstOrNull { it.vin == selected }
    return VehicleSnapshot(
        vehicle?.displayName?.takeIf(String::isNotBlank) ?: account.displayName ?: selected,
        selected,
        null,
        null,
        null,
        null,
        null,
        updatedAt,
    )
}
