package com.telnovel.tesla.app

internal data class DashboardStoreCategory(
    val id: String,
    val fallbackTitle: String = id,
    val localizedNames: Map<String, String> = emptyMap(),
) {
    fun displayTitle(languageTag: String?): String {
        // Tries the given tag, its normalized form, its base language, then en and zh-Hans; blank
        // names are skipped.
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
