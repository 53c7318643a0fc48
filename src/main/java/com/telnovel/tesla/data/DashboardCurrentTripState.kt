/*
 * Tracks the dashboard's current-trip data fetched from a server and turns it into distance and
 * duration readings. A revision counter moves on with reset, a gear change and invalidate.
 * beginRequest hands out the current revision as a token, and finishRequest stores a result only
 * if that token is still current, so a response that arrives after any of those calls is dropped.
 * Requests are limited to one in flight and one attempt per 10 s. decodeDashboardCurrentTrip
 * parses the server JSON, and measurements combines the stored trip with the live odometer through
 * currentTripOdometerDistance.
 */
package com.telnovel.tesla.data

import java.time.Duration
import java.time.Instant
import org.json.JSONObject

internal class DashboardCurrentTripState {
  /**
   * Bumped by every change that makes an outstanding response obsolete; finishRequest compares
   * request tokens against it.
   */
  private var revision = 0L
  private var trip: DashboardCurrentTrip? = null
  private var receivedAt: Instant? = null
  private var attemptedAt: Instant? = null
  /**
   * Token of the one outstanding request, or null; while set, beginRequest refuses to start
   * another.
   */
  private var inFlight: Long? = null

  fun reset() {
    revision += 1
    trip = null
    receivedAt = null
    // Clearing attemptedAt lets the next beginRequest start at once instead of waiting out the 10
    // s throttle.
    attemptedAt = null
    inFlight = null
    gear = null
  }

  fun updateGear(value: String?) {
    // A null gear or a repeat of the current one changes nothing. inFlight is left set, so a
    // request already running still blocks new ones until it finishes, and its result is then
    // discarded because the revision moved on.
    if (value != null && value != gear) {
      gear = value
      revision += 1
      receivedAt = null
      trip = null
      attemptedAt = null
    }
  }

  fun invalidate() {
    // Unlike reset, keeps attemptedAt and inFlight, so the throttle still applies and an
    // outstanding request may finish, though its result is discarded.
    revision += 1
    trip = null
    receivedAt = null
  }

  fun beginRequest(now: Instant): Long? {
    if (inFlight != null) return null
    val lastAttempt = attemptedAt
    // Example: last attempt at 0 s, now 9.9 s → refused; at 10 s → allowed. A failed request still
    // counts as an attempt.
    if (lastAttempt != null && Duration.between(lastAttempt, now).toMillis() < 10_000) {
      return null
    }
    attemptedAt = now
    inFlight = revision
    return revision
  }

  fun finishRequest(token: Long, value: DashboardCurrentTrip?, now: Instant, succeeded: Boolean) {
    // A token that is not the outstanding one is ignored entirely and leaves inFlight alone.
    if (inFlight != token) return
    inFlight = null
    // inFlight is cleared even on failure or an outdated revision, so a new request can begin once
    // the throttle allows.
    if (revision != token || !succeeded) return
    val startedAt = value?.startedAt
    // A trip whose start lies after the local receive time is rejected; a null trip, meaning the
    // server reports none, is stored.
    if (startedAt?.isAfter(now) == true) return
    trip = value
    receivedAt = now
  }

  fun measurements(
    now: Instant,
    odometerKilometers: Double?,
    odometerAt: Instant?,
  ): DashboardTripMeasurements {
    val receivedAt = receivedAt
    val fresh = receivedAt?.let {
      val age = Duration.between(it, now).toMillis()
      // Data older than 30 s, or with a receive time later than now, is not fresh and yields null
      // readings.
      age in 0..30_000
    } ?: false
    val trip = trip
    val odometerDistance = trip?.let {
      currentTripOdometerDistance(
        start = it.startOdometerKilometers,
        odometer = odometerKilometers,
        startedAtMillis = it.startedAt?.toEpochMilli(),
        sampledAtMillis = odometerAt?.toEpochMilli(),
      )
    }
    // Prefer the live odometer delta, falling back to the server-reported distance.
    val distance = when {
      !fresh -> null
      // Fresh data with no trip means no trip is active, shown as zero rather than unknown.
      trip == null -> 0.0
      else -> odometerDistance ?: trip.distanceKilometers
    }
    val duration = if (!fresh) {
      null
    } else if (trip == null) {
      0.0
    } else {
      // Server duration plus time since receipt: 600 s reported, received 12 s ago, not stale →
      // 612 s. Stale trips are not advanced. requireNotNull holds because fresh is true only when
      // receivedAt is set.
      trip.durationSeconds?.let { base ->
        val elapsed =
          if (trip.stale) 0.0 else Duration.between(requireNotNull(receivedAt), now).toMillis() / 1_000.0
        (base + elapsed).takeIf { it.isFinite() }
      }
    }
    // Active distance is reported only for a fresh, non-stale trip.
    val liveDistance = distance?.takeIf { trip != null && !trip.stale }
    return DashboardTripMeasurements(
      distanceKilometers = distance,
      durationSeconds = duration,
      activeDistanceKilometers = liveDistance,
    )
  }
  /**
   * Last non-null gear seen by updateGear; reset clears it, so the next reported gear counts as a
   * change.
   */
  private var gear: String? = null
}

/**
 * Throws, through require or org.json, when the payload is malformed, has the wrong ok or
 * schema_version, names another VIN (compared ignoring case) or lacks the trip key. Returns null
 * only when trip is present as JSON null.
 */
internal fun decodeDashboardCurrentTrip(json: String, expectedVin: String): DashboardCurrentTrip? {
  val root = JSONObject(json)
  require(root.opt("ok") == true && root.opt("schema_version") == 1)
  require(root.getString("vin").equals(expectedVin, ignoreCase = true))
  require(root.has("trip"))
  if (root.isNull("trip")) return null
  val trip = root.getJSONObject("trip")
  val id = trip.getString("id")
  require(id.isNotBlank())
  // stale must be a real JSON boolean, while numeric fields may be missing and then decode to
  // null.
  require(trip.opt("stale") is Boolean)
  // Keeps the seconds-to-milliseconds conversion within Long range.
  val startedAt = trip.decodeNumber("started_at_epoch")
    ?.takeIf { it < Long.MAX_VALUE / 1_000.0 }
    ?.let { Instant.ofEpochMilli((it * 1_000).toLong()) }
  // Converts miles to kilometres at 1.609344 km per mile.
  val startOdometerKilometers =
    trip.decodeNumber("start_odometer_miles")?.let { it * 1.609344 }?.takeIf { it.isFinite() }
  val distance = trip.decodeNumber("distance_km")
  val duration = trip.decodeNumber("duration_seconds")
  val stale = trip.getBoolean("stale")
  return DashboardCurrentTrip(
    startedAt = startedAt,
    startOdometerKilometers = startOdometerKilometers,
    distanceKilometers = distance,
    durationSeconds = duration,
    stale = stale,
  )
}

/**
 * Missing, non-numeric, negative, NaN or infinite values all become null.
 */
private fun JSONObject.decodeNumber(name: String): Double? =
  (opt(name) as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 }

internal fun currentTripOdometerDistance(
  start: Double?,
  odometer: Double?,
  startedAtMillis: Long?,
  sampledAtMillis: Long?,
): Double? {
  if (start == null || odometer == null || startedAtMillis == null || sampledAtMillis == null) return null
  // Example: start 100.0, odometer 112.4 → 12.4 km; an odometer of 99.0, or a sample taken before
  // the trip started, → null.
  if (!start.isFinite() || !odometer.isFinite() || start < 0 || odometer < start || sampledAtMillis < startedAtMillis) {
    return null
  }
  return odometer - start
}

internal fun currentTripNavigationProgress(
  traveledKilometers: Double?,
  remainingMeters: Double?,
): Double? {
  // Traveled is put in metres to match remainingMeters: 3 km traveled and 1 000 m remaining → 3
  // 000 / 4 000 = 0.75.
  val traveled = traveledKilometers?.times(1_000) ?: return null
  val remaining = remainingMeters ?: return null
  val total = traveled + remaining
  // Negative or non-finite inputs, or a zero total, give null instead of a fraction.
  if (
    !traveled.isFinite() ||
      traveled < 0.0 ||
      !remaining.isFinite() ||
      remaining < 0.0 ||
      !total.isFinite() ||
      total <= 0.0
  ) {
    return null
  }
  return (traveled / total).coerceIn(0.0, 1.0)
}
