/*
 * Returns a 16-float transform for the left or right cabin airflow node of a listed vehicle
 * template, or null for any other name or template; the final four entries carry `scale`, the
 * template height `y`, the side offset `x` and 1.
 */
package com.telnovel.tesla.vehiclelab

fun exportedCabinAirflowTransform(template: String, name: String): FloatArray? {
    val side = when (name) {
        "Airflow_left" -> 0
        "Airflow_right" -> 1
        else -> return null
    }
    val scale = when (template) {
        "model3",
        "model3-2024-base",
        "model3-2024-performance",
        -> 0.363384f

        "modely",
        -> 0.324863f

        "modely-2025-base",
        "modely-2025-premium",
        "modely-2025-performance",
        "modely-l",
        -> 0.312f

        else -> return null
    }
    // Side 0 (left) and side 1 (right) pick slightly different values here and for `x` below.
    val sx = if (side == 0) 0.5444f else 0.544485f
    val sy = if (side == 0) 0.754363f else 0.754786f
    val sz = if (side == 0) -0.133014f else -0.133089f
    // Any template starting with "modely" gets 1.15, so "modely" and "modely-l" share it.
    val y = if (template.startsWith("modely")) 1.15f else 0.96f
    // The exact float comparison matches because `scale` came from this same literal. For example,
    // "modely-l" gives -0.363 or 0.385, while "modely" (0.324863) takes the else branch.
    val x = if (scale == 0.312f) {
        if (side == 0) -0.363f else 0.385f
    } else {
        if (side == 0) -0.362554f else 0.385455f
    }
    return floatArrayOf(
        0f, 0f, sx, 0f,
        sy, sz, 0f, 0f,
        0.173648f, 0.984808f, 0f, 0f,
        scale, y, x, 1f,
    )
}
