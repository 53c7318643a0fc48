/*
 * Decodes a vehicle location payload into a snapshot. Latitude and longitude under location are
 * required, and an invalid primary coordinate rejects the whole decode. A corrected GCJ-02 pair is
 * optional and is simply dropped if either value is missing or the pair is invalid. Other fields
 * are filtered softly: a heading outside 0 to 360 becomes null, the source is lowercased, and the
 * cached and stale flags default to false.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.VehicleLocationSnapshot

object VehicleLocationJsonCodec {
    fun decode(json: String): JsonDecodeResult<VehicleLocationSnapshot> = decodeObject(json) {
        it.validateSchemaVersion(required = false)
        val location = it.requiredObject("location")
        val latitude = location.nullableDouble("latitude", "$.location")
            ?: fail(JsonDecodeReason.MISSING_REQUIRED_FIELD, "$.location.latitude")
        val longitude = location.nullableDouble("longitude", "$.location")
            ?: fail(JsonDecodeReason.MISSING_REQUIRED_FIELD, "$.location.longitude")
        val coordinate = MapCoordinate(
            latitude = latitude,
            longitude = longitude,
            system = location.nullableString("coordinateType", "$.location").toCoordinateSystem(),
        )
        // Validity is checked against the declared coordinate system; unlike the corrected pair,
        // failure here aborts decoding.
        if (!coordinate.isValid) {
            fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.location")
        }
        val correctedLatitude = location.nullableDouble("correctedLatitude", "$.location")
        val correctedLongitude = location.nullableDouble("correctedLongitude", "$.location")
        // Both corrected values must be present to build the GCJ-02 coordinate; a lone
        // correctedLatitude is ignored.
        val gcj = if (correctedLatitude == null || correctedLongitude == null) {
            null
        } else {
            MapCoordinate(correctedLatitude, correctedLongitude, CoordinateSystem.GCJ02).takeIf(MapCoordinate::isValid)
        }
        VehicleLocationSnapshot(
            vin = it.requiredVin("vin"),
            displayName = it.nullableString("vehicleName"),
            coordinate = coordinate,
            gcj02Coordinate = gcj,
            heading = location.nullableDouble("heading", "$.location")?.takeIf { value -> value in 0.0..360.0 },
            capturedAt = location.instantOrNull("capturedAt", "$.location"),
            receivedAt = it.instantOrNull("receivedAt"),
            source = it.nullableString("source")?.lowercase(),
            cached = it.booleanOrDefault("cached", false),
            stale = it.booleanOrDefault("stale", false),
            fallbackReason = it.nullableString("fallbackReason"),
        )
    }

    /**
     * Matching ignores case. A null or unrecognised label, for example a missing coordinateType,
     * defaults to WGS84.
     */
    private fun String?.toCoordinateSystem(): CoordinateSystem =
        when (this?.lowercase()) {
            "gcj-02", "gcj02" -> CoordinateSystem.GCJ02
            "bd09", "bd-09", "bd09ll" -> CoordinateSystem.BD09
            else -> CoordinateSystem.WGS84
        }
}
