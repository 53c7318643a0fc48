/*
 * Builds the home screen's vehicle summary from four sources: battery telemetry, the control
 * catalog's state map, a stored vehicle snapshot and a live charging session. Each source is
 * dropped unless its VIN matches the selected VIN, ignoring case. For each quantity, the readings
 * are compared by timestamp through newestHomeReading. The snapshot or session fills in only when
 * no valid reading exists. The result depends only on its arguments and the given `now`, so the
 * same inputs always produce the same presentation.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.model.CurrentChargingStatus
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.model.VehicleSnapshot
import com.telnovel.tesla.vehiclelab.LabChargingState
import java.time.Duration
import java.time.Instant
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The all-default instance is what callers get when the account lacks the required scopes;
 * canToggleEnergy is true only when both a percent and a range are known.
 */
internal data class HomeVehicleSummaryPresentation(
    val batteryPercent: Int? = null,
    val chargeLimitPercent: Double? = null,
    val energyText: String? = null,
    val canToggleEnergy: Boolean = false,
    val chargingState: LabChargingState = LabChargingState.UNKNOWN,
    val chargingPowerKilowatts: Float? = null,
    val chargingEstimatedEndAt: Instant? = null,
    val statusText: String? = null,
) {
    /**
     * STARTING counts as charging, so the UI treats a session that is just starting the same as an
     * active one.
     */
    val charging: Boolean
        get() = chargingState == LabChargingState.CHARGING ||
            chargingState == LabChargingState.STARTING

    val chargingComplete: Boolean
        get() = chargingState == LabChargingState.COMPLETE
}

/**
 * A null reading loses, and a timestamped reading beats one without a timestamp. When both have no
 * time or the same time, first wins; for example, two readings at the same instant keep first.
 */
private fun <T> newestHomeReading(first: HomeReading<T>?, second: HomeReading<T>?): HomeReading<T>? {
    if (first == null) return second
    if (second == null) return first
    val firstTime = first.updatedAt ?: return if (second.updatedAt == null) first else second
    val secondTime = second.updatedAt ?: return first
    return if (secondTime > firstTime) second else first
}

internal fun resolveHomeVehicleSummary(
    account: AccountSnapshot,
    batteryStatus: BatteryStatus?,
    catalog: VehicleControlCatalog?,
    vehicle: VehicleSnapshot?,
    liveCharging: CurrentChargingStatus?,
    showsPercent: Boolean,
    speedUnit: SpeedUnitPreference,
    now: Instant
): HomeVehicleSummaryPresentation {
    // Without the scope, or for an unconnected account, every field stays at its default and no
    // source is read.
    if (!account.hasNewHomeScopes(arrayOf("vehicle_device_data"))) return HomeVehicleSummaryPresentation()
    val selectedVin = account.selectedVin.orEmpty()
    val liveBattery = batteryStatus?.takeIf { it.vin.equals(selectedVin, ignoreCase = true) }
    val liveControl = catalog?.takeIf { it.vin.equals(selectedVin, ignoreCase = true) }
    val vehicleSnapshot = vehicle?.takeIf { it.vin.equals(selectedVin, ignoreCase = true) }
    // A charging status with no session is kept, since there is no VIN to check it against.
    val activeCharging = liveCharging?.takeIf {
        val session = it.session
        session == null || session.vin.equals(selectedVin, ignoreCase = true)
    }

    // A per-field timestamp is preferred, with the whole status's updatedAt as fallback; the same
    // pattern applies to the catalog with fetchedAt.
    fun batteryReading(name: String): HomeReading<Any>? {
        val battery = liveBattery ?: return null
        return (battery.values[name] ?: return null).let {
            HomeReading(it, battery.fieldUpdatedAt[name] ?: battery.updatedAt)
        }
    }

    fun controlReading(key: String): HomeReading<Any>? {
        val catalog = liveControl ?: return null
        return (catalog.state?.get(key) ?: return null).let {
            HomeReading(it, catalog.fieldUpdatedAt[key] ?: catalog.fetchedAt)
        }
    }

    // Within one source the first valid field in list order wins; only across the two sources is
    // the newer reading chosen. Values above 100 are rejected.
    val batterySocReading = listOf("BatteryLevel", "Soc")
        .mapNotNull { batteryReading(it).validNumber(100.0) }
        .firstOrNull()
    val controlSocReading = listOf("batteryLevel", "usableBatteryLevel")
        .mapNotNull { controlReading(it).validNumber(100.0) }
        .firstOrNull()
    val socReading = newestHomeReading(batterySocReading, controlSocReading)
    // roundToInt rounds half up, so 79.5 shows as 80; the snapshot percent is used only when no
    // live reading exists.
    val remainingBatteryPercent = socReading?.value?.roundToInt()
        ?: vehicleSnapshot?.batteryPercent?.takeIf { it in 0..100 }

    val batteryLimitReading = newestHomeReading(
        batteryReading("ChargeLimitSoc").validNumber(100.0),
        controlReading("chargeLimitSoc").validNumber(100.0)
    )
    val batteryLimitPercent = batteryLimitReading?.value

    // Live range readings are reported in miles
    val rangeReading = newestHomeReading(
        listOf("RatedRange", "EstBatteryRange", "IdealBatteryRange")
            .mapNotNull { batteryReading(it).validNumber() }
            .firstOrNull(),
        listOf("ratedRangeMiles", "estimatedRangeMiles", "idealRangeMiles")
            .mapNotNull { controlReading(it).validNumber() }
            .firstOrNull()
    )
    // Converts miles to kilometres, for example 200 mi becomes 321.8688 km.
    val rangeKilometers = rangeReading?.let { it.value * 1.609344 }
        ?: vehicleSnapshot?.rangeKilometers?.takeIf { it.isFinite() && it >= 0.0 }

    val battery = when {
        // Percent wins when the user prefers it or when no range is known; otherwise range is
        // shown, e.g. 321.87 km with miles selected gives "200MI".
        remainingBatteryPercent != null && (showsPercent || rangeKilometers == null) -> "$remainingBatteryPercent%"
        rangeKilometers != null -> when (speedUnit) {
            SpeedUnitPreference.KILOMETERS_PER_HOUR -> "${rangeKilometers.roundToInt()}KM"
            SpeedUnitPreference.MILES_PER_HOUR -> "${(rangeKilometers / 1.609344).roundToInt()}MI"
        }
        else -> null
    }

    // Unlike the percent lookup, each source contributes the newest of its listed fields. The
    // session is only a fallback, and a charging session with any other state is reported as
    // CHARGING.
    val bodyState = newestHomeReading(
        listOf("ChargingState", "DetailedChargeState", "ChargeState").mapNotNull { batteryReading(it).validChargingState() }.newest(),
        listOf("chargingState", "chargeState").mapNotNull { controlReading(it).validChargingState() }.newest()
    )?.value ?: if (activeCharging?.charging == true) {
        homeChargingStateFromServerValue(activeCharging.session?.chargingState).takeIf {
            it == LabChargingState.STARTING || it == LabChargingState.CHARGING
        } ?: LabChargingState.CHARGING
    } else LabChargingState.UNKNOWN
    val isCharging = bodyState == LabChargingState.CHARGING || bodyState == LabChargingState.STARTING

    // Power is reported only while charging: newest telemetry power against the session's latest
    // power, stamped with the session's lastUpdatedAt.
    val chargingPowerKilowatts = if (isCharging) {
        newestHomeReading(
            listOf("ACChargingPower", "DCChargingPower", "ChargerPower").mapNotNull { batteryReading(it).validNumber() }.newest(),
            activeCharging?.takeIf { it.charging }?.session?.let { session ->
                session.telemetry.latestPowerKilowatts?.takeIf { it.isFinite() && it >= 0.0 }?.let { HomeReading(it, session.lastUpdatedAt) }
            }
        )?.value?.toFloat()
    } else null

    // Precedence is session end time, then the catalog's ISO-8601 string, then an estimate derived
    // from telemetry.
    val chargingEstimatedEndAt = if (isCharging) {
        activeCharging?.takeIf { it.charging }?.session?.estimatedEndAt
            ?: liveControl?.state?.get("chargingEstimatedEndAt").asHomeInstant()
            ?: batteryChargingEstimatedEndAt(liveBattery, now)
    } else null

    // The catalog gear is used only when it is a String; otherwise the snapshot gear is used.
    val gear = ((liveControl?.state?.get("gear") as? String) ?: vehicleSnapshot?.gear)?.trim()?.uppercase()
    val sleepState = liveControl?.connectivityState?.trim()?.lowercase()
    // Charging text takes priority over the asleep/offline text, which takes priority over the
    // parked text.
    val status = when {
        isCharging -> formatHomeChargeRemaining(chargingEstimatedEndAt, now)
        sleepState == "asleep" || sleepState == "offline" -> "已休眠"
        gear == "P" -> "已驻车"
        else -> null
    }
    val hasPercentAndRange = remainingBatteryPercent != null && rangeKilometers != null

    return HomeVehicleSummaryPresentation(
        remainingBatteryPercent,
        batteryLimitPercent,
        battery,
        hasPercentAndRange,
        bodyState,
        chargingPowerKilowatts,
        chargingEstimatedEndAt,
        status
    )
}

/**
 * Folds left through newestHomeReading, so on equal timestamps the earlier list entry is kept.
 */
private fun <T> List<HomeReading<T>>.newest(): HomeReading<T>? {
    var newest: HomeReading<T>? = null
    for (reading in this) {
        newest = newestHomeReading(newest, reading)
    }
    return newest
}

/**
 * Rejects non-numbers, NaN, infinities, negatives and values above maximum; e.g. 101 with maximum
 * 100 yields null.
 */
private fun HomeReading<Any>?.validNumber(maximum: Double = Double.MAX_VALUE): HomeReading<Double>? {
    if (this == null) return null
    val number = (value as? Number)?.toDouble() ?: return null
    if (!number.isFinite() || number < 0.0 || number > maximum) return null
    return HomeReading(number, updatedAt)
}

/**
 * Unrecognised state strings are dropped so they cannot outrank a valid older reading.
 */
private fun HomeReading<Any>?.validChargingState(): HomeReading<LabChargingState>? {
    if (this == null) return null
    val state = homeChargingStateFromServerValue(value as? String)
    if (state == LabChargingState.UNKNOWN) return null
    return HomeReading(state, updatedAt)
}

internal fun homeChargingStateFromServerValue(value: String?): LabChargingState {
    // "DetailedChargeState_Charging" normalises to "detailedchargestatecharging" and then to
    // "charging". The longer prefix is removed first so the shorter one does not leave "detailed"
    // behind.
    val key = value?.trim()?.lowercase()?.replace("_", "")?.removePrefix("detailedchargestate")?.removePrefix("chargestate")
    return when (key) {
        "disconnected" -> LabChargingState.DISCONNECTED
        "nopower" -> LabChargingState.NO_POWER
        "starting" -> LabChargingState.STARTING
        "charging" -> LabChargingState.CHARGING
        "complete" -> LabChargingState.COMPLETE
        "stopped" -> LabChargingState.STOPPED
        else -> LabChargingState.UNKNOWN
    }
}

private fun Any?.asHomeInstant(): Instant? =
    (this as? String)?.let { runCatching { Instant.parse(it) }.getOrNull() }

private fun batteryChargingEstimatedEndAt(battery: BatteryStatus?, now: Instant): Instant? {
    if (battery == null) return null
    // Hours until the charge limit is reached
    val hoursToFull = (battery.values["TimeToFullCharge"] as? Number)?.toDouble()
        ?.takeIf { it.isFinite() && it > 0.0 && it <= 48.0 } ?: return null
    // Without a per-field timestamp there is no instant to count from, so no estimate is made.
    val timeReading = battery.fieldUpdatedAt["TimeToFullCharge"] ?: return null
    val stateReading = listOf("ChargingState", "DetailedChargeState", "ChargeState")
        .firstNotNullOfOrNull { field -> battery.fieldUpdatedAt[field] }
    // An estimate reported well before the latest charging state change is stale
    if (stateReading != null && timeReading.isBefore(stateReading.minusSeconds(30L))) return null
    val eventAgeMillis = Duration.between(timeReading, now).toMillis()
    // The reading must be at most 15 minutes old, with 5 seconds of tolerance for clock skew.
    if (eventAgeMillis !in -5_000L..900_000L) return null
    // For example, 1.5 h adds 5,400,000 ms to the reading time; an end time already past yields
    // null.
    return timeReading.plusMillis((hoursToFull * 3_600_000).toLong()).takeIf { it.isAfter(now) }
}

internal fun formatHomeChargeRemaining(endAt: Instant?, now: Instant): String {
    // Minutes round up with a floor of 1, so 30 s shows as 1 minute and 61.2 minutes shows as 1
    // hour 2 minutes.
    if (endAt == null || !endAt.isAfter(now)) return "充电中"
    val totalMinutes = ceil(Duration.between(now, endAt).toMillis() / 60_000.0).toLong().coerceAtLeast(1L)
    return if (totalMinutes >= 60L) {
        "还差${totalMinutes / 60L}小时${totalMinutes % 60L}分达到充电限值"
    } else "还差${totalMinutes}分达到充电限值"
}

/**
 * With requiresVehicle false the VIN check is skipped; every listed scope must be granted.
 */
internal fun AccountSnapshot.hasNewHomeScopes(
    scopes: Array<String>,
    requiresVehicle: Boolean = true
): Boolean = status == AccountStatus.CONNECTED &&
    !requiresDeviceAuthorization &&
    !teslaIssuer.isNullOrBlank() &&
    (!requiresVehicle || !selectedVin.isNullOrBlank()) &&
    scopes.all { it in grantedScopes }
