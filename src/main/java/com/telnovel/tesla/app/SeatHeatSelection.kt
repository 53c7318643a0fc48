/*
 * Tracks a two-step seat-heat choice: first a seat, then a level that yields the command. Each
 * step rechecks that the offer it was built from still matches the current one, and returns null
 * otherwise.
 */
package com.telnovel.tesla.app

internal class SeatHeatSelection private constructor(
    private val offer: SeatHeatOffer,
    val seat: String?
) {
    constructor(offer: SeatHeatOffer) : this(offer, null)

    val seats: List<String> get() = offer.seats
    val levels: List<Int> get() = offer.levels

    fun isCurrent(currentOffer: SeatHeatOffer?): Boolean = offer.matches(currentOffer)

    fun selectSeat(seat: String, currentOffer: SeatHeatOffer?): SeatHeatSelection? =
        if (this.seat == null && seat in seats && isCurrent(currentOffer)) {
            SeatHeatSelection(offer, seat)
        } else {
            null
        }

    fun commandForLevel(level: Int, currentOffer: SeatHeatOffer?): VehicleControlTapDecision.Execute? {
        val seat = seat ?: return null
        return if (level in levels && isCurrent(currentOffer)) {
            VehicleControlTapDecision.Execute(
                "set_seat_heat",
                mapOf("seat" to seat, "level" to level)
            )
        } else {
            null
        }
    }
}
