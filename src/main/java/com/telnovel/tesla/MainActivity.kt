package com.telnovel.tesla

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

private fun Context.localized(
    tag: String?,
): Context {
    // A null or blank tag returns the context unchanged.
    if (tag.isNullOrBlank()) return this
    val locale = Locale.forLanguageTag(tag)
    // Works on a copy, leaving the current configuration untouched.
    val configuration = Configuration(resources.configuration)
    configuration.setLocale(locale)
    configuration.setLocales(LocaleList(locale))
    return createConfigurationContext(configuration)
}
