/*
 * Pairs optional live and cached membership values; both default to null.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.ProfileMembershipLive
import com.telnovel.tesla.data.ProfileVinMembership

data class ProfileMembershipInputs(
    val live: ProfileMembershipLive? = null,
    val cached: ProfileVinMembership? = null
)
