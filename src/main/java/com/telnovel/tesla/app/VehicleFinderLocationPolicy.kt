/*
 * Decides which phone location fix the vehicle finder may show and how to describe its quality.
 * Fixes are screened by age, 0 to 30 s, and by horizontal accuracy. FinderPhoneLocationQuality is
 * an immutable record updated by copy through beginTracking, withFix and withGnssStatus; these
 * keep the newest fix per provider, runs of poor GPS accuracy, runs of GNSS reports with no fix,
 * and a point before which GPS fixes are ignored. beginTracking must set a start time before
 * withFix records accuracy runs. finderPhoneLocationPresentation reads that record to choose flags
 * and a status text, and finderStabilizedPhoneLocation blends successive fixes using distances
 * from finderDirectionTo.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.DeviceGnssStatus
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.MapCoordinate
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Any age check that uses this limit rejects a fix older than this or with a negative age, and
 * withFix also drops stored fixes past it.
 */
private const val FinderPhoneFixMaximumAgeMilliseconds = 30_000L
/**
 * Every status stays null until tracking has run at least this long.
 */
private const val FinderLocationAcquisitionGraceMilliseconds = 30_000L
/**
 * An accepted fix older than this gets the stale-position status instead of the accuracy status.
 */
private const val FinderLocationDelayNoticeMilliseconds = 120_000L
/**
 * Successive reports further apart than this break a run, and the latest report must be at most
 * this old for a warning to count.
 */
private const val FinderGnssReportMaximumAgeMilliseconds = 10_000L
private const val FinderGnssLossConfirmationMilliseconds = 30_000L
/**
 * Both no-fix runs and poor-accuracy runs need at least this many reports, as well as their time
 * span, before they count.
 */
private const val FinderSignalConfirmationReports = 5
private const val FinderGpsAccuracyConfirmationMilliseconds = 30_000L

/**
 * Now minus read time must fall in 0..59 999, so a null time, a read time in the future or one
 * exactly 60 s old gives false.
 */
fun finderParkingReadIsRecent(now: Long, successfulReadAt: Long?): Boolean {
    return successfulReadAt != null && now - successfulReadAt in 0 until 60_000L
}

fun finderPhoneFixUsable(
    ageMilliseconds: Long,
    accuracyMeters: Double,
    maximumAccuracyMeters: Double,
): Boolean {
    // Both bounds are inclusive, so a fix exactly 30 000 ms old or exactly at the accuracy limit
    // passes, while NaN and infinite accuracy fail isFinite.
    return ageMilliseconds in 0..FinderPhoneFixMaximumAgeMilliseconds &&
        accuracyMeters.isFinite() &&
        accuracyMeters >= 0.0 &&
        accuracyMeters <= maximumAccuracyMeters
}

internal fun finderLocationAccuracyLimit(config: AppConfigSnapshot): Double {
    // A non-finite, zero or negative configured value falls back to 25 m, so the result is
    // positive and finite.
    return config.double(
        "vehicle_finder_max_horizontal_accuracy_meters",
        25.0,
    )
        .takeIf { it.isFinite() && it > 0.0 }
        ?: 25.0
}

fun DeviceLocationFix.finderAgeMilliseconds(
    now: Long,
    elapsedRealtime: Long?,
): Long {
    // Uses the elapsed-realtime difference only when both the caller and the fix supply one, else
    // wall-clock capture time; a capture time later than now gives a negative age, which every age
    // window rejects.
    return if (elapsedRealtime != null && elapsedRealtimeMilliseconds != null) {
        elapsedRealtime - elapsedRealtimeMilliseconds
    } else {
        now - capturedAt.toEpochMilli()
    }
}

fun finderDisplayPhoneFix(
    fix: DeviceLocationFix?,
    nowMilliseconds: Long,
    maximumAccuracyMeters: Double,
    nowElapsedRealtimeMilliseconds: Long? = null,
): DeviceLocationFix? {
    // Leaving out the elapsed-realtime argument makes the age use wall-clock time.
    return fix?.takeIf {
        it.coordinate.isValid &&
            finderPhoneFixUsable(
                ageMilliseconds = it.finderAgeMilliseconds(
                    nowMilliseconds,
                    nowElapsedRealtimeMilliseconds,
                ),
                accuracyMeters = it.horizontalAccuracyMeters,
                maximumAccuracyMeters = maximumAccuracyMeters,
            )
    }
}

// Starts a new tracking session, keeping the known fixes and the GPS invalidation point.
fun FinderPhoneLocationQuality.beginTracking(elapsedRealtime: Long): FinderPhoneLocationQuality {
    return copy(
        gnssStatus = null,
        noGnssFixSinceMilliseconds = null,
        noGnssFixReports = 0,
        trackingStartedAtElapsedRealtimeMilliseconds = elapsedRealtime,
        poorGpsAccuracySinceMilliseconds = null,
        poorGpsAccuracyReports = 0,
        lastGpsAccuracyReportAtMilliseconds = null,
    )
}

fun FinderPhoneLocationQuality.withFix(
    incoming: DeviceLocationFix,
    now: Long,
    elapsedRealtime: Long,
    maximumAccuracyMeters: Double = 25.0,
): FinderPhoneLocationQuality {
    // A fix that is invalid or outside the age window leaves the state unchanged.
    if (!incoming.coordinate.isValid ||
        incoming.finderAgeMilliseconds(
            now,
            elapsedRealtime,
        ) !in 0..FinderPhoneFixMaximumAgeMilliseconds
    ) return this

    val current = fixesByProvider[incoming.provider]
    // A fix must be strictly newer than the one stored for its provider, so equal ages keep the
    // stored fix.
    if (current != null &&
        incoming.finderAgeMilliseconds(
            now,
            elapsedRealtime,
        ) >= current.finderAgeMilliseconds(
            now,
            elapsedRealtime,
        )
    ) return this

    // Rebuilds the provider map without entries that have aged past 30 s, then stores the incoming
    // fix under its provider.
    val freshFixes = fixesByProvider
        .filterValues {
            it.finderAgeMilliseconds(
                now,
                elapsedRealtime,
            ) in 0..FinderPhoneFixMaximumAgeMilliseconds
        }
        .plus(incoming.provider to incoming)
    val updated = copy(fixesByProvider = freshFixes)
    // Without a tracking start time, only the fix map changes.
    val trackingStartedAt = trackingStartedAtElapsedRealtimeMilliseconds ?: return updated
    // Turns the fix's age back into an elapsed-realtime report time, e.g. elapsedRealtime 100 000
    // and age 2 000 give 98 000.
    val reportedAt = elapsedRealtime -
        incoming.finderAgeMilliseconds(
            now,
            elapsedRealtime,
        )
    // Only gps fixes reported during the current session feed the accuracy run.
    if (incoming.provider != "gps" || reportedAt < trackingStartedAt) {
        return updated
    }

    val warningAccuracy = finderLocationWarningAccuracy(maximumAccuracyMeters)
    val poorAccuracy =
        incoming.horizontalAccuracyMeters.isFinite() &&
            incoming.horizontalAccuracyMeters > warningAccuracy
    // The run goes on only if the previous gps report came 1 to 10 000 ms earlier; a longer gap,
    // or a report at the same time, restarts the run at this report.
    val continuesPoorSignal =
        poorAccuracy &&
            poorGpsAccuracySinceMilliseconds != null &&
            lastGpsAccuracyReportAtMilliseconds?.let {
                reportedAt - it in 1..FinderGnssReportMaximumAgeMilliseconds
            } == true
    // With a 25 m maximum and so a 50 m warning limit, 60 m reports 5 s apart raise the count 1,
    // 2, 3 and keep the first start time, while one 40 m report resets them to 0 and null.
    return updated.copy(
        poorGpsAccuracySinceMilliseconds = if (poorAccuracy) {
            if (continuesPoorSignal) poorGpsAccuracySinceMilliseconds else reportedAt
        } else {
            null
        },
        poorGpsAccuracyReports = if (poorAccuracy) {
            if (continuesPoorSignal) poorGpsAccuracyReports + 1 else 1
        } else {
            0
        },
        lastGpsAccuracyReportAtMilliseconds = reportedAt,
    )
}

fun FinderPhoneLocationQuality.withGnssStatus(status: DeviceGnssStatus): FinderPhoneLocationQuality {
    // A status not strictly newer than the stored one is ignored.
    if (gnssStatus != null &&
        status.observedAtElapsedRealtimeMilliseconds <=
        gnssStatus.observedAtElapsedRealtimeMilliseconds
    ) return this

    val hasNoFix = status.satellitesUsedInFix == 0
    val currentStatus = gnssStatus
    // The run goes on only when the previous status also had zero satellites used in the fix and
    // is at most 10 000 ms older.
    val noFixContinues =
        hasNoFix &&
            currentStatus?.satellitesUsedInFix == 0 &&
            status.observedAtElapsedRealtimeMilliseconds -
            currentStatus.observedAtElapsedRealtimeMilliseconds <=
            FinderGnssReportMaximumAgeMilliseconds
    val noFixSince = if (hasNoFix) {
        if (noFixContinues) {
            noGnssFixSinceMilliseconds
        } else {
            status.observedAtElapsedRealtimeMilliseconds
        }
    } else {
        null
    }
    val reportCount = if (hasNoFix) {
        if (noFixContinues) noGnssFixReports + 1 else 1
    } else {
        0
    }
    // GNSS loss counts only after enough consecutive no-fix reports over the confirmation period.
    val confirmedLoss =
        noFixSince != null &&
            reportCount >= FinderSignalConfirmationReports &&
            status.observedAtElapsedRealtimeMilliseconds - noFixSince >=
            FinderGnssLossConfirmationMilliseconds
    return copy(
        gnssStatus = status,
        noGnssFixSinceMilliseconds = noFixSince,
        noGnssFixReports = reportCount,
        gpsInvalidBeforeElapsedRealtimeMilliseconds = if (confirmedLoss) {
            // The invalidation point is raised to the start of the confirmed run and never
            // lowered, e.g. a run from 40 000 over a point of 10 000 gives 40 000; checkNotNull
            // holds because confirmedLoss needs noFixSince.
            maxOf(
                gpsInvalidBeforeElapsedRealtimeMilliseconds ?: 0L,
                checkNotNull(noFixSince),
            )
        } else {
            gpsInvalidBeforeElapsedRealtimeMilliseconds
        },
    )
}

internal fun finderPhoneLocationPresentation(
    fix: DeviceLocationFix?,
    quality: FinderPhoneLocationQuality,
    maximumAccuracyMeters: Double,
    now: Long,
    elapsedRealtime: Long,
    availability: LocationAvailability = LocationAvailability.AVAILABLE,
    trackingActive: Boolean = true,
): FinderPhoneLocationPresentation {
    // Any availability other than AVAILABLE returns a default-constructed presentation.
    if (availability != LocationAvailability.AVAILABLE) return FinderPhoneLocationPresentation()
    // Takes the per-provider fixes, uses the passed fix only when that map is empty, and keeps
    // valid ones aged 0 to 30 s.
    val readableFixes = quality.fixesByProvider.values.ifEmpty { listOfNotNull(fix) }
        .filter {
            it.coordinate.isValid &&
                it.finderAgeMilliseconds(now, elapsedRealtime) in
                0..FinderPhoneFixMaximumAgeMilliseconds
        }
    // True only for a confirmed no-fix run, by the same five-report and 30 s rule as
    // withGnssStatus, whose status is at most 10 s old.
    val activeGnssStatus = quality.gnssStatus?.takeIf {
        val lossSince = quality.noGnssFixSinceMilliseconds
        it.satellitesUsedInFix == 0 &&
            lossSince != null &&
            quality.noGnssFixReports >= FinderSignalConfirmationReports &&
            it.observedAtElapsedRealtimeMilliseconds - lossSince >=
            FinderGnssLossConfirmationMilliseconds &&
            elapsedRealtime - it.observedAtElapsedRealtimeMilliseconds in
            0..FinderGnssReportMaximumAgeMilliseconds
    } != null
    // Once an invalidation point exists, gps fixes at or before it are dropped, and so are gps
    // fixes with no elapsed-realtime stamp, since they cannot be compared with it.
    val candidates = readableFixes.filterNot {
        val invalidBefore = quality.gpsInvalidBeforeElapsedRealtimeMilliseconds
        val fixElapsedRealtime = it.elapsedRealtimeMilliseconds
        invalidBefore != null &&
            it.provider == "gps" &&
            (fixElapsedRealtime == null || fixElapsedRealtime <= invalidBefore)
    }
    val acceptable = candidates.filter {
        finderPhoneFixUsable(
            ageMilliseconds = it.finderAgeMilliseconds(
                now,
                elapsedRealtime,
            ),
            accuracyMeters = it.horizontalAccuracyMeters,
            maximumAccuracyMeters = maximumAccuracyMeters,
        )
    }
    val warningAccuracy = finderLocationWarningAccuracy(maximumAccuracyMeters)
    // Any candidate within the looser warning limit, e.g. 50 m for a 25 m maximum, clears every
    // status and the weak-signal flag.
    val hasWarningAccuracy = candidates.any {
        finderPhoneFixUsable(
            ageMilliseconds = it.finderAgeMilliseconds(
                now,
                elapsedRealtime,
            ),
            accuracyMeters = it.horizontalAccuracyMeters,
            maximumAccuracyMeters = warningAccuracy,
        )
    }
    // False when tracking is inactive or began less than 30 s ago, which also keeps the status
    // null.
    val hasAcquisitionWindow =
        trackingActive &&
            quality.trackingStartedAtElapsedRealtimeMilliseconds?.let {
            elapsedRealtime - it >=
                FinderLocationAcquisitionGraceMilliseconds
            } == true
    val poorAccuracySince = quality.poorGpsAccuracySinceMilliseconds
    val lastReportAt = quality.lastGpsAccuracyReportAtMilliseconds
    // Poor accuracy counts only if the run has five reports spanning 30 s, its last report is at
    // most 10 s old, and a readable gps fix is still worse than the warning limit.
    val hasPoorAccuracyEvidence =
        poorAccuracySince != null &&
            lastReportAt != null &&
            quality.poorGpsAccuracyReports >= FinderSignalConfirmationReports &&
            lastReportAt - poorAccuracySince >= FinderGpsAccuracyConfirmationMilliseconds &&
            elapsedRealtime - lastReportAt in
            0..FinderGnssReportMaximumAgeMilliseconds &&
            readableFixes.any {
                it.provider == "gps" &&
                    it.horizontalAccuracyMeters > warningAccuracy
            }
    val weakSignal = hasAcquisitionWindow && !hasWarningAccuracy &&
        (hasPoorAccuracyEvidence || activeGnssStatus)
    // The passed fix needs only validity, a non-negative age and a finite, non-negative accuracy,
    // so it can be older or less accurate than the limits and still be shown.
    val acceptedFix = fix?.takeIf {
        it.coordinate.isValid &&
            it.finderAgeMilliseconds(now, elapsedRealtime) >= 0 &&
            it.horizontalAccuracyMeters.isFinite() &&
            it.horizontalAccuracyMeters >= 0.0
    }
    val age = acceptedFix?.finderAgeMilliseconds(now, elapsedRealtime)
    // The branch order sets priority: the weak-signal text wins over the stale text, which wins
    // over the accuracy text; e.g. a fix 150 s old gets the stale text unless the signal is weak.
    val status = when {
        !hasAcquisitionWindow || hasWarningAccuracy -> null
        weakSignal ->
            "GPS信号弱，位置更新可能不及时"
        age != null && age > FinderLocationDelayNoticeMilliseconds ->
            "位置更新不及时，当前显示上次位置"
        acceptedFix != null &&
            age != null &&
            age <= FinderPhoneFixMaximumAgeMilliseconds &&
            acceptedFix.horizontalAccuracyMeters > warningAccuracy ->
            "定位精度不足，位置更新可能不及时"
        else -> null
    }
    // Matches by provider and age, so outsideRange is set when the accepted fix failed the age or
    // accuracy limit or was dropped as invalidated GPS.
    val outsideRange = acceptedFix != null && acceptable.none {
        it.provider == acceptedFix.provider &&
            it.finderAgeMilliseconds(now, elapsedRealtime) ==
            acceptedFix.finderAgeMilliseconds(now, elapsedRealtime)
    }
    // Looks only at the accepted fix's accuracy against the maximum, whatever its age or provider.
    val acquiringOutsideWorkingRange =
        acceptedFix != null &&
            acceptedFix.horizontalAccuracyMeters > maximumAccuracyMeters
    return FinderPhoneLocationPresentation(
        acceptedFix,
        weakSignal,
        outsideRange,
        acquiringOutsideWorkingRange,
        status,
    )
}

fun finderPhoneDirection(
    fix: DeviceLocationFix?,
    vehicle: MapCoordinate?,
): Pair<Double, Double>? {
    // Converts the phone coordinate into the vehicle's coordinate system first; the result is
    // distance in meters and bearing in degrees from phone to vehicle.
    if (fix == null || vehicle == null || !vehicle.isValid) return null
    return CoordinateTransforms.convert(fix.coordinate, vehicle.system)
        .finderDirectionTo(vehicle)
}

fun finderStabilizedPhoneLocation(
    current: DeviceLocationFix?,
    incoming: DeviceLocationFix,
    maximumAccuracyMeters: Double,
    nowMilliseconds: Long,
    nowElapsedRealtimeMilliseconds: Long? = null,
): DeviceLocationFix? {
    // An invalid coordinate or an accuracy that is non-finite or negative keeps the current fix.
    if (
        !incoming.coordinate.isValid ||
        !incoming.horizontalAccuracyMeters.isFinite() ||
        incoming.horizontalAccuracyMeters < 0.0
    ) return current
    val incomingAge = incoming.finderAgeMilliseconds(
        nowMilliseconds,
        nowElapsedRealtimeMilliseconds,
    )
    if (incomingAge !in 0..FinderPhoneFixMaximumAgeMilliseconds) return current
    // With no current fix, any valid incoming fix within the age window is taken as it is, even
    // one beyond the accuracy limit.
    if (current == null) return incoming

    val incomingUsable = finderPhoneFixUsable(
        ageMilliseconds = incoming.finderAgeMilliseconds(
            nowMilliseconds,
            nowElapsedRealtimeMilliseconds,
        ),
        accuracyMeters = incoming.horizontalAccuracyMeters,
        maximumAccuracyMeters = maximumAccuracyMeters,
    )
    // Incoming must be strictly newer than current, and within the accuracy limit, or the current
    // fix stays.
    val sequenceSafe = incoming.finderAgeMilliseconds(
        nowMilliseconds,
        nowElapsedRealtimeMilliseconds,
    ) <
        current.finderAgeMilliseconds(nowMilliseconds, nowElapsedRealtimeMilliseconds)
    if (!incomingUsable || !sequenceSafe) return current

    val distance = current.coordinate.finderDirectionTo(incoming.coordinate).first
    // Current accuracy is floored at 1 m so the ratio tests below stay meaningful near zero.
    val currentAccuracy = current.horizontalAccuracyMeters.coerceAtLeast(1.0)
    val incomingAccuracy = incoming.horizontalAccuracyMeters
    val gpsRejectThreshold = maxOf(30.0, currentAccuracy + incomingAccuracy)
    // A much worse fix, more than double and over 10 m worse, that lands within its own accuracy
    // radius keeps the old position with the new fix's other fields; e.g. current 5 m, incoming 20
    // m, 12 m away.
    if (
        incomingAccuracy > currentAccuracy * 2.0 &&
        incomingAccuracy - currentAccuracy > 10.0 &&
        distance <= incomingAccuracy
    ) return incoming.copy(coordinate = current.coordinate)
    // A move within 30% of incoming accuracy, clamped to 3–10 m, is jitter unless accuracy
    // improved to at most 65% of current; e.g. incoming 20 m gives a 6 m threshold.
    val meaningfullyBetter = incomingAccuracy <= currentAccuracy * 0.65
    val rejectThreshold = (incomingAccuracy * 0.3).coerceIn(3.0, 10.0)
    val stationaryJitter = distance <= rejectThreshold && !meaningfullyBetter
    if (stationaryJitter) return incoming.copy(coordinate = current.coordinate)

    // A missing speed counts as 0, which picks the lower weights.
    val speed = incoming.speedMetersPerSecond ?: 0.0
    // E.g. current 10 m, incoming 12 m, 25 m away at 1 m/s: the reject threshold is max(30, 22) =
    // 30, 25 is below it, and 1 m/s selects 0.4.
    val weight = when {
        distance >= gpsRejectThreshold && speed >= 0.5 -> 0.75
        speed >= 2.0 -> 0.7
        speed >= 0.5 -> 0.4
        meaningfullyBetter -> 0.35
        else -> 0.15
    }
    // Blends latitude and longitude linearly in degrees toward the incoming fix, e.g. weight 0.4
    // moves 40% of the way, and keeps the current coordinate's other fields.
    return incoming.copy(
        coordinate = current.coordinate.copy(
            latitude = current.coordinate.latitude +
                (incoming.coordinate.latitude - current.coordinate.latitude) * weight,
            longitude = current.coordinate.longitude +
                (incoming.coordinate.longitude - current.coordinate.longitude) * weight,
        ),
    )
}

private fun finderLocationWarningAccuracy(maximumAccuracyMeters: Double): Double {
    // Twice the maximum but never below 50 m: 25 m gives 50, 40 m gives 80.
    return maxOf(50.0, maximumAccuracyMeters * 2.0)
}

// Returns the great-circle distance in meters and the initial bearing in degrees.
internal fun MapCoordinate.finderDirectionTo(
    destination: MapCoordinate,
): Pair<Double, Double> {
    // Twice the mean Earth radius, so diameter times atan2 equals the haversine arc length
    // 2·R·atan2.
    val earthDiameterMeters = 12_742_000.0
    val fromLatitude = Math.toRadians(latitude)
    val toLatitude = Math.toRadians(destination.latitude)
    val deltaLatitude = toLatitude - fromLatitude
    val deltaLongitude = Math.toRadians(destination.longitude - longitude)
    val haversine = sin(deltaLatitude / 2) * sin(deltaLatitude / 2) +
        cos(fromLatitude) * cos(toLatitude) *
        sin(deltaLongitude / 2) * sin(deltaLongitude / 2)
    // Clamping the haversine term to 0..1 keeps rounding from passing a negative value to sqrt.
    val distance =
        earthDiameterMeters * atan2(
            sqrt(haversine.coerceIn(0.0, 1.0)),
            sqrt(1 - haversine.coerceIn(0.0, 1.0)),
        )
    val x = sin(deltaLongitude) * cos(toLatitude)
    val y = cos(fromLatitude) * sin(toLatitude) -
        sin(fromLatitude) * cos(toLatitude) * cos(deltaLongitude)
    // atan2 yields -180 to 180 degrees; adding 360 and taking the remainder maps it to 0 up to
    // below 360, e.g. -90 becomes 270.
    val heading = (Math.toDegrees(atan2(x, y)) + 360.0) % 360.0
    return distance to heading
}
