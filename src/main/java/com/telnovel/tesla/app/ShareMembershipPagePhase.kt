/*
 * Four page phases, private and so visible only within this file.
 */
package com.telnovel.tesla.app

private enum class ShareMembershipPagePhase {
    LOADING,
    READY,
    UNAVAILABLE,
    ERROR,
}
