/*
 * Screen orientation choice: follow the device, or lock portrait or landscape.
 */
package com.telnovel.tesla.model

enum class OrientationPreference {
    FOLLOW_DEVICE,
    PORTRAIT,
    LANDSCAPE,
}
