package com.telnovel.tesla.app

/**
 * What to offer the user: nothing, a permission request, or settings.
 */
internal enum class NotificationPermissionRemediation {
    NONE,
    REQUEST,
    OPEN_SETTINGS,
}
