/*
 * Whether location can be used, or why it cannot.
 */
package com.telnovel.tesla.model

enum class LocationAvailability {
    AVAILABLE,
    PERMISSION_REQUIRED,
    SERVICE_DISABLED,
    TEMPORARILY_UNAVAILABLE
}
