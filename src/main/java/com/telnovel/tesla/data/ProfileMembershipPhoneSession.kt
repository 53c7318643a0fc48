/*
 * Identifies a phone session by user id and generation number.
 */
package com.telnovel.tesla.data

data class ProfileMembershipPhoneSession(
    val userId: String,
    val generation: Long
)
