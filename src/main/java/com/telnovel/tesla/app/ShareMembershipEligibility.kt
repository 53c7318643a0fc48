package com.telnovel.tesla.app

internal enum class ShareMembershipEligibility {
    /**
     * ELIGIBLE is the only value without a blocking reason.
     */
    ELIGIBLE,

    /** Hidden by the remote configuration. */
    HIDDEN_BY_REMOTE_CONFIG,

    /** The app version is below the required minimum. */
    VERSION_TOO_LOW,
}
