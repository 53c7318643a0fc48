/*
 * Returns the prepared flag unchanged as the membership purchase value.
 */
package com.telnovel.tesla.app

internal fun membershipPurchaseValue(prepared: Boolean): Boolean = prepared
