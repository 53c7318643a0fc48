/*
 * Validation rules for web theme packages. A descriptor needs a lowercase identifier, an HTTPS URL
 * with a host and no credentials, fragment or port other than 443, and a lowercase hex MD5 or
 * SHA-256 hash. Archive entry paths must be relative, bounded and free of executable suffixes.
 */
package com.telnovel.tesla.app

import java.net.URI

object WebThemePackagePolicy {
    /**
     * One to 64 characters starting with a letter or digit: "dark_v2" passes, "-dark" and "Dark"
     * fail.
     */
    private val Identifier = Regex("^[a-z0-9][a-z0-9_-]{0,63}$")
    private val Md5 = Regex("^[0-9a-f]{32}$")
    private val Sha256 = Regex("^[0-9a-f]{64}$")
    private val ForbiddenSuffixes = setOf(
        ".apk", ".dex", ".jar", ".so"
    )

    fun isValidDescriptor(descriptor: WebThemePackageDescriptor): Boolean =
        Identifier.matches(descriptor.id) &&
            isSafeHttpsUrl(descriptor.archiveUrl) &&
            (Md5.matches(descriptor.expectedHash) || Sha256.matches(descriptor.expectedHash))

    /**
     * A malformed URI throws inside runCatching and yields false; a missing scheme compares
     * unequal to "https".
     */
    fun isSafeHttpsUrl(raw: String): Boolean = runCatching {
        val uri = URI(raw)
        uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.fragment == null &&
            (uri.port == -1 || uri.port == 443)
    }.getOrDefault(false)

    fun isSafeArchivePath(raw: String): Boolean {
        if (raw.isBlank() || raw.length > 240 || raw.contains('\\') || raw.startsWith('/') || raw.contains("//")) return false
        val path = raw.removeSuffix("/")
        // After one trailing slash is removed, "themes/a/" passes, while "a/./b", "a/../b" and
        // empty segments fail.
        if (path.isBlank() || path.split('/').any { it.isBlank() || it == "." || it == ".." }) return false
        val lowered = path.lowercase()
        return ForbiddenSuffixes.none { lowered.endsWith(it) }
    }

    /**
     * Only the length is checked here; isValidDescriptor has already ensured the characters are
     * hex.
     */
    fun digestAlgorithm(hash: String): String? = when (hash.length) {
        32 -> "MD5"
        64 -> "SHA-256"
        else -> null
    }
}
