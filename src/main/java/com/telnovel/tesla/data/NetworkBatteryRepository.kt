/*
 * Fetches the vehicle's battery status over the network and builds a tire pressure summary from
 * the decoded status maps without making another call. It also posts a validated reference
 * capacity back to the server. Both network methods check the session key before they call the
 * executor. The forceRefresh argument is not read, so every status call goes to the endpoint.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.TirePressureStatus
import com.telnovel.tesla.network.BatteryJsonCodec
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints

internal class NetworkBatteryRepository(private val client: TeslaApiExecutor) : BatteryRepository {
    override suspend fun status(sessionKey: SessionKey, forceRefresh: Boolean): BatteryStatus {
        sessionKey.requireSession()
        val response = client.execute(TeslaEndpoints.batteryStatus, mapOf("vin" to sessionKey.vin))
        return response.decode(BatteryJsonCodec::decodeStatus)
    }

    override fun tirePressure(status: BatteryStatus): TirePressureStatus {
        // Non-numeric, NaN, infinite, zero or negative readings become null, so a missing sensor
        // and a zero reading look the same; for example 2.4 stays 2.4, while 0 or the string "2.4"
        // gives null.
        fun Map<String, Any?>.positivePressure(key: String): Double? =
            (this[key] as? Number)?.toDouble()?.takeIf { it.isFinite() && it > 0.0 }

        // A wheel warns if any of its keys, in snake or camel case, holds true, a number whose
        // integer part is nonzero, or the string "true" in any case or "1"; a container that is
        // not a map gives false, and 0.5 gives false because toInt truncates it to 0.
        fun Any?.hasWarning(vararg keys: String): Boolean {
            val values = this as? Map<String, Any?> ?: return false
            return keys.any { key ->
                when (val value = values[key]) {
                    is Boolean -> value
                    is Number -> value.toInt() != 0
                    is String -> value.equals("true", ignoreCase = true) || value == "1"
                    else -> false
                }
            }
        }

        val soft = status.values["TpmsSoftWarnings"]
        val hard = status.values["TpmsHardWarnings"]
        // The last field is the latest fieldUpdatedAt among the four pressure fields that have
        // one, or null when none is recorded.
        return TirePressureStatus(
            status.values.positivePressure("TpmsPressureFl"),
            status.values.positivePressure("TpmsPressureFr"),
            status.values.positivePressure("TpmsPressureRl"),
            status.values.positivePressure("TpmsPressureRr"),
            status.derivedValues.positivePressure("recommendedTirePressureFrontBar"),
            status.derivedValues.positivePressure("recommendedTirePressureRearBar"),
            soft.hasWarning("front_left", "frontLeft"),
            soft.hasWarning("front_right", "frontRight"),
            soft.hasWarning("rear_left", "rearLeft"),
            soft.hasWarning("rear_right", "rearRight"),
            hard.hasWarning("front_left", "frontLeft"),
            hard.hasWarning("front_right", "frontRight"),
            hard.hasWarning("rear_left", "rearLeft"),
            hard.hasWarning("rear_right", "rearRight"),
            listOf(
                "TpmsPressureFl",
                "TpmsPressureFr",
                "TpmsPressureRl",
                "TpmsPressureRr",
            ).mapNotNull { status.fieldUpdatedAt[it] }.maxOrNull(),
        )
    }

    override suspend fun updateReferenceCapacity(sessionKey: SessionKey, capacityKilowattHours: Double) {
        sessionKey.requireSession()
        // Only the validated value, not the raw argument, is written into the JSON body.
        val capacity = requireValidBatteryReferenceCapacity(capacityKilowattHours)
        val response = client.execute(
            TeslaEndpoints.batteryReferenceCapacity,
            mapOf("vin" to sessionKey.vin),
            """{"reference_capacity_kwh":$capacity}""",
        )
        // No body is decoded, so a failure shows only through requireSuccess.
        response.requireSuccess()
    }
}
