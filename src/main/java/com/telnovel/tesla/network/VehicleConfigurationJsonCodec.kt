/*
 * Decodes a vehicle configuration JSON string into a VehicleFactoryConfiguration through
 * decodeObject. It rejects a schemaVersion outside 1..2 and requires a root vin. The vehicle
 * fields are read from "vehicleConfig", then "vehicle_config", and otherwise from the
 * configuration object itself. Each field tries its snake_case key first and its camelCase key
 * second.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.VehicleFactoryConfiguration
import org.json.JSONObject
import kotlin.text.trim

object VehicleConfigurationJsonCodec {
    fun decode(json: String): JsonDecodeResult<VehicleFactoryConfiguration> =
        decodeObject(json) { root ->
            val rootConfiguration = root.requiredObject("configuration")
            // A missing or JSON-null schemaVersion skips validation. A present value must be an
            // int from 1 to 2, so 3 fails with UNSUPPORTED_SCHEMA_VERSION.
            val schemaVersion = rootConfiguration.opt("schemaVersion")
            if (schemaVersion != null && schemaVersion != JSONObject.NULL) {
                val value = rootConfiguration.requiredInt("schemaVersion", "$.configuration")
                if (value !in 1..2) {
                    fail(
                        JsonDecodeReason.UNSUPPORTED_SCHEMA_VERSION,
                        "$.configuration.schemaVersion",
                    )
                }
            }
            // Fields may be nested under either key spelling or sit directly in "configuration".
            val configuration = rootConfiguration.nullableObject(
                "vehicleConfig",
                "$.configuration",
            ) ?: rootConfiguration.nullableObject("vehicle_config", "$.configuration")
            ?: rootConfiguration
            val vin = root.requiredVin("vin")
            // When neither car type key gives a value, a string "model" is used after trimming. A
            // blank or non-string model leaves carType null.
            val carType = configuration.optionalString("car_type", "carType")
                ?: (configuration.opt("model") as? String)
                    ?.trim()
                    ?.takeIf(String::isNotEmpty)
            VehicleFactoryConfiguration(
                vin = vin,
                carType = carType,
                wheelType = configuration.optionalString("wheel_type", "wheelType"),
                trimBadging = configuration.optionalString("trim_badging", "trimBadging"),
                performancePackage = configuration.optionalString(
                    "performance_package",
                    "performancePackage",
                ),
                exteriorColor = configuration.optionalString(
                    "exterior_color",
                    "exteriorColor",
                ),
            )
        }

    /**
     * The fallback key is read only when the primary key gives null, so a snake_case value wins
     * when both keys are present.
     */
    private fun JSONObject.optionalString(
        primaryKey: String,
        fallbackKey: String,
    ): String? =
        nullableString(primaryKey, "$.configuration.vehicleConfig")
            ?: nullableString(fallbackKey, "$.configuration.vehicleConfig")
}
