/*
 * Pairs the live membership state with the cached ProfileVinMembership in one
 * ProfileMembershipInputs object.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.ProfileMembershipLive
import com.telnovel.tesla.data.ProfileVinMembership

internal fun profileMembershipInputs(
    live: ProfileMembershipLive,
    cached: ProfileVinMembership
): ProfileMembershipInputs = ProfileMembershipInputs(live, cached)
