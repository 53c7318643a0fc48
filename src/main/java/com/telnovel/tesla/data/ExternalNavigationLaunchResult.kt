/*
 * Outcome of an external navigation launch: started, no handler found, or failed with a reason
 * code.
 */
package com.telnovel.tesla.data

sealed interface ExternalNavigationLaunchResult {
    data object Launched : ExternalNavigationLaunchResult
    data object NotInstalled : ExternalNavigationLaunchResult
    data class Failed(val reasonCode: String) : ExternalNavigationLaunchResult
}
