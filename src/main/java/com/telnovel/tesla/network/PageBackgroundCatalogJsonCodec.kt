/*
 * Decodes a page-background catalog, which must carry a schema version, into a
 * PageBackgroundCatalogContract. Each entry in the backgrounds array becomes a
 * PageBackgroundContract with a checked image and thumbnail. Entries are checked in array order,
 * and the first bad field stops decoding with a reason and a JSON path such as
 * $.backgrounds[2].image.url. The finished list is ordered by descending priority, with ties
 * broken by id.
 */
package com.telnovel.tesla.network

import java.net.URI
import java.util.Locale

import org.json.JSONObject

object PageBackgroundCatalogJsonCodec {
    /**
     * Ids are lowercased before matching, so "Asset-Sky" is accepted as "asset-sky". The pattern
     * allows ids of 7 to 64 characters in total.
     */
    private val identifierPattern = Regex("^asset-[a-z0-9][a-z0-9_-]{0,57}$")
    private val sha256Pattern = Regex("^[0-9a-f]{64}$")
    private val supportedMimeTypes = setOf("image/png", "image/jpeg")
    /**
     * These ids fit the pattern but are still rejected.
     */
    private val reservedIdentifiers = setOf("asset-01", "asset-02")

    fun decode(json: String): JsonDecodeResult<PageBackgroundCatalogContract> {
        return decodeObject(json) { root ->
            root.validateSchemaVersion(required = true)
            val revision = root.requiredString("revision")
            val items = root.requiredArray("backgrounds")
            val identifiers = linkedSetOf<String>()
            // Sorting runs only after every entry has passed its checks. Priority defaults to 0.
            // For example, ids b, c, a with priorities 5, 0, 5 come out as a, b, c.
            val backgrounds = buildList(items.length()) {
                for (index in 0 until items.length()) {
                    val path = "$.backgrounds[$index]"
                    val item = items.opt(index) as? JSONObject
                        ?: fail(JsonDecodeReason.INVALID_FIELD_TYPE, path)
                    val identifier = item.requiredString("id", path).lowercase(Locale.ROOT)
                    if (!identifierPattern.matches(identifier) || identifier in reservedIdentifiers) {
                        fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.id")
                    }
                    // Duplicates are found after lowercasing, so "asset-a" followed by "ASSET-A"
                    // fails at the second entry's id path.
                    if (!identifiers.add(identifier)) {
                        fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.id")
                    }
                    add(
                        PageBackgroundContract(
                            id = identifier,
                            name = item.requiredString("name", path),
                            priority = item.intOrDefault("priority", 0, path),
                            image = decodeAsset(item.requiredObject("image", path), "$path.image"),
                            thumbnail = decodeAsset(item.requiredObject("thumbnail", path), "$path.thumbnail"),
                        ),
                    )
                }
            }.sortedWith(
                compareByDescending<PageBackgroundContract> { it.priority }
                    .thenBy(PageBackgroundContract::id),
            )
            PageBackgroundCatalogContract(revision, backgrounds)
        }
    }

    private fun decodeAsset(value: JSONObject, path: String): PageBackgroundAssetContract {
        val url = value.requiredString("url", path)
        // A URL that cannot be parsed becomes null, fails the scheme check below, and is reported
        // at the url path.
        val parsedUrl = runCatching { URI(url) }.getOrNull()
        if (parsedUrl?.scheme?.lowercase(Locale.ROOT) != "https" ||
            parsedUrl.host.isNullOrBlank() ||
            parsedUrl.userInfo != null
        ) {
            fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.url")
        }
        // Uppercase hex is normalized before the 64-character check, so the stored digest is
        // always lowercase.
        val sha256 = value.requiredString("sha256", path).lowercase(Locale.ROOT)
        if (!sha256Pattern.matches(sha256)) {
            fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.sha256")
        }
        val mimeType = value.requiredString("mime_type", path).lowercase(Locale.ROOT)
        if (mimeType !in supportedMimeTypes) {
            fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.mime_type")
        }
        // If bytes yields null, it is reported as MISSING_REQUIRED_FIELD at $path.bytes.
        return PageBackgroundAssetContract(
            url = url,
            sha256 = sha256,
            mimeType = mimeType,
            byteCount = value.nullableLong("bytes", path, 1L)
                ?: fail(JsonDecodeReason.MISSING_REQUIRED_FIELD, "$path.bytes"),
            pixelWidth = value.requiredInt("width", path, 1),
            pixelHeight = value.requiredInt("height", path, 1),
        )
    }
}
