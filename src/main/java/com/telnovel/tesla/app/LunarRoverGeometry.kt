/*
 * Immutable bundle of layout values for the rover view: orientation, content and geometry scales,
 * dial centre, radius and scale, and map span.
 */
package com.telnovel.tesla.app

data class LunarRoverGeometry(
    val landscape: Boolean,
    val contentScale: Float,
    val dialCenterX: Float,
    val dialCenterY: Float,
    val dialRadius: Float,
    val dialScale: Float,
    val geometryScale: Float,
    val mapLeft: Float,
    val mapWidth: Float
)
