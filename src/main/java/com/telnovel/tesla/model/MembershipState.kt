/*
 * Lists the five membership states, UNKNOWN being the snapshot's default.
 */
package com.telnovel.tesla.model

enum class MembershipState {
    UNKNOWN,
    TRIAL,
    ACTIVE,
    EXPIRED,
    REQUIRED
}
