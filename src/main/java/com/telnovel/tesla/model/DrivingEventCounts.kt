/*
 * Holds driving event tallies by type; each count is nullable, so null stays distinct from zero.
 */
package com.telnovel.tesla.model

data class DrivingEventCounts(
    val hardAcceleration: Int?,
    val hardDeceleration: Int?,
    val hardBraking: Int?,
    val hardTurn: Int?,
    val brakeApplication: Int?,
    val leftTurnSignal: Int?,
    val rightTurnSignal: Int?,
)
