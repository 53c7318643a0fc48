/*
 * Four save states: not started, in progress, saved, or failed.
 */
package com.telnovel.tesla.app

enum class AppearanceSavePhase {
    IDLE,
    SAVING,
    SAVED,
    ERROR,
}
