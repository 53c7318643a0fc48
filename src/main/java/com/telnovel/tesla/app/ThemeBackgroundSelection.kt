/*
 * Stores which background swatch is chosen for each theme, in a private SharedPreferences file
 * keyed by theme id. Reads and the observing flow both go through one checking reader, so any
 * stored value that is not a swatch id comes back as the default. Writes skip blank theme ids and
 * unknown selection ids. The flow sends the current value first, then re-reads on each matching
 * change.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

object ThemeBackgroundSelection {
    const val DefaultSelectionId = "asset-01"
    const val PreferencesName = "TFKThemeBackgroundSelections"

    internal val swatches: List<ThemeBackgroundSwatch> = listOf(
        ThemeBackgroundSwatch("asset-01", Color(0xFF27C4F8), "天蓝色背景"),
        ThemeBackgroundSwatch("asset-05", Color(0xFF00D9ED), "青色背景"),
        ThemeBackgroundSwatch("asset-10", Color(0xFFE39AFF), "浅紫色背景"),
        ThemeBackgroundSwatch("asset-07", Color(0xFFF964FF), "紫红色背景"),
        ThemeBackgroundSwatch("asset-08", Color(0xFFFF7AD1), "粉色背景"),
        ThemeBackgroundSwatch("asset-09", Color(0xFFFF9080), "珊瑚色背景"),
        ThemeBackgroundSwatch("asset-06", Color(0xFFFFA35C), "橙色背景"),
        ThemeBackgroundSwatch("asset-04", Color(0xFFFFC800), "黄色背景"),
        ThemeBackgroundSwatch("asset-03", Color(0xFF7ADE3B), "绿色背景"),
    )

    /**
     * The order follows the swatch list, not the numeric suffix of the ids; write and the reader
     * both check membership against this list.
     */
    val selectionIds: List<String> = swatches.map { it.selectionId }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)

    fun read(context: Context, themeId: String): String =
        preferences(context).read(themeId)

    internal fun observe(context: Context, themeId: String): Flow<String> = callbackFlow {
        val preferences = preferences(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key == null || key == themeId) {
                trySend(sharedPreferences.read(themeId))
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Registering before the first send means a write that lands in between is still
        // delivered; distinctUntilChanged drops the repeat when both reads see the same value.
        trySend(preferences.read(themeId))
        awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    fun write(context: Context, themeId: String, selectionId: String) {
        if (themeId.isBlank() || selectionId !in selectionIds) return
        preferences(context).edit()
            .putString(themeId, selectionId)
            .apply()
    }

    // Unknown or missing stored ids fall back to the default selection.
    private fun SharedPreferences.read(themeId: String): String =
        getString(themeId, DefaultSelectionId)
            ?.takeIf { it in selectionIds }
            ?: DefaultSelectionId
}
