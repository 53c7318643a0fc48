package com.telnovel.tesla.model

/** The phone's own settings; a null languageTag follows the system language. */
data class LocalSettingsSnapshot(
    val languageTag: String? = null,
    val speedUnit: SpeedUnitPreference = SpeedUnitPreference.KILOMETERS_PER_HOUR,
    val orientation: OrientationPreference = OrientationPreference.FOLLOW_DEVICE,
    val screenInfo: ScreenInfoPreferences = ScreenInfoPreferences(),
    val pageBackground: PageBackgroundPreference = PageBackgroundPreference(),
    val notifications: NotificationPreferences = NotificationPreferences(),
    val speedUnitFollowsSystem: Boolean = true
)
