/*
 * Turns a catalog of web dashboard descriptors into validated `WebV2Dashboard` values, places them
 * among the native themes, and checks downloaded ZIP packages before their files are used.
 * `decodeWebV2Catalog` runs each entry through `decodeWebV2Descriptor` and
 * `validateWebV2Manifest`; `mergeWebV2Themes` and `webV2DrivingThemes` place the survivors by
 * position and orientation. A package download may follow redirects only where
 * `webV2RedirectAllowed` agrees, and `validateWebV2Archive` then checks the hash, walks the ZIP
 * central directory and compares the packaged manifest with the catalog copy. `webV2Mime` and
 * `injectWebV2Port` prepare the extracted files for serving.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.ThemeAccess
import com.telnovel.tesla.model.ThemeRenderer
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLConnection
import java.util.Locale
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.Inflater
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cap on the sum of declared uncompressed sizes across all entries of one package.
 */
private const val MaximumExpandedBytes = 50 * 1024 * 1024
/**
 * Cap on the declared uncompressed size of any single entry.
 */
private const val MaximumFileBytes = 8 * 1024 * 1024
const val WebV2MaximumZipBytes = 20 * 1024 * 1024

/**
 * Every capability a manifest lists must be one of these exact strings, or the manifest is
 * rejected.
 */
val WebV2Capabilities = setOf(
    "speed", "vehicle", "trip", "location", "navigation", "junction", "lanes",
    "media", "limits", "clock", "signals", "weather"
)

private val WebV2Identifier = Regex("")
private val WebV2Hash = Regex("")
private val WebV2Version = Regex("")
/**
 * Non-directory archive entries must end in one of these extensions, in any letter case; `woff2?`
 * accepts both woff and woff2.
 */
private val WebV2Files = Regex(
    ".*\\.(html|js|css|json|png|jpg|jpeg|webp|svg|woff2?|ttf)$",
    RegexOption.IGNORE_CASE
)

/**
 * "both" fits either direction; any other value must equal the direction's wire name.
 */
internal fun WebV2Dashboard.supports(direction: DashboardDirection): Boolean =
    orientation == "both" || orientation == direction.wireName

/** True when this dashboard has [requested]'s base URL and id and fits the requested orientation. */
internal fun WebV2Dashboard.canRunInPlaceOf(
    requested: WebV2Dashboard,
    direction: DashboardDirection? = null
): Boolean =
    baseUrl == requested.baseUrl &&
        id == requested.id &&
        (direction == null && (orientation == "both" || orientation == requested.orientation) ||
            direction != null && requested.supports(direction) && supports(direction))

/** Merged themes for one direction: web dashboards whose orientation fits it, native themes only in landscape. */
internal fun webV2DrivingThemes(
    native: List<DashboardTheme>,
    dashboards: List<WebV2Dashboard>,
    direction: DashboardDirection
): List<DashboardTheme> {
    // Landscape takes everything that is not "portrait", so "both" dashboards show only in the
    // landscape list, while portrait takes only exact "portrait".
    val matchingWeb = dashboards.filter {
        when (direction) {
            DashboardDirection.LANDSCAPE -> it.orientation != "portrait"
            DashboardDirection.PORTRAIT -> it.orientation == "portrait"
        }
    }
    val webIds = matchingWeb.map(WebV2Dashboard::id).toSet()
    // The merge runs over all dashboards first, so positions and id deduplication are the same for
    // both directions; filtering happens afterwards, and native themes survive only in landscape.
    return mergeWebV2Themes(native, dashboards)
        .filter { theme ->
            if (theme.renderer == ThemeRenderer.WEB) theme.id in webIds
            else direction == DashboardDirection.LANDSCAPE
        }
}

/**
 * Null unless the theme carries a hash that matches the hash pattern.
 */
val DashboardTheme.webV2PackageKey: WebV2PackageKey?
    get() = packageHash?.takeIf { it.matches(WebV2Hash) }?.let { WebV2PackageKey(id, it) }

/** Inserts web dashboards into the native list at their positions, skipping ids that are already present. */
fun mergeWebV2Themes(
    nativeThemes: List<DashboardTheme>,
    dashboards: List<WebV2Dashboard>
): List<DashboardTheme> {
    // Only native themes are kept from the input, so passing an already merged list does not
    // duplicate web entries.
    val merged = nativeThemes.filter { it.renderer == ThemeRenderer.NATIVE }.toMutableList()
    val ids = merged.map(DashboardTheme::id).toMutableSet()
    // The cursor keeps dashboards in their sorted order. Example: natives [A,B,C], x and y both at
    // position 1: x goes to index 1, giving [A,x,B,C] and cursor 2; y goes to max(1,2)=2, giving
    // [A,x,y,B,C]. A position of 10 is clamped to the end.
    var cursor = 0
    dashboards.sortedWith(compareBy<WebV2Dashboard> { it.position }.thenBy { it.id }).forEach { dashboard ->
        if (ids.add(dashboard.id)) {
            val index = maxOf(dashboard.position, cursor).coerceAtMost(merged.size)
            merged.add(index, dashboard.toTheme())
            cursor = index + 1
        }
    }
    return merged
}

/** A malformed entry is ignored instead of preventing compatible themes from loading. */
fun decodeWebV2Catalog(json: String, baseUrl: String): List<WebV2Dashboard> {
    // A bad base URL or catalog header throws; only per-entry problems are tolerated.
    require(webV2HttpsUrl(baseUrl)) { "web_v2_base_url_invalid" }
    val root = JSONObject(json)
    require(root.opt("") == true && root.opt("contractVersion") == 2 && root.opt("dashboards") is JSONArray) {
        "web_v2_catalog_invalid"
    }
    val items = root.getJSONArray("dashboards")
    val ids = mutableSetOf<String>()
    val decoded = mutableListOf<WebV2Dashboard>()
    for (index in 0 until items.length()) {
        // Non-object entries are skipped, and a repeated id keeps the first entry that decoded.
        val entry = items.optJSONObject(index) ?: continue
        val item = decodeWebV2Descriptor(entry, baseUrl)?.takeIf { ids.add(it.id) } ?: continue
        decoded.add(item)
    }
    return decoded
}

internal fun decodeWebV2Descriptor(item: JSONObject, baseUrl: String): WebV2Dashboard? {
    // Any exception, whether a missing key, a failed require or a manifest rejection, turns the
    // entry into null.
    return runCatching {
        val id = item.getString("")
        val hash = item.getString("sha256")
        val zipPath = item.getString("zipPath")
        // The ZIP path must be exactly the path built from the entry's own hash.
        require(id.matches(WebV2Identifier) && hash.matches(WebV2Hash) &&
            zipPath == "/speed/web-dashboards/v2/packages/$hash/package.zip")
        val manifest = item.getJSONObject("manifest")
        validateWebV2Manifest(manifest, id)
        // "position" takes precedence over "priority". The value must be a finite whole number
        // from 0 up to but not including Int.MAX_VALUE; otherwise 2 is used. Example: 4.0 becomes
        // 4, while 3.5 and the string "5" both become 2.
        val position = (item.opt("position") ?: item.opt("priority"))
            .let { it as? Number }
            ?.toDouble()
            ?.takeIf { it.isFinite() && it >= 0.0 && it < 2_147_483_647.0 && it % 1.0 == 0.0 }
            ?.toInt() ?: 2
        // A missing value or "free" means free and "limitedFree" means limited; any other value,
        // including unknown strings, means VIP.
        val access = when (item.opt("access")) {
            null, "free" -> ThemeAccess.FREE
            "limitedFree" -> ThemeAccess.LIMITED_FREE
            else -> ThemeAccess.VIP
        }
        // Blank strings count as absent for both fields.
        val storage = item.optString("storage").takeIf(String::isNotBlank)
        val zipUrl = item.optString("zipURL").takeIf(String::isNotBlank)
        // For the "unicloud" storage value a zipURL is required and must be HTTPS without a query;
        // other storage values are not checked here.
        require(storage != "unicloud" || zipUrl != null && webV2HttpsUrl(zipUrl, allowQuery = false))
        WebV2Dashboard(
            id = id,
            name = item.optString("name").ifBlank { id },
            sha256 = hash,
            zipPath = zipPath,
            manifestJson = manifest.toString(),
            position = position,
            access = access,
            baseUrl = baseUrl.trimEnd(*charArrayOf()),
            storage = storage,
            zipUrl = zipUrl
        )
    }.getOrNull()
}

/**
 * Throws on the first mismatch; the manifest must name the descriptor's own id and use index.html
 * as its entry.
 */
internal fun validateWebV2Manifest(manifest: JSONObject, themeId: String) {
    require(manifest.opt("contractVersion") == 2 && manifest.opt("themeID") == themeId &&
        manifest.opt("entry") == "index.html") { "web_v2_manifest_mismatch" }
    require(manifest.optString("packageVersion").matches(WebV2Version)) { "web_v2_manifest_version" }
    require(manifest.optString("orientation") in setOf("both", "portrait", "landscape")) {
        "web_v2_manifest_orientation"
    }
    // A missing capabilities array fails, while an empty array passes.
    val capabilities = manifest.optJSONArray("capabilities")
        ?: error("web_v2_manifest_capabilities")
    repeat(capabilities.length()) { index ->
        require(capabilities.opt(index) is String && capabilities.getString(index) in WebV2Capabilities) {
            "web_v2_manifest_capabilities"
        }
    }
}

/**
 * A parse error yields false. The URL must use https, have a host, carry no user info or fragment,
 * and use the default port or 443; a query is allowed only when `allowQuery` is true.
 */
fun webV2HttpsUrl(raw: String, allowQuery: Boolean = true): Boolean = runCatching {
    val uri = URI(raw)
    uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null &&
        (uri.port == -1 || uri.port == 443) && (allowQuery || uri.rawQuery == null)
}.getOrDefault(false)

/** A redirect target must match the package URL's host and path, or be the unicloud zipURL itself. */
fun webV2RedirectAllowed(dashboard: WebV2Dashboard, target: String): Boolean {
    // Redirect targets must be HTTPS without a query.
    if (!webV2HttpsUrl(target, allowQuery = false)) return false
    val targetUri = URI(target)
    val descriptor = URI(dashboard.packageUrl)
    // Only host and path are compared with the package URL; the alternative requires exact string
    // equality with the stored zipURL.
    return targetUri.host == descriptor.host && targetUri.path == descriptor.path ||
        dashboard.storage == "unicloud" && target == dashboard.zipUrl
}

/**
 * The joined digest is compared as a string with the descriptor's `sha256` in
 * `validateWebV2Archive`.
 */
fun webV2Sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }

/**
 * Rejects empty names, names over 1024 characters and absolute names. A trailing slash is dropped
 * before the pieces are checked, so directory entries pass.
 */
fun webV2SafePath(name: String): Boolean {
    if (name.isEmpty() || name.length > 1024 || !name.matches(Regex("")) ||
        name.startsWith('/')
    ) return false
    return name.removeSuffix("/").split(*charArrayOf()).none { it.isBlank() || it == "." || it == ".." }
}

/** Compares parsed JSON values structurally, treating numbers as equal when their double values match. */
internal fun webV2JsonEqual(left: Any?, right: Any?): Boolean {
    // Key sets must match exactly, and each value is compared recursively.
    if (left is JSONObject && right is JSONObject) {
        val leftKeys = left.keys().asSequence().toSet()
        val rightKeys = right.keys().asSequence().toSet()
        return leftKeys == rightKeys && leftKeys.all { key -> webV2JsonEqual(left.opt(key), right.opt(key)) }
    }
    if (left is JSONArray && right is JSONArray) {
        return left.length() == right.length() && (0 until left.length()).all { index ->
            webV2JsonEqual(left.opt(index), right.opt(index))
        }
    }
    // Example: Integer 1 and Double 1.0 compare equal.
    if (left is Number && right is Number) return left.toDouble() == right.toDouble()
    return left == right
}

fun validateWebV2Archive(bytes: ByteArray, dashboard: WebV2Dashboard): Map<String, ByteArray> {
    // 22 bytes is the smallest possible end-of-central-directory record; too-small or too-large
    // input reports the same error as a hash mismatch.
    require(bytes.size in 22..WebV2MaximumZipBytes) { "web_v2_package_hash" }
    require(webV2Sha256(bytes) == dashboard.sha256) { "web_v2_package_hash" }
    var eocd = -1
    // Scans backwards through the window a ZIP comment can occupy. A match needs the record
    // signature and a comment length that reaches exactly the end of the file. Example: a
    // 1000-byte archive with no comment matches at 978.
    for (index in bytes.size - 22 downTo maxOf(0, bytes.size - 22 - 65_535)) {
        if (u32(bytes, index) == 0x06054b50L && index + 22 + u16(bytes, index + 20) == bytes.size) {
            eocd = index
            break
        }
    }
    check(eocd >= 0) { "web_v2_zip_directory" }
    // Both disk-number fields must be zero.
    require(u16(bytes, eocd + 4) == 0 && u16(bytes, eocd + 6) == 0) { "web_v2_zip_multidisk" }
    // The record supplies the total entry count (+10), the directory size (+12) and the directory
    // offset (+16).
    val count = u16(bytes, eocd + 10)
    val directory = u32(bytes, eocd + 16)
    // The per-disk count must equal the total, and the directory must end exactly where the end
    // record starts.
    require(count in 1..512 &&
        u16(bytes, eocd + 8) == count && directory + u32(bytes, eocd + 12) == eocd.toLong()
    ) { "web_v2_zip_directory" }

    var cursor = directory.toInt()
    val seen = mutableSetOf<String>()
    val files = linkedMapOf<String, ByteArray>()
    var totalExpanded = 0L
    repeat(count) {
        // Each central header has a fixed 46-byte part followed by its variable fields.
        require(cursor + 46 <= eocd && u32(bytes, cursor) == 0x02014b50L) { "web_v2_zip_directory" }
        val flags = u16(bytes, cursor + 8)
        val method = u16(bytes, cursor + 10)
        val compressed = u32(bytes, cursor + 20)
        val expanded = u32(bytes, cursor + 24)
        val nameLength = u16(bytes, cursor + 28)
        // The full header length is 46 plus the name, extra and comment lengths.
        val fixedSize = 46 + nameLength + u16(bytes, cursor + 30) + u16(bytes, cursor + 32)
        val externalAttributes = u32(bytes, cursor + 38)
        // The upper 16 bits of the external attributes hold the Unix mode, and file type 0xA000
        // (symlink) is rejected.
        val fileMode = (externalAttributes ushr 16) and 0xFFFF
        // Encryption (flag bit 0) is refused; only stored (0) and deflate (8) entries are
        // accepted.
        require(cursor + fixedSize <= eocd && flags and 1 == 0 && method in setOf(0, 8) &&
            fileMode and 0xF000 != 0xA000L
        ) { "web_v2_zip_unsupported" }
        val name = bytes.copyOfRange(cursor + 46, cursor + 46 + nameLength).toString(Charsets.UTF_8)
        // Names are deduplicated without the trailing slash, so "a" and "a/" collide.
        require(webV2SafePath(name) && seen.add(name.removeSuffix("/"))) { "web_v2_zip_path" }
        // Declared sizes are summed before any inflation, so oversized packages fail early.
        totalExpanded += expanded
        require(expanded <= MaximumFileBytes && totalExpanded <= MaximumExpandedBytes) { "web_v2_zip_expansion" }
        val local = u32(bytes, cursor + 42)
        // The local header must lie before the central directory and start with its signature.
        require(local + 30 <= directory && u32(bytes, local.toInt()) == 0x04034b50L) { "web_v2_zip_local" }
        val localNameLength = u16(bytes, local.toInt() + 26)
        // Data starts after the 30-byte local header plus the local name and extra lengths; the
        // local extra length may differ from the central one.
        val dataOffset = local + 30 + localNameLength + u16(bytes, local.toInt() + 28)
        // The local name, method and encryption flag must agree with the central copy.
        require(localNameLength == nameLength && dataOffset + compressed <= directory &&
            u16(bytes, local.toInt() + 8) == method && u16(bytes, local.toInt() + 6) and 1 == 0 &&
            bytes.copyOfRange(local.toInt() + 30, local.toInt() + 30 + localNameLength)
                .toString(Charsets.UTF_8) == name
        ) { "web_v2_zip_local" }
        val compressedBytes = bytes.copyOfRange(dataOffset.toInt(), (dataOffset + compressed).toInt())
        val data = if (method == 0) compressedBytes else {
            // Raw deflate (`nowrap`) is used because ZIP entries carry no zlib header.
            val inflater = Inflater(true)
            try {
                inflater.setInput(compressedBytes)
                // The initial buffer capacity is capped at 64 KiB regardless of the declared size.
                val output = ByteArrayOutputStream(expanded.toInt().coerceAtMost(64 * 1024))
                val buffer = ByteArray(16 * 1024)
                while (!inflater.finished()) {
                    val count = inflater.inflate(buffer)
                    // A stalled inflater that has not finished means truncated or oversized data.
                    require(count != 0 || inflater.finished()) { "web_v2_zip_expansion" }
                    // Output may never exceed the declared size, so data that expands beyond its
                    // header fails on the first excess chunk.
                    require(output.size().toLong() + count <= expanded) { "web_v2_zip_expansion" }
                    output.write(buffer, 0, count)
                }
                // Leftover input means the declared compressed length is longer than the deflate
                // stream.
                require(inflater.remaining == 0) { "web_v2_zip_compressed_length" }
                output.toByteArray()
            } finally {
                // Releases the inflater's native resources on both success and failure.
                inflater.end()
            }
        }
        // Both the length and the CRC32 must match the central header (+16).
        require(data.size.toLong() == expanded &&
            CRC32().apply { update(data) }.value == u32(bytes, cursor + 16)
        ) { "web_v2_zip_checksum" }
        // Directory entries are validated but not returned.
        if (!name.endsWith('/')) {
            require(name.matches(WebV2Files)) { "web_v2_zip_file_type" }
            files[name] = data
        }
        cursor += fixedSize
    }
    // The headers must consume the directory exactly up to the end record, and index.html must sit
    // at the root.
    require(cursor == eocd && "index.html" in files) { "web_v2_zip_entry" }
    // A root manifest.json is required and is validated against the descriptor id again.
    val manifest = JSONObject(files["manifest.json"]?.toString(Charsets.UTF_8) ?: error("web_v2_manifest_missing"))
    validateWebV2Manifest(manifest, dashboard.id)
    // Compare parsed values, not text, so formatting differences in equivalent JSON don't matter.
    require(webV2JsonEqual(manifest, JSONObject(dashboard.manifestJson))) { "web_v2_manifest_mismatch" }
    return files
}

/**
 * Little-endian; an out-of-range offset throws IllegalArgumentException, which reaches callers as
 * a validation failure.
 */
private fun u16(bytes: ByteArray, offset: Int): Int {
    require(offset in bytes.indices && offset + 1 < bytes.size)
    return (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
}

/**
 * Returned as Long so values above Int.MAX_VALUE stay non-negative.
 */
private fun u32(bytes: ByteArray, offset: Int): Long =
    u16(bytes, offset).toLong() or (u16(bytes, offset + 2).toLong() shl 16)

/**
 * One catalog entry as decoded; `manifestJson` has already passed `validateWebV2Manifest`.
 */
data class WebV2Dashboard(
  val id: String,
  val name: String,
  val sha256: String,
  val zipPath: String,
  val manifestJson: String,
  val position: Int,
  val access: ThemeAccess,
  val baseUrl: String,
  val storage: String? = null,
  val zipUrl: String? = null,
) {
  // The id together with the package hash.
  val packageKey: WebV2PackageKey
    get() = WebV2PackageKey(id, sha256)
  // Parsed from `manifestJson` on every access.
  val orientation: String
    get() = JSONObject(manifestJson).getString("orientation")
  // Resolves the package path relative to the base URL.
  val packageUrl: String
    get() = URI(baseUrl.trimEnd('/') + "/").resolve(zipPath).toString()

  // The position becomes `forcedOrder`, and the theme is marked as a non-built-in WEB renderer.
  fun toTheme(): DashboardTheme =
    DashboardTheme(
      id = id,
      displayName = name,
      renderer = ThemeRenderer.WEB,
      access = access,
      builtIn = false,
      forcedOrder = position,
      fullscreen = false,
      packageUrl = packageUrl,
      packageHash = sha256,
    )
}

/**
 * The same extensions that the `WebV2Files` pattern accepts.
 */
internal val WebV2AllowedExtensions =
    setOf(
        "html",
        "js",
        "css",
        "json",
        "png",
        "jpg",
        "jpeg",
        "webp",
        "svg",
        "woff",
        "woff2",
        "ttf",
    )

/**
 * The extension is lowercased with Locale.ROOT. Unlisted types go to URLConnection's guess, then
 * octet-stream. Example: "logo.PNG" becomes "png" and is left to the guess.
 */
internal fun webV2Mime(path: String): String =
    when (path.substringAfterLast('.').lowercase(Locale.ROOT)) {
        "html" -> "text/html"
        "js" -> "application/javascript"
        "css" -> "text/css"
        "json" -> "application/json"
        "svg" -> "image/svg+xml"
        "woff" -> "font/woff"
        "woff2" -> "font/woff2"
        "ttf" -> "font/ttf"
        else -> URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
    }

// Injects a bridge that forwards dashboard messages over the message port handed in by the host.
internal fun injectWebV2Port(bytes: ByteArray): ByteArray {
    // The page is decoded and re-encoded as UTF-8.
    val html = String(bytes, Charsets.UTF_8)
    // The shim forwards only contractVersion 2 messages whose action is ready or mapViewport.
    // Before a port arrives, up to four ready messages are queued. A window message carrying the
    // expected channel string and exactly one port replaces any previous port, which is closed,
    // and flushes the queue.
    val script =
        """
        <script>
        (function(){
          var port=null,queue=[];
          window.webkit=window.webkit||{};
          window.webkit.messageHandlers=window.webkit.messageHandlers||{};
          window.webkit.messageHandlers.dashboard={postMessage:function(value){
            if(!value||value.contractVersion!==2||(value.action!=='ready'&&value.action!=='mapViewport'))return;
            var encoded=JSON.stringify(value);
            if(port)port.postMessage(encoded);else if(value.action==='ready'&&queue.length<4)queue.push(encoded);
          }};
          window.addEventListener('message',function(event){
            if(event.data!=='speedmeter-web-v2-channel'||!event.ports||event.ports.length!==1)return;
            if(port)port.close();port=event.ports[0];
            queue.forEach(function(value){port.postMessage(value);});queue=[];
          });
        })();
        </script>
        """.trimIndent()
    // Finds the first head tag, with or without attributes, in any letter case.
    val head = Regex("<head(?:\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(html)
    val output =
        if (head == null) {
            // Without a head tag the script is prepended.
            script + html
        } else {
            // The script goes right after the head tag's closing '>'.
            html.substring(0, head.range.last + 1) + script + html.substring(head.range.last + 1)
        }
    return output.toByteArray(Charsets.UTF_8)
}
