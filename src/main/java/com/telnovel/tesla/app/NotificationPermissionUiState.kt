/*
 * Enumerates notification permission states, from not required to permanently denied.
 */
package com.telnovel.tesla.app

internal enum class NotificationPermissionUiState {
    NOT_REQUIRED,
    GRANTED,
    NOT_REQUESTED,
    DENIED,
    PERMANENTLY_DENIED,
}
