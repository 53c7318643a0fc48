/*
 * Suspending identity function that returns the given Boolean unchanged.
 */
package com.telnovel.tesla.app

internal class DashboardRunContentBooleanPassthrough {
    suspend fun invoke(value: Boolean): Boolean = value
}
