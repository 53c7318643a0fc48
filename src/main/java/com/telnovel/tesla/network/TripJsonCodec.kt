/*
 * Turns trip JSON from the network into the day page, period aggregate and single-trip detail
 * models. Each public decoder hands its root object to decodeObject, checks the schema version,
 * then walks the tree with the private decoders. A JSON path string such as $.items or
 * $.trip.start is passed down so that any failure names where it happened. The recording status is
 * decoded once per response and copied into every aggregate built from it, including each
 * bucket's. When optional sections are absent, availability becomes an empty map, a trip toll
 * becomes unavailable and driving counts become null.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.DrivingEventCounts
import com.telnovel.tesla.model.MetricAvailability
import com.telnovel.tesla.model.MetricAvailabilityState
import com.telnovel.tesla.model.TollAggregate
import com.telnovel.tesla.model.TollAggregateStatus
import com.telnovel.tesla.model.TripAggregate
import com.telnovel.tesla.model.TripBucket
import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.model.TripDetail
import com.telnovel.tesla.model.TripDrivingEvent
import com.telnovel.tesla.model.TripDrivingSummary
import com.telnovel.tesla.model.TripEndpoint
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripPeriodResponse
import com.telnovel.tesla.model.TripRecordingStatus
import com.telnovel.tesla.model.TripSummary
import com.telnovel.tesla.model.TripToll
import org.json.JSONObject

internal object TripJsonCodec {
    /**
     * Items are decoded in array order as trip summaries through objectList, and fetchedAt is
     * taken from server_time rather than from a field of its own name.
     */
    fun decodeDay(json: String): JsonDecodeResult<TripDayPage> =
        decodeObject(json) { root ->
            root.validateSchemaVersion(required = true)
            // Decoded before the summary because decodeAggregate copies its state and reason into
            // the aggregate it builds.
            val recording = decodeRecording(root.requiredObject("recording_status"), "\$.recording_status")
            // schemaVersion is set to 1 here, not read back from the payload, once
            // validateSchemaVersion has accepted the root.
            TripDayPage(
                schemaVersion = 1,
                recordingStatus = recording,
                summary = decodeAggregate(root.requiredObject("summary"), "\$.summary", recording),
                items = root.requiredArray("items").objectList("\$.items", TripJsonCodec::decodeSummary),
                nextCursor = root.nullableString("next_cursor"),
                stale = root.booleanOrDefault("stale", false),
                fetchedAt = root.instantOrNull("server_time"),
            )
        }

    fun decodeAggregate(json: String): JsonDecodeResult<TripPeriodResponse> =
        decodeObject(json) { root ->
            root.validateSchemaVersion(required = true)
            val periodObject = root.requiredObject("period")
            // The type string must equal the wireValue of some TripPeriod, or decoding fails with
            // UNKNOWN_ENUM_VALUE at $.period.type. The string is read inside the predicate, so it
            // is looked up again for each entry tested.
            val period = TripPeriod.entries.firstOrNull { it.wireValue == periodObject.requiredString("type", "\$.period") }
                ?: fail(JsonDecodeReason.UNKNOWN_ENUM_VALUE, "\$.period.type")
            val recording = decodeRecording(root.requiredObject("recording_status"), "\$.recording_status")
            // Every bucket reuses the root recording status. Each bucket's summary path is built
            // from the item path supplied by objectList, so a bad field inside one bucket is
            // reported under that bucket.
            TripPeriodResponse(
                schemaVersion = 1,
                period = period,
                recordingStatus = recording,
                summary = decodeAggregate(root.requiredObject("summary"), "\$.summary", recording),
                buckets = root.requiredArray("buckets").objectList("\$.buckets") { item, path ->
                    TripBucket(
                        key = item.requiredString("key", path),
                        startAt = item.instantOrNull("start", path),
                        endAt = item.instantOrNull("end", path),
                        summary = decodeAggregate(item.requiredObject("summary", path), "$path.summary", recording),
                    )
                },
                stale = root.booleanOrDefault("stale", false),
                fetchedAt = root.instantOrNull("server_time"),
            )
        }

    /**
     * Only the trip object is decoded. Its driving_events array goes through arrayOrEmpty before
     * objectList, and stale defaults to false.
     */
    fun decodeDetail(json: String): JsonDecodeResult<TripDetail> =
        decodeObject(json) { root ->
            root.validateSchemaVersion(required = true)
            val item = root.requiredObject("trip")
            TripDetail(
                summary = decodeSummary(item, "\$.trip"),
                drivingEvents = item.arrayOrEmpty("driving_events", "\$.trip").objectList("\$.trip.driving_events", TripJsonCodec::decodeDrivingEvent),
                stale = root.booleanOrDefault("stale", false),
            )
        }

    private fun decodeRecording(obj: JSONObject, path: String) = TripRecordingStatus(
        state = obj.requiredString("state", path),
        reason = obj.nullableString("reason", path),
        updatedAt = obj.instantOrNull("updated_at", path),
    )

    /**
     * Only id, origin and status are read with requiredString. start and end stay null when their
     * objects are absent, and toll and availability fall back through decodeTripToll and
     * decodeAvailability.
     */
    private fun decodeSummary(obj: JSONObject, path: String) = TripSummary(
        tripId = obj.requiredString("id", path),
        origin = obj.requiredString("origin", path),
        status = obj.requiredString("status", path),
        startedAt = obj.instantOrNull("started_at", path),
        endedAt = obj.instantOrNull("ended_at", path),
        start = obj.nullableObject("start", path)?.let { decodeEndpoint(it, "$path.start") },
        end = obj.nullableObject("end", path)?.let { decodeEndpoint(it, "$path.end") },
        distanceKilometers = obj.nullableDouble("distance_km", path, 0.0),
        durationSeconds = obj.nullableDouble("duration_seconds", path, 0.0),
        averageSpeedKilometersPerHour = obj.nullableDouble("average_speed_kmh", path, 0.0),
        startBatteryPercent = obj.nullableDouble("start_battery_level", path, 0.0),
        endBatteryPercent = obj.nullableDouble("end_battery_level", path, 0.0),
        batteryUsedPercentagePoints = obj.nullableDouble("battery_used_percentage_points", path),
        energyUsedKilowattHours = obj.nullableDouble("energy_used_kwh", path, 0.0),
        averageConsumptionKilowattHoursPer100Kilometers = obj.nullableDouble("average_consumption_kwh_per_100_km", path),
        rangeAchievementRate = obj.nullableDouble("range_achievement_rate", path),
        availability = decodeAvailability(obj.nullableObject("availability", path), "$path.availability"),
        toll = decodeTripToll(obj.nullableObject("toll", path), "$path.toll"),
        driving = obj.nullableObject("driving_summary", path)?.let {
            decodeDrivingSummary(it, "$path.driving_summary")
        },
    )

    private fun decodeEndpoint(obj: JSONObject, path: String) = TripEndpoint(
        latitude = obj.nullableDouble("latitude", path),
        longitude = obj.nullableDouble("longitude", path),
        name = obj.nullableString("name", path),
    )

    /**
     * Builds one entry per key of the availability object, in the order keys() yields them. Each
     * value must be an object, or decoding fails with INVALID_FIELD_TYPE at path.key. Its state
     * must be one of four strings: for example {"distance":{"state":"partial",...}} maps distance
     * to PARTIAL, while a state of "stale" fails with UNKNOWN_ENUM_VALUE at path.distance.state.
     */
    private fun decodeAvailability(obj: JSONObject?, path: String): Map<String, MetricAvailability> {
        if (obj == null) return emptyMap()
        return buildMap {
            obj.keys().forEach { key ->
                val metric = obj.opt(key) as? JSONObject
                    ?: fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
                val state = when (metric.requiredString("state", "$path.$key")) {
                    "complete" -> MetricAvailabilityState.COMPLETE
                    "partial" -> MetricAvailabilityState.PARTIAL
                    "empty" -> MetricAvailabilityState.EMPTY
                    "unavailable" -> MetricAvailabilityState.UNAVAILABLE
                    else -> fail(JsonDecodeReason.UNKNOWN_ENUM_VALUE, "$path.$key.state")
                }
                // available_count and trip_count go through requiredInt, while reason is read with
                // nullableString.
                put(key, MetricAvailability(
                    state = state,
                    availableCount = metric.requiredInt("available_count", "$path.$key", 0),
                    tripCount = metric.requiredInt("trip_count", "$path.$key", 0),
                    reason = metric.nullableString("reason", "$path.$key"),
                ))
            }
        }
    }

    /**
     * With no toll object the trip gets status unavailable, no amount, reason metric_unavailable
     * and no provider. When the object is present, its status string is kept as written; unlike
     * the aggregate toll, it is not checked against a fixed set.
     */
    private fun decodeTripToll(obj: JSONObject?, path: String): TripToll {
        if (obj == null) return TripToll("unavailable", null, "metric_unavailable", null)
        return TripToll(
            status = obj.requiredString("status", path),
            amountYuan = obj.nullableDouble("amount_yuan", path, 0.0),
            reason = obj.nullableString("reason", path),
            provider = obj.nullableString("provider", path),
        )
    }

    private fun decodeDrivingSummary(obj: JSONObject, path: String): TripDrivingSummary {
        // A missing counts object is replaced by an empty one, so each count below comes out null
        // instead of failing.
        val counts = obj.nullableObject("counts", path) ?: JSONObject()
        return TripDrivingSummary(
            status = obj.requiredString("status", path),
            counts = DrivingEventCounts(
                hardAcceleration = counts.nullableCount("hard_acceleration", "$path.counts"),
                hardDeceleration = counts.nullableCount("hard_deceleration", "$path.counts"),
                hardBraking = counts.nullableCount("hard_braking", "$path.counts"),
                hardTurn = counts.nullableCount("hard_turn", "$path.counts"),
                brakeApplication = counts.nullableCount("brake_application", "$path.counts"),
                leftTurnSignal = counts.nullableCount("left_turn_signal", "$path.counts"),
                rightTurnSignal = counts.nullableCount("right_turn_signal", "$path.counts"),
            ),
            drivingScore = obj.nullableDouble("driving_score", path),
            smoothnessScore = obj.nullableDouble("smoothness_score", path),
            brakingScore = obj.nullableDouble("braking_score", path),
        )
    }

    /**
     * type is the only field read with requiredString. The id, timestamp, speed, acceleration,
     * power and position use the nullable and OrNull readers.
     */
    private fun decodeDrivingEvent(obj: JSONObject, path: String) = TripDrivingEvent(
        eventId = obj.nullableString("id", path),
        eventType = obj.requiredString("type", path),
        timestamp = obj.instantOrNull("timestamp", path),
        speedKilometersPerHour = obj.nullableDouble("speed_kmh", path, 0.0),
        accelerationMetersPerSecondSquared = obj.nullableDouble("acceleration_mps2", path),
        powerKilowatts = obj.nullableDouble("power_kw", path),
        latitude = obj.nullableDouble("latitude", path),
        longitude = obj.nullableDouble("longitude", path),
    )

    private fun decodeAggregate(
        obj: JSONObject,
        path: String,
        recording: TripRecordingStatus,
    ): TripAggregate {
        val tollObject = obj.nullableObject("toll", path)
        // trip_count is read first because the toll decoder uses it both for its fallback result
        // and as the default for the toll's own trip_count.
        val tripCount = obj.requiredInt("trip_count", path, 0)
        return TripAggregate(
            schemaVersion = 1,
            recordingState = recording.state,
            recordingReason = recording.reason,
            tripCount = tripCount,
            distanceKilometers = obj.nullableDouble("distance_km", path, 0.0),
            durationSeconds = obj.nullableDouble("duration_seconds", path, 0.0),
            averageSpeedKilometersPerHour = obj.nullableDouble("average_speed_kmh", path, 0.0),
            batteryUsedPercentagePoints = obj.nullableDouble("battery_used_percentage_points", path),
            energyUsedKilowattHours = obj.nullableDouble("energy_used_kwh", path, 0.0),
            availability = decodeAvailability(obj.nullableObject("availability", path), "$path.availability"),
            toll = decodeTollAggregate(tollObject, "$path.toll", tripCount),
        )
    }

    /**
     * Status must be one of five strings, or decoding fails at path.status. trip_count defaults to
     * the aggregate's tripCount and the other counts default to 0. For example,
     * {"status":"partial","completed_count":2} under an aggregate with trip_count 3 gives PARTIAL,
     * tripCount 3, completedCount 2, and pending, retryable and unavailable counts of 0.
     */
    private fun decodeTollAggregate(obj: JSONObject?, path: String, tripCount: Int): TollAggregate {
        // A missing toll marks every trip unavailable. With trip_count 4 this gives tripCount 4,
        // unavailableCount 4, the other counts 0 and totalTollYuan null.
        obj ?: return TollAggregate(TollAggregateStatus.UNAVAILABLE, null, tripCount, 0, 0, 0, tripCount)
        val status = when (obj.requiredString("status", path)) {
            "complete" -> TollAggregateStatus.COMPLETE
            "partial" -> TollAggregateStatus.PARTIAL
            "pending" -> TollAggregateStatus.PENDING
            "unavailable" -> TollAggregateStatus.UNAVAILABLE
            "empty" -> TollAggregateStatus.EMPTY
            else -> fail(JsonDecodeReason.UNKNOWN_ENUM_VALUE, "$path.status")
        }
        return TollAggregate(
            status = status,
            totalTollYuan = obj.nullableDouble("total_toll_yuan", path, 0.0),
            tripCount = obj.intOrDefault("trip_count", tripCount, path, 0),
            completedCount = obj.intOrDefault("completed_count", 0, path, 0),
            pendingCount = obj.intOrDefault("pending_count", 0, path, 0),
            retryableCount = obj.intOrDefault("retryable_count", 0, path, 0),
            unavailableCount = obj.intOrDefault("unavailable_count", 0, path, 0),
        )
    }
}
