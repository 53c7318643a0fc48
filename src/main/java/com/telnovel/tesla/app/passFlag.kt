/*
 * Suspending function that returns its Boolean argument unchanged.
 */
package com.telnovel.tesla.app

private suspend fun passFlag(value: Boolean) = value
