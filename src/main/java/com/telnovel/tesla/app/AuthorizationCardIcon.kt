/*
 * Icon kinds for an authorization card; only the vehicle kind carries an authorized flag.
 */
package com.telnovel.tesla.app

private sealed interface AuthorizationCardIcon {
    data class Vehicle(val authorized: Boolean) : AuthorizationCardIcon
    data object Account : AuthorizationCardIcon
}
