/*
 * Loads local display, language, speed-unit and notification settings from SharedPreferences into
 * a MutableStateFlow once, at construction. update normalizes a snapshot, writes every key and
 * then publishes it. A following-system speed unit is marked by the absence of the stored
 * speed_unit value, and in that mode the unit is worked out from the injected locale on each read,
 * update or refresh. refreshSystemSpeedUnit only recomputes that derived unit in memory.
 */
package com.telnovel.tesla.data

import android.content.Context
import android.icu.util.LocaleData
import android.icu.util.ULocale

import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.NotificationPreferences
import com.telnovel.tesla.model.OrientationPreference
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.model.ScreenInfoPreferences
import com.telnovel.tesla.model.SpeedUnitPreference

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * systemLocale can be replaced, for example in tests, to control which measurement system
 * systemDefaultSpeedUnit sees.
 */
class SharedPreferencesLocalSettingsRepository(
    context: Context,
    private val systemLocale: () -> Locale = { systemMeasurementLocale(context) },
) : LocalSettingsRepository {
    private val preferences = context.getSharedPreferences("maodou_android_settings", Context.MODE_PRIVATE)
    override val settings: MutableStateFlow<LocalSettingsSnapshot> = MutableStateFlow(read())

    @Synchronized
    override fun update(value: LocalSettingsSnapshot) {
        // In follow mode the caller's speedUnit is discarded and replaced by the unit derived from
        // the system locale.
        val normalizedSpeedUnit = if (value.speedUnitFollowsSystem) {
            systemDefaultSpeedUnit()
        } else {
            value.speedUnit
        }
        val normalized = value.copy(
            speedUnit = normalizedSpeedUnit,
            screenInfo = value.screenInfo.copy(inlineOrder = normalizeScreenInfoOrder(value.screenInfo.inlineOrder)),
        )
        // In SharedPreferences, putString with null removes the key. So following the system
        // deletes speed_unit, and a null languageTag deletes language_tag, which read then treats
        // as defaults.
        preferences.edit()
            .putString(KEY_LANGUAGE_TAG, normalized.languageTag)
            .putString(KEY_SPEED_UNIT, normalized.speedUnit.name.takeUnless { normalized.speedUnitFollowsSystem })
            .putString(KEY_ORIENTATION, normalized.orientation.name)
            .putBoolean(KEY_INFO_BATTERY, normalized.screenInfo.battery)
            .putBoolean(KEY_INFO_RANGE_ACHIEVEMENT, normalized.screenInfo.rangeAchievement)
            .putBoolean(KEY_INFO_GEAR, normalized.screenInfo.gear)
            .putBoolean(KEY_INFO_CLOCK, normalized.screenInfo.clock)
            .putBoolean(KEY_INFO_ALTITUDE, normalized.screenInfo.altitude)
            .putBoolean(KEY_INFO_NAVIGATION_CARD, normalized.screenInfo.navigationCard)
            .putBoolean(KEY_INFO_MUSIC_CARD, normalized.screenInfo.musicCard)
            .putString(KEY_INFO_INLINE_ORDER, normalized.screenInfo.inlineOrder.joinToString(","))
            .putString(KEY_PAGE_BACKGROUND_OPTION, normalized.pageBackground.optionId)
            .putString(KEY_PAGE_BACKGROUND_CUSTOM_URI, normalized.pageBackground.customUri)
            .putBoolean(KEY_NOTIFICATION_TRIP_FINISHED, normalized.notifications.tripFinished)
            .putBoolean(KEY_NOTIFICATION_CHARGING_STATUS, normalized.notifications.chargingStatus)
            .apply()
        // Published after apply(), which writes to disk in the background.
        settings.value = normalized
    }

    @Synchronized
    override fun refreshSystemSpeedUnit() {
        val current = settings.value
        if (current.speedUnitFollowsSystem) {
            // Only the in-memory value changes; nothing needs writing because follow mode stores
            // no unit.
            settings.value = current.copy(speedUnit = systemDefaultSpeedUnit())
        }
    }

    private fun read(): LocalSettingsSnapshot {
        // An unrecognised stored name maps to null, which turns on follow-system mode below.
        val storedSpeedUnit = preferences.getString(KEY_SPEED_UNIT, null)?.let { storedValue ->
            SpeedUnitPreference.entries.firstOrNull { it.name == storedValue }
        }
        val storedLanguageTag = preferences.getString(KEY_LANGUAGE_TAG, null)
        return LocalSettingsSnapshot(
            languageTag = storedLanguageTag,
            speedUnit = storedSpeedUnit ?: systemDefaultSpeedUnit(),
            orientation = enumValueOrDefault(
                raw = preferences.getString(KEY_ORIENTATION, null),
                default = OrientationPreference.FOLLOW_DEVICE,
            ),
            screenInfo = ScreenInfoPreferences(
                battery = preferences.getBoolean(KEY_INFO_BATTERY, true),
                rangeAchievement = preferences.getBoolean(KEY_INFO_RANGE_ACHIEVEMENT, false),
                gear = preferences.getBoolean(KEY_INFO_GEAR, true),
                clock = preferences.getBoolean(KEY_INFO_CLOCK, true),
                altitude = preferences.getBoolean(KEY_INFO_ALTITUDE, false),
                navigationCard = preferences.getBoolean(KEY_INFO_NAVIGATION_CARD, true),
                musicCard = preferences.getBoolean(KEY_INFO_MUSIC_CARD, true),
                inlineOrder = preferences.getString(KEY_INFO_INLINE_ORDER, null)
                    ?.split(',')
                    .orEmpty()
                    .let { normalizeScreenInfoOrder(it) },
            ),
            pageBackground = PageBackgroundPreference(
                optionId = preferences.getString(KEY_PAGE_BACKGROUND_OPTION, "asset-01") ?: "asset-01",
                customUri = preferences.getString(KEY_PAGE_BACKGROUND_CUSTOM_URI, null),
            ),
            notifications = NotificationPreferences(
                tripFinished = preferences.getBoolean(KEY_NOTIFICATION_TRIP_FINISHED, false),
                chargingStatus = preferences.getBoolean(KEY_NOTIFICATION_CHARGING_STATUS, false),
            ),
            speedUnitFollowsSystem = storedSpeedUnit == null,
        )
    }

    private inline fun <reified T : Enum<T>> enumValueOrDefault(raw: String?, default: T): T {
        // enumValueOf throws for an unknown or empty name, so null, empty or stale values all fall
        // back to the default.
        return runCatching { enumValueOf<T>(raw.orEmpty()) }.getOrDefault(default)
    }

    private fun systemDefaultSpeedUnit(): SpeedUnitPreference {
        val locale = systemLocale()
        // The "ms" Unicode locale extension takes precedence over the region's measurement system.
        val usesMiles = when (locale.getUnicodeLocaleType("ms")) {
            "ussystem" -> true
            "metric", "uksystem" -> false
            else -> LocaleData.getMeasurementSystem(ULocale.forLocale(locale)) == LocaleData.MeasurementSystem.US
        }
        return if (usesMiles) SpeedUnitPreference.MILES_PER_HOUR else SpeedUnitPreference.KILOMETERS_PER_HOUR
    }

    // Drops unknown keys and duplicates while keeping the caller's relative order, then appends
    // any missing default keys in default order. For example, with defaults [a, b, c], the input
    // [c, x, c] becomes [c, a, b]. Splitting an empty string gives one empty entry, which is
    // filtered out.
    private fun normalizeScreenInfoOrder(rawOrder: List<String>): List<String> {
        val defaultKeys = ScreenInfoPreferences().inlineOrder
        val normalized = rawOrder.filter { it in defaultKeys }.distinct().toMutableList()
        defaultKeys.forEach { key ->
            if (key !in normalized) normalized += key
        }
        return normalized
    }

    // These strings are the stored key names; renaming one leaves its saved value unread, and the
    // default applies instead.
    private companion object {
        const val KEY_LANGUAGE_TAG = "language_tag"
        const val KEY_SPEED_UNIT = "speed_unit"
        const val KEY_ORIENTATION = "orientation"
        const val KEY_INFO_BATTERY = "info_battery"
        const val KEY_INFO_RANGE_ACHIEVEMENT = "info_range_achievement"
        const val KEY_INFO_GEAR = "info_gear"
        const val KEY_INFO_CLOCK = "info_clock"
        const val KEY_INFO_ALTITUDE = "info_altitude"
        const val KEY_INFO_NAVIGATION_CARD = "info_navigation_card"
        const val KEY_INFO_MUSIC_CARD = "info_music_card"
        const val KEY_INFO_INLINE_ORDER = "info_inline_order"
        const val KEY_PAGE_BACKGROUND_OPTION = "page_background_option"
        const val KEY_PAGE_BACKGROUND_CUSTOM_URI = "page_background_custom_uri"
        const val KEY_NOTIFICATION_TRIP_FINISHED = "notification_trip_finished"
        const val KEY_NOTIFICATION_CHARGING_STATUS = "notification_charging_status"
    }
}
