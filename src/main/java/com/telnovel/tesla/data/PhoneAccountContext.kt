/*
 * Holds account endpoints, installation key id and optional Tesla fields; storageContext joins
 * core URL and key id with a pipe.
 */
package com.telnovel.tesla.data

data class PhoneAccountContext(
    val coreBaseUrl: String,
    val teslaBaseUrl: String,
    val installationKeyId: String,
    val teslaIdentity: String? = null,
    val teslaMembershipUserId: String? = null,
    val teslaAuthorizationGeneration: String? = null,
    val teslaProfileSlot: String? = null,
) {
    val storageContext: String
        get() = "$coreBaseUrl|$installationKeyId"
}
