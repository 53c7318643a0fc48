/*
 * Decodes a JSON string into a BatteryStatus through decodeObject. Every field comes from the
 * nested battery object except serverTime, which is read from the root. Absent optional objects
 * give empty maps or null calibration fields, and stale falls back to false. Each read passes a
 * JSON path label such as $.battery.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.BatteryStatus
import java.time.Instant
import org.json.JSONObject

internal object BatteryJsonCodec {
    fun decodeStatus(json: String): JsonDecodeResult<BatteryStatus> = decodeObject(json) { root ->
        root.validateSchemaVersion(required = false)
        val battery = root.requiredObject("battery")
        val fieldUpdatedAt = battery.nullableObject("fieldUpdatedAt", "$.battery")?.let { obj ->
            buildMap {
                // Keys for which instantOrNull gives null are left out, so the map holds only the
                // timestamps that were read.
                obj.keys()?.forEach { key -> obj.instantOrNull(key, "$.battery.fieldUpdatedAt")?.let { put(key, it) } }
            }
        }.orEmpty()
        val calibration = battery.nullableObject("calibration", "$.battery")
        BatteryStatus(
            vin = battery.requiredVin("", "$.battery"),
            vehicleName = battery.nullableString("vehicleName", "$.battery"),
            values = battery.nullableObject("values", "$.battery")?.toNullableValueMap().orEmpty(),
            fieldUpdatedAt = fieldUpdatedAt,
            derivedValues = battery.nullableObject("derived", "$.battery")?.toNullableValueMap().orEmpty(),
            calibrationId = calibration?.nullableString("", "$.battery.calibration"),
            calibratedAt = calibration?.instantOrNull("calibratedAt", "$.battery.calibration"),
            updatedAt = battery.instantOrNull("updatedAt", "$.battery"),
            serverTime = root.instantOrNull("serverTime"),
            stale = battery.booleanOrDefault("stale", false, "$.battery"))
    }
}
