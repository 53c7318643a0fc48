/*
 * Wraps a loosely typed key/value map with its source and last refresh time. Its readers convert
 * each raw value to the requested type and return the caller's default for missing or unhandled
 * types.
 */
package com.telnovel.tesla.app

internal data class AppConfigSnapshot(
    val values: Map<String, Any?> = emptyMap(),
    val source: AppConfigSource = AppConfigSource.EMPTY,
    val lastSuccessfulRefreshEpochMilliseconds: Long? = null,
) {
    fun value(key: String): Any? = values[key]

    /**
     * Booleans become "1" or "0", so they round-trip through boolean().
     */
    fun string(key: String, defaultValue: String = ""): String {
        return when (val raw = value(key)) {
            is String -> raw
            is Number -> raw.toString()
            is Boolean -> if (raw) "1" else "0"
            else -> defaultValue
        }
    }

    /**
     * Numbers are truncated first, so 0.5 reads as false; strings are trimmed and lowercased
     * before matching.
     */
    fun boolean(key: String, defaultValue: Boolean = false): Boolean {
        return when (val raw = value(key)) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> when (raw.trim().lowercase()) {
                "1", "true", "yes" -> true
                "0", "false", "no" -> false
                else -> defaultValue
            }
            else -> defaultValue
        }
    }

    /**
     * Strings go through parseIosConfigDouble, so "2.5x" reads as 2.5.
     */
    fun double(key: String, defaultValue: Double = 0.0): Double =
        when (val raw = value(key)) {
            is Number -> raw.toDouble()
            is Boolean -> if (raw) 1.0 else 0.0
            is String -> parseIosConfigDouble(raw, defaultValue)
            else -> defaultValue
        }

    fun objectValue(key: String): Map<String, Any?>? =
        @Suppress("UNCHECKED_CAST")
        (value(key) as? Map<String, Any?>)

    /**
     * A non-list value gives an empty list, and any entries that are not maps are dropped.
     */
    fun objectList(key: String): List<Map<String, Any?>> =
        (value(key) as? List<*>)
            .orEmpty()
            .mapNotNull { item ->
                @Suppress("UNCHECKED_CAST")
                item as? Map<String, Any?>
            }
}
