/*
 * Derives an offline cache key by hashing the phone user id together with the membership user id.
 */
package com.telnovel.tesla.data

internal data class DashboardTeslaMediaOfflineOwner(
    val phoneUserId: String,
    val teslaMembershipUserId: String,
) {
    internal val key: String get() = mediaCacheDigest(phoneUserId, teslaMembershipUserId)
}
