package com.telnovel.tesla.app

/**
 * Every field may be null, and the API base override defaults to null.
 */
internal data class ShareMembershipRemoteConfiguration(
    /**
     * The feature is visible only while the current app version is below this value.
     */
    val visibleBelowVersion: String?,

    /**
     * Page URL of the feature.
     */
    val pageUrl: String?,

    /**
     * Optional override for the API base.
     */
    val apiBaseOverride: String? = null,
)
