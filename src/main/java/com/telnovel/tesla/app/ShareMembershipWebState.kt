package com.telnovel.tesla.app

/**
 * NOT_LOADED is the default in ShareMembershipFeatureUiState.
 */
internal enum class ShareMembershipWebState {
    /** The page has not been loaded yet. */
    NOT_LOADED,

    /** The page is loading. */
    LOADING,

    /** The page has loaded. */
    READY,

    /** Loading the page failed. */
    ERROR,
}
