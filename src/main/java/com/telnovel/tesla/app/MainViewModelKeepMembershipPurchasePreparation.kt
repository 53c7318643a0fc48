package com.telnovel.tesla.app

/**
 * Passes the boolean value through unchanged.
 */
internal val membershipPurchasePreparationReady: suspend (Boolean) -> Boolean = { ready -> ready }
