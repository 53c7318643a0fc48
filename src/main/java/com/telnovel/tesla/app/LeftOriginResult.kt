/*
 * Returns the boolean unchanged; leftOriginFlow uses it as the predicate that ends its wait.
 */
package com.telnovel.tesla.app

internal fun leftOriginResult(value: Boolean): Boolean = value
