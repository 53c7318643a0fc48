/*
 * Turns charging API JSON text into model objects: the history list, the summary totals, the
 * current session status and one page of a session's samples. Each public decoder hands the parsed
 * root to a block through decodeObject. Nested objects go through the shared builders decodeEvent
 * and decodeSample. Missing or rejected fields are reported through fail, together with a JSON
 * path such as "$.samples" that names the failing spot.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.model.ChargingSessionDetail
import com.telnovel.tesla.model.ChargingSummary
import com.telnovel.tesla.model.ChargingTelemetry
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CurrentChargingStatus
import com.telnovel.tesla.model.MapCoordinate
import java.util.Locale
import org.json.JSONObject

/** Codec for the charging API payloads. */
object ChargingJsonCodec {
    fun decodeHistory(json: String): JsonDecodeResult<ChargingHistoryPayload> =
        decodeObject(json) { root ->
            root.validateSchemaVersion(required = false)
            ChargingHistoryPayload(
                root.requiredArray("items").objectList("$.items", ::decodeEvent),
            )
        }

    fun decodeSummary(json: String): JsonDecodeResult<ChargingSummary> =
        decodeObject(json) { root ->
            root.validateSchemaVersion(required = false)
            val summary = root.requiredObject("summary")
            // dateRange is optional, so when it is absent both startDate and endDate end up null
            // instead of failing.
            val dateRange = summary.nullableObject("dateRange", "$.summary")
            ChargingSummary(
                sessionCount = summary.requiredInt("sessionCount", "$.summary", 0),
                totalKilowattHours = summary.nullableDouble("totalKwh", "$.summary", 0.0),
                totalCost = summary.nullableDouble("totalCost", "$.summary", 0.0),
                currency = summary.nullableString("currency", "$.summary") ?: "",
                startDate = dateRange?.nullableString("startDate", "$.summary.dateRange"),
                endDate = dateRange?.nullableString("endDate", "$.summary.dateRange"),
                lastChargedAt = summary.instantOrNull("lastChargedAt", "$.summary"),
            )
        }

    fun decodeCurrent(json: String): JsonDecodeResult<CurrentChargingStatus> =
        decodeObject(json) { root ->
            root.validateSchemaVersion(required = false)
            // The session is decoded only when that key holds an object.
            val session = root.nullableObject("session")?.let { decodeEvent(it, "$.session") }
            // An explicit isCharging value wins over the session. Without one, charging follows
            // the session, so a session whose status is "charging" gives true, and no session
            // gives false.
            val charging =
                root.nullableBoolean("isCharging") ?: (session?.charging == true)
            CurrentChargingStatus(
                charging = charging,
                session = if (charging) session else null,
                serverTime = root.instantOrNull("serverTime"),
            )
        }

    fun decodeSessionDetail(json: String): JsonDecodeResult<ChargingSessionDetail> =
        decodeObject(json) { root ->
            root.validateSchemaVersion(required = false)
            val samples = root.requiredArray("samples").objectList("$.samples", ::decodeSample)
            val returnedNextSampleId = root.nullableLong("nextSampleId", minimum = 0L)
            // Only the largest sampleId in this page matters here, so the order of the samples
            // does not.
            val lastReturnedSampleId = samples.maxOfOrNull { it.sampleId }
            ChargingSessionDetail(
                session = root.nullableObject("session")?.let { decodeEvent(it, "$.session") },
                samples = samples,
                nextSampleId = listOfNotNull(returnedNextSampleId, lastReturnedSampleId).maxOrNull(),
                hasMore = root.booleanOrDefault("hasMore", false),
                serverTime = root.instantOrNull("serverTime"),
            )
        }

    internal fun decodeEvent(value: JSONObject, path: String): ChargingEvent {
        val endSoc = value.nullableDouble("endSoc", path, 0.0)
        val rawStatus = value.nullableString("status", path)
        // A missing status counts as completed; statusReported records whether a status was
        // actually sent.
        val sessionStatus = rawStatus ?: "completed"
        val telemetryDetails =
            value.nullableObject("telemetryDetails", path)?.toNullableValueMap().orEmpty()
        // The as? check only confirms a Map, so any other kind of value under "latest" or "start"
        // is treated as absent.
        val latestTelemetry = telemetryDetails["latest"] as? Map<String, Any?>
        val startTelemetry = telemetryDetails["start"] as? Map<String, Any?>
        // The precedence is the top-level field first, then the latest telemetry, then the start
        // telemetry. Telemetry strings are trimmed, and blank ones fall through to the next
        // source.
        val fastChargerType =
            value.nullableString("fastChargerType", path)
                ?: (latestTelemetry?.get("FastChargerType") as? String)?.trim()?.takeIf(String::isNotEmpty)
                ?: (startTelemetry?.get("FastChargerType") as? String)?.trim()?.takeIf(String::isNotEmpty)
        return ChargingEvent(
            eventId = value.requiredString("id", path),
            startedAt = value.instantOrNull("startedAt", path),
            endedAt = value.instantOrNull("endedAt", path),
            estimatedEndAt = value.instantOrNull("estimatedEndAt", path),
            energyKilowattHours = value.nullableDouble("kwh", path, 0.0),
            integratedEnergyKilowattHours = value.nullableDouble("integratedKwh", path, 0.0),
            integratedAt = value.instantOrNull("integratedAt", path),
            averagePowerKilowatts = value.nullableDouble("averagePowerKw", path, 0.0),
            lossEnergyKilowattHours = value.nullableDouble("lossEnergyKwh", path, 0.0),
            legacyCost = value.nullableDouble("cost", path, 0.0),
            electricityUnitPrice = value.nullableDouble("electricityUnitPrice", path, 0.0),
            totalCost = decodeTotalCost(value, path),
            electricityPriceSource = value.nullableString("electricityPriceSource", path)?.lowercase(Locale.ROOT),
            currency = value.nullableString("currency", path),
            locationName = value.nullableString("locationName", path),
            vehicleName = value.nullableString("vehicleName", path),
            vin = value.nullableVin("vin", path),
            invoiceAvailable = value.booleanOrDefault("invoiceAvailable", false, path),
            source = value.nullableString("source", path)?.lowercase(Locale.ROOT),
            lastUpdatedAt = value.instantOrNull("lastUpdatedAt", path),
            chargingState = value.nullableString("chargingState", path),
            status = sessionStatus,
            charging = sessionStatus == "charging",
            incomplete = sessionStatus == "incomplete",
            statusReported = rawStatus != null,
            telemetry =
                ChargingTelemetry(
                    startStateOfChargePercent = value.nullableDouble("startSoc", path, 0.0),
                    endStateOfChargePercent = endSoc,
                    currentStateOfChargePercent = value.nullableDouble("currentSoc", path, 0.0) ?: endSoc,
                    acEnergyKilowattHours = value.nullableDouble("acKwh", path, 0.0),
                    dcEnergyKilowattHours = value.nullableDouble("dcKwh", path, 0.0),
                    addedRangeKilometers = value.nullableDouble("addedRangeKm", path, 0.0),
                    peakPowerKilowatts = value.nullableDouble("peakPowerKw", path, 0.0),
                    latestPowerKilowatts = value.nullableDouble("latestPowerKw", path, 0.0),
                    peakChargeRateKilometersPerHour = value.nullableDouble("peakChargeRateKmPerHour", path, 0.0),
                    fastChargerType = fastChargerType,
                    fastChargerBrand = value.nullableString("fastChargerBrand", path),
                    values = telemetryDetails,
                ),
            location = decodeChargingLocation(value.optJSONObject("location")),
        )
    }

    private fun decodeChargingLocation(value: JSONObject?): MapCoordinate? {
        if (value == null) return null
        // optString yields an empty string when coordinateType is missing, so such locations count
        // as WGS84. Any unrecognised type returns null instead of guessing a datum.
        val system =
            when (value.optString("coordinateType").trim().lowercase(Locale.ROOT)) {
                "", "wgs84", "wgs84ll" -> CoordinateSystem.WGS84
                "gcj02", "gcj-02", "gcj02ll", "amap" -> CoordinateSystem.GCJ02
                "bd09", "bd-09", "bd09ll", "baidu" -> CoordinateSystem.BD09
                else -> return null
            }
        // The coordinate is dropped unless MapCoordinate reports itself valid.
        return MapCoordinate(value.optDouble("latitude"), value.optDouble("longitude"), system).takeIf { it.isValid }
    }

    private fun decodeTotalCost(value: JSONObject, path: String): Double? {
        // When a totalCost key is present, it alone decides the result and the legacy cost is not
        // consulted.
        if (value.has("totalCost")) return value.nullableDouble("totalCost", path, 0.0)
        val legacyCost = value.nullableDouble("cost", path, 0.0)
        val currency = value.nullableString("currency", path)
        // The legacy cost counts only when it is positive or a currency was sent. For example,
        // cost 0.0 with no currency gives null, while cost 0.0 with currency "CNY" gives 0.0.
        return if (legacyCost != null && (legacyCost > 0.0 || currency != null)) legacyCost else null
    }

    internal fun decodeSample(
        value: JSONObject,
        path: String,
    ): ChargingSample =
        ChargingSample(
            sampleId = value.nullableLong("id", path, 1L) ?: fail(JsonDecodeReason.MISSING_REQUIRED_FIELD, "$path.id"),
            sampledAt = value.instantOrNull("sampledAt", path) ?: fail(JsonDecodeReason.MISSING_REQUIRED_FIELD, "$path.sampledAt"),
            receivedAt = value.instantOrNull("receivedAt", path),
            source = value.nullableString("source", path)?.lowercase(Locale.ROOT),
            powerKilowatts = value.nullableDouble("powerKw", path, 0.0),
        )

}
