/*
 * Recognises a seat-heat action offered on the vehicle-controls screen and narrows it to the seats
 * and levels that have display titles. create returns null unless the screen is last in the route
 * list and the action has exactly a "seat" enum and a "level" integer with finite bounds. matches
 * lets a held offer be checked against a newly built one.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleControlParameterType

internal class SeatHeatOffer private constructor(
    private val owner: HomeControlOwner,
    private val routes: List<AppRoute>,
    private val action: RenderedVehicleControlAction,
    val seats: List<String>,
    val levels: List<Int>
) {
    fun matches(other: SeatHeatOffer?): Boolean {
        return other != null &&
            routes === other.routes &&
            owner == other.owner &&
            action == other.action &&
            seats == other.seats &&
            levels == other.levels
    }

    companion object {
        fun create(
            owner: HomeControlOwner,
            routes: List<AppRoute>,
            action: RenderedVehicleControlAction
        ): SeatHeatOffer? {
            if (routes.lastOrNull() != AppRoute.VehicleControls ||
                action.identifier != "set_seat_heat" ||
                action.parameters.size != 2
            ) return null
            val seat = action.parameters.singleOrNull {
                it.key == "seat" && it.type == VehicleControlParameterType.ENUM
            } ?: return null
            val level = action.parameters.singleOrNull {
                it.key == "level" && it.type == VehicleControlParameterType.INTEGER
            } ?: return null
            val minimum = level.minimum?.takeIf { it.isFinite() } ?: return null
            val maximum = level.maximum?.takeIf { it.isFinite() } ?: return null
            val seats = seat.options.filter(SeatHeatSeatTitles::containsKey).distinct()
            // Example: minimum 0.0 and maximum 2.0 keep levels 0, 1 and 2 of the four titled
            // indices.
            val levels = SeatHeatLevelTitles.indices.filter { it.toDouble() in minimum..maximum }
            return if (seats.isEmpty() || levels.isEmpty()) null
            else SeatHeatOffer(owner, routes, action, seats, levels)
        }
    }
}
