/*
 * Outcome of the price-offer check: wait, drop the offer, or show it.
 */
package com.telnovel.tesla.app

internal enum class HomeChargingPriceOffer {
    WAITING,
    DISCARD,
    READY,
}
