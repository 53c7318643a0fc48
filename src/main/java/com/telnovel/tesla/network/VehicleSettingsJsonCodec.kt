/*
 * Decodes a vehicle settings response into a VehicleSettingsPayload, reading the required settings
 * object under the root and reporting field errors against paths under $.settings.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.VehicleSettingsSnapshot

object VehicleSettingsJsonCodec {
    fun decode(json: String): JsonDecodeResult<VehicleSettingsPayload> =
        decodeObject(json) { root ->
            root.validateSchemaVersion(required = false)
            val obj = root.requiredObject("settings")
            val path = "$.settings"
            val vin = obj.requiredVin("vin", path)
            val updatedAt = obj.instantOrNull("updated_at", path)
            // Optional fields fall back rather than fail: an absent trip_recording_enabled reads
            // as true, is_default as false, and a null or absent revision as 0, with any present
            // revision held to a minimum of 0.
            VehicleSettingsPayload(
                vin = vin,
                settings = VehicleSettingsSnapshot(
                    hasEtc = obj.requiredBoolean("has_etc", path),
                    tripRecordingEnabled = obj.booleanOrDefault("trip_recording_enabled", true, path),
                    tripPlaceNamesEnabled = obj.requiredBoolean("trip_place_names_enabled", path),
                    revision = obj.nullableLong("revision", path, minimum = 0) ?: 0L,
                ),
                isDefault = obj.booleanOrDefault("is_default", false, path),
                updatedAt = updatedAt,
                // Only confirmed when the server sent an explicit, non-null value.
                tripRecordingConfirmed = obj.has("trip_recording_enabled") && !obj.isNull("trip_recording_enabled"),
            )
        }
}
