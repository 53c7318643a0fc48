package com.telnovel.tesla.app

internal enum class ShareMembershipAvailability {
    /**
     * ELIGIBLE is the only value that names no blocking cause.
     */
    ELIGIBLE,

    /** An active RevenueCat membership is present. */
    REVENUECAT_SUBSCRIBED,

    /** The membership source is not available. */
    MEMBERSHIP_SOURCE_UNAVAILABLE,

    /** The remote configuration is missing. */
    REMOTE_CONFIG_MISSING,

    /** The current app version is not available. */
    CURRENT_VERSION_UNAVAILABLE,

    /** The current app version has reached the remote version cutoff. */
    VERSION_CUTOFF_REACHED,
}
