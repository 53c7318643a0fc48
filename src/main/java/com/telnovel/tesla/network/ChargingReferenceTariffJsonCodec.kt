/*
 * Decodes a reference tariff response into a per-kWh price. The response must be flagged
 * referenceOnly and use currency "CNY" and unit "CNY_PER_KWH". The price must lie in (0, 100], and
 * any mismatch fails at its own path.
 */
package com.telnovel.tesla.network

object ChargingReferenceTariffJsonCodec {
    fun decodeUnitPrice(json: String): JsonDecodeResult<Double> =
        decodeObject(json) { root ->
            if (!root.requiredBoolean("referenceOnly")) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.referenceOnly")
            if (root.requiredString("currency") != "CNY") fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.currency")
            if (root.requiredString("unit") != "CNY_PER_KWH") fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.unit")
            root.nullableDouble("price")?.takeIf { it > 0 && it <= 100.0 }
                ?: fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$.price")
        }
}
