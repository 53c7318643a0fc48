/*
 * Pricing check result: a nullable unit price and total cost, plus an optional error.
 */
package com.telnovel.tesla.app

internal data class PricingValidation(
    val unitPrice: Double?,
    val totalCost: Double?,
    val error: String?
)
