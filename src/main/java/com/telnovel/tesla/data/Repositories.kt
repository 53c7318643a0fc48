/*
 * Resolves the device's system locale instead of the app's own locale.
 */
package com.telnovel.tesla.data

import android.app.LocaleManager
import android.content.Context
import android.content.res.Resources
import android.os.Build

import java.util.Locale

internal fun systemMeasurementLocale(context: Context): Locale {
    // LocaleManager exists only from API 33, so older devices go straight to the system resources'
    // configuration.
    val systemLocales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.getSystemService(LocaleManager::class.java)?.systemLocales
    } else {
        null
    }
    // If neither source yields a locale, it falls back to the default FORMAT locale.
    return systemLocales?.get(0)
        ?: Resources.getSystem().configuration.locales[0]
        ?: Locale.getDefault(Locale.Category.FORMAT)
}
