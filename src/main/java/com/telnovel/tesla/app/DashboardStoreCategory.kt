/*
 * Picks a readable title for a store category by trying the given language tag, its normalized
 * form and its primary subtag, then English and Simplified Chinese, before falling back to
 * fallbackTitle. normalizeLanguageTag maps free-form locale strings onto a small fixed set of
 * tags.
 */
package com.telnovel.tesla.app

import java.util.Locale

internal data class DashboardStoreCategory(
    val id: String,
    val fallbackTitle: String = id,
    val localizedNames: Map<String, String> = emptyMap(),
) {
    fun displayTitle(languageTag: String?): String {
        // A null tag leaves only "en" and "zh-Hans" to try, and blank names are skipped, so
        // "zh_TW" tries "zh_TW", "zh-Hant" and "zh_TW" again.
        return listOfNotNull(
            languageTag,
            normalizeLanguageTag(languageTag),
            languageTag?.substringBefore('-'),
            "en",
            "zh-Hans",
        ).firstNotNullOfOrNull { tag -> localizedNames[tag]?.takeIf(String::isNotBlank) }
            ?: fallbackTitle
    }
}

fun normalizeLanguageTag(rawTag: String?): String? {
    // Null becomes empty and ends in the null branch; "fr_CA" becomes "fr-ca".
    val tag = rawTag.orEmpty().lowercase(Locale.ROOT).replace('_', '-')
    return when {
        // Regional prefixes must come before their general ones, as here and for fr-ca and en-au.
        tag.startsWith("zh-hant") || tag.startsWith("zh-tw") || tag.startsWith("zh-hk") -> "zh-Hant"
        tag.startsWith("zh") -> "zh-Hans"
        tag.startsWith("ko") -> "ko"
        tag.startsWith("ja") -> "ja"
        tag.startsWith("th") -> "th"
        tag.startsWith("fr-ca") -> "fr-CA"
        tag.startsWith("fr") -> "fr"
        tag.startsWith("en-au") -> "en-AU"
        tag.startsWith("en") -> "en"
        tag.startsWith("de") -> "de"
        tag.startsWith("tr") -> "tr"
        tag.startsWith("nb") || tag.startsWith("no") -> "nb"
        tag.startsWith("nl") -> "nl"
        else -> null
    }
}
