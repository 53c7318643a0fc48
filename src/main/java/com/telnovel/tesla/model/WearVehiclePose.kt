/*
 * Packs a minimal vehicle visual state (four closure bits, a lights flag and a charging code) into
 * a validated value, and converts it to and from a string key and a state map. fromState reads the
 * map; key serializes; parse reverses key, and its regex accepts only the ranges init enforces.
 */
package com.telnovel.tesla.model

/**
 * 穿戴侧车辆的最小视觉状态。
 */
data class WearVehiclePose(
    val closures: Int,
    val lights: Boolean,
    val charging: Int
) {
    init {
        // closures is a bitmask with one bit per entry in fields, so four bits give 0..15.
        require(closures in 0..15)
        require(charging in 0..6)
    }

    /**
     * 这里把状态压缩成稳定 key，格式为 cNN-lX-qY。
     */
    val key: String = buildString {
        // Pads to two digits: closures 5, lights true, charging 3 gives "c05-l1-q3".
        append("c").append(closures.toString().padStart(2, '0'))
        append("-l").append(if (lights) 1 else 0)
        append("-q").append(charging)
    }

    val portOpen: Boolean
        get() = charging != 0

    /**
     * Index follows the order of fields: closures 5 (binary 0101) opens indexes 0 and 2.
     */
    fun isOpen(index: Int): Boolean = closures and (1 shl index) != 0

    companion object {
        private val pattern = Regex("""c(0[0-9]|1[0-5])-l([01])-q([0-6])""")
        private val fields = listOf(
            "driverFrontDoorOpen",
            "driverRearDoorOpen",
            "frontTrunkOpen",
            "rearTrunkOpen"
        )

        /**
         * 解析稳定 key。
         */
        fun parse(key: String): WearVehiclePose? {
            // Returns null for any key the regex does not match in full.
            val match = pattern.matchEntire(key) ?: return null
            return WearVehiclePose(
                closures = match.groupValues[1].toInt(),
                lights = match.groupValues[2] == "1",
                charging = match.groupValues[3].toInt()
            )
        }

        /**
         * 把 Wear 当前快照压成最小视觉姿态；关键字段缺失或无法识别时直接返回 null。
         */
        fun fromState(state: Map<String, Any?>): WearVehiclePose? {
            var closures = 0
            // Returns null as soon as any closure field is missing or unreadable.
            fields.forEachIndexed { index, field ->
                val open = bool(state[field]) ?: return null
                if (open) {
                    closures = closures or (1 shl index)
                }
            }
            // Codes 0 and 1 both mean disconnected, with port closed or open; any other or
            // non-string value returns null.
            val charging = when ((state["chargingState"] as? String)?.trim()?.lowercase()) {
                "disconnected" -> if (bool(state["chargePortOpen"]) ?: return null) 1 else 0
                "starting" -> 2
                "charging" -> 3
                "complete" -> 4
                "stopped" -> 5
                "nopower", "no_power" -> 6
                else -> return null
            }
            // lights is the inverse of locked.
            val locked = bool(state["locked"]) ?: return null
            return WearVehiclePose(closures = closures, lights = !locked, charging = charging)
        }

        fun bool(value: Any?): Boolean? = when (value) {
            is Boolean -> value
            is Number -> when (value.toDouble()) {
                // Accepts only numbers equal to exactly 0 or 1, such as 1L or 1.0; 2 or "true"
                // give null.
                0.0 -> false
                1.0 -> true
                else -> null
            }

            else -> null
        }
    }
}
