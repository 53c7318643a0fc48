/*
 * Four content-load states: not started, in progress, ready, or failed.
 */
package com.telnovel.tesla.app

enum class AppearanceContentPhase {
    IDLE,
    LOADING,
    READY,
    ERROR,
}
