package com.telnovel.tesla.app

/**
 * Phases a membership product load passes through, including failure.
 */
internal enum class MembershipPurchaseProductPhase {
    NOT_LOADED,
    LOADING,
    READY,
    ERROR
}
