/*
 * Holds a nullable user id; as a data class, two instances are equal exactly when their ids match.
 */
package com.telnovel.tesla.data

internal data class TripHistoryPhoneOwner(val userId: String?)
