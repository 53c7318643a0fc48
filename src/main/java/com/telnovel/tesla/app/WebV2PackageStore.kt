/*
 * Keeps unpacked dashboard packages on disk, one directory per 64-hex-digit hash under root.
 * install validates the archive, unpacks it into a uniquely named staging directory with the raw
 * package.zip and the manifest as installed.json, then renames the stage into place. verify
 * re-validates package.zip, compares installed.json with the descriptor's manifest, and checks
 * each extracted file's size and SHA-256. verifiedInstallation returns the requested hash when it
 * verifies, else another installed hash of the same theme id that can stand in for it.
 */
package com.telnovel.tesla.app

import java.io.File
import java.util.UUID
import org.json.JSONObject

internal class WebV2PackageStore(private val root: File) {
    /**
     * Rejects any hash that isn't exactly 64 lowercase hex digits and requires the resolved
     * directory to sit directly under root, so a descriptor can't point outside the cache.
     */
    private fun destination(descriptor: WebV2Dashboard): File {
        require(ReleaseHash.matches(descriptor.sha256))
        return File(root, descriptor.sha256).also {
            require(it.canonicalFile.parentFile == root.canonicalFile) { "web_v2_cache_path" }
        }
    }
    /**
     * Yields the hash directory only if it verifies; any exception, including the require failures
     * in destination, gives null.
     */
    fun verifiedDirectory(descriptor: WebV2Dashboard): File? = runCatching {
        destination(descriptor).takeIf { verify(descriptor, it) }
    }.getOrNull()

    // Same-theme fallback must not trade the selected hash for another theme's dashboard.
    fun verifiedInstallation(requested: WebV2Dashboard, direction: DashboardDirection? = null): InstalledWebV2Release? = when {
        // When a direction is given and the requested dashboard doesn't support it, there is no
        // result at all, not even a fallback.
        direction != null && !requested.supports(direction) -> null
        else -> verifiedDirectory(requested)?.let { InstalledWebV2Release(requested, it) }
            ?: (root.listFiles().orEmpty().asSequence().filter {
                it.isDirectory && it.name != requested.sha256 && ReleaseHash.matches(it.name)
            }.sortedWith(compareByDescending<File> { it.lastModified() }.thenBy { it.name }).mapNotNull { directory ->
                runCatching {
                    val manifest = JSONObject(File(directory, "installed.json").readText())
                    // Only installations whose stored manifest has the same themeID qualify; an
                    // unreadable or unparsable installed.json drops the candidate through
                    // runCatching.
                    if (manifest.optString("themeID") != requested.id) return@runCatching null
                    // The candidate keeps the request's fields but takes the directory's hash, zip
                    // path and stored manifest, so verify checks it against what is actually
                    // installed there.
                    requested.copy(
                        sha256 = directory.name,
                        zipPath = "/speed/web-dashboards/v2/packages/${directory.name}/package.zip",
                        manifestJson = manifest.toString()
                    ).takeIf { it.canRunInPlaceOf(requested, direction) }?.let { candidate ->
                        verifiedDirectory(candidate)?.let { InstalledWebV2Release(candidate, it) }
                    }
                }.getOrNull()
            }.firstOrNull())
    }

    fun install(descriptor: WebV2Dashboard, bytes: ByteArray): File {
        val entries = validateWebV2Archive(bytes, descriptor)
        val output = destination(descriptor)
        // The archive is validated before anything touches disk, and an output that already
        // verifies is returned without restaging.
        if (verify(descriptor, output)) return output
        root.mkdirs()
        check(root.isDirectory) { "web_v2_stage_write" }
        val temporary = File(root, ".stage-${UUID.randomUUID()}-${descriptor.sha256}")
        try {
            check(temporary.mkdirs()) { "web_v2_stage_write" }
            entries.forEach { (name, data) ->
                val file = File(temporary, name)
                // Rejects entries whose names resolve outside the staging directory, such as names
                // containing parent segments.
                check(file.canonicalPath.startsWith(temporary.canonicalPath + File.separator)) { "web_v2_zip_path" }
                file.parentFile?.mkdirs()
                file.writeBytes(data)
            }
            File(temporary, "package.zip").writeBytes(bytes)
            File(temporary, "installed.json").writeText(descriptor.manifestJson)
            // A corrupt existing output is renamed aside first and then deleted, which frees the
            // name for the stage rename below.
            if (output.exists() && !verify(descriptor, output)) {
                val invalid = File(root, ".invalid-${UUID.randomUUID()}")
                check(output.renameTo(invalid)) { "web_v2_install_failed" }
                invalid.deleteRecursively()
            }
            // An output that still exists here passed the verify above, so the staged copy is left
            // for the finally block to delete; the next check confirms whichever copy is in place.
            if (!output.exists()) check(temporary.renameTo(output)) { "web_v2_install_failed" }
            check(verify(descriptor, output)) { "web_v2_install_failed" }
        } finally {
            temporary.deleteRecursively()
        }
        return output
    }

    private fun verify(descriptor: WebV2Dashboard, directory: File): Boolean = runCatching {
        val archive = File(directory, "package.zip")
        // package.zip must be a file of 22 to 20,971,520 bytes (20 MiB) inclusive.
        require(archive.isFile && archive.length() in 22L until 20_971_521L)
        // installed.json must equal the descriptor's manifest per webV2JsonEqual; a mismatch
        // throws, and getOrDefault turns that into false.
        require(webV2JsonEqual(
            JSONObject(File(directory, "installed.json").readText()),
            JSONObject(descriptor.manifestJson)
        ))
        // Each archive entry must exist inside directory with the same length and SHA-256 digest;
        // files on disk that aren't archive entries are not checked.
        validateWebV2Archive(archive.readBytes(), descriptor).all { (name, data) ->
            val file = File(directory, name)
            file.canonicalPath.startsWith(directory.canonicalPath + File.separator) &&
                file.isFile && file.length() == data.size.toLong() &&
                webV2Sha256(file.readBytes()) == webV2Sha256(data)
        }
    }.getOrDefault(false)

    private companion object {
        // Must match the whole name: exactly 64 lowercase hex characters, the text form of a
        // SHA-256 digest.
        val ReleaseHash = Regex("[a-f0-9]{64}")
    }
}
