package com.telnovel.tesla.vehiclelab

import kotlin.math.tan

/**
 * Precomputes the tangent of a fixed 6.05-degree angle as a shared internal constant.
 */
internal val GenericHalfFovTangent = tan(Math.toRadians(6.05))
