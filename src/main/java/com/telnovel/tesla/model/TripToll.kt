/*
 * Trip toll outcome: status is required; amount, reason and provider may be null.
 */
package com.telnovel.tesla.model

data class TripToll(
    val status: String,
    val amountYuan: Double?,
    val reason: String?,
    val provider: String?,
)
