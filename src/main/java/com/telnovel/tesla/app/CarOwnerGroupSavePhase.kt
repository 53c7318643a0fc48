/*
 * Three save states: idle, saving, or stopped because permission was denied.
 */
package com.telnovel.tesla.app

internal enum class CarOwnerGroupSavePhase {
    IDLE,
    SAVING,
    PERMISSION_DENIED
}
