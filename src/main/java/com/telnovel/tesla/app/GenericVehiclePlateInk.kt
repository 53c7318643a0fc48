/*
 * Fixed opaque ARGB colour ints for drawing plates.
 */
package com.telnovel.tesla.app

object GenericVehiclePlateInk {
    /**
     * toInt keeps the bit pattern, so each value is a negative Int.
     */
    const val blue: Int = 0xFF1258BB.toInt()
    const val yellow: Int = 0xFFFFD748.toInt()
    const val greenTop: Int = 0xFFE9F8E4.toInt()
    const val greenBottom: Int = 0xFF78C868.toInt()
    const val white: Int = 0xFFFAFAF4.toInt()
    const val black: Int = 0xFF111111.toInt()
}
