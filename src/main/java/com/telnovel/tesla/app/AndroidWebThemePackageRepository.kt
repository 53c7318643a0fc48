/*
 * Keeps downloaded web theme packages in a private directory and publishes each theme's install
 * state as a StateFlow map. reconcile prunes leftover temporaries and package directories for
 * themes no longer listed, recomputes READY or NOT_INSTALLED, then installs whatever is missing.
 * install downloads over HTTPS with manual redirect and size limits, checks the digest, unpacks
 * into a staging directory under entry and byte limits, stamps a version file and swaps the result
 * into place. A package counts as installed only when verifiedEntryPoint finds index.html plus a
 * version file equal to the expected hash. One mutex serializes reconcile's cleanup phase and
 * every install, so temporaries are never swept while an install is writing them.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.model.DashboardTheme
import java.io.BufferedOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Stores web theme packages under `noBackupFilesDir`. Each downloaded archive
 * is checked against its expected hash, extracted into a hidden temporary
 * directory, marked with a version file and then moved into place, keeping the
 * previously installed package if the replacement fails.
 */
class AndroidWebThemePackageRepository(
    context: Context,
) : WebThemePackageRepository {

    /**
     * Installed packages live in subdirectories named by theme id, and every temporary file or
     * directory uses a dot-prefixed name ending in .tmp, which is what cleanup and pruning rely
     * on.
     */
    private val root = File(context.applicationContext.noBackupFilesDir, "dashboard-web-themes")
    private val operationMutex = Mutex()
    /**
     * Keyed by theme id; every write replaces the whole map, so collectors always receive a fresh
     * snapshot.
     */
    private val mutableStatuses = MutableStateFlow<Map<String, WebThemePackageStatus>>(emptyMap())
    override val statuses: StateFlow<Map<String, WebThemePackageStatus>> = mutableStatuses.asStateFlow()

    override suspend fun reconcile(themes: List<DashboardTheme>) = withContext(Dispatchers.IO) {
        // Clean up and rebuild the status snapshot under the lock; missing
        // packages are installed after the lock has been released.
        val missingIds = operationMutex.withLock {
            root.mkdirs()
            // Deletes leftovers of interrupted installs; doing it under the lock means no running
            // install can lose its archive or staging directory.
            cleanTemporaryFiles()

            val descriptors = themes.mapNotNull { it.webPackageDescriptorOrNull() }
            val retainedIds = descriptors.map { it.id }.toSet()
            // Removes package directories of themes absent from the list; hidden names and names
            // the policy does not accept as descriptor ids are left alone.
            root.listFiles().orEmpty()
                .filter { it.isDirectory && !it.name.startsWith(".") }
                .filter { WebThemePackagePolicy.isValidDescriptor(WebThemePackageDescriptor(it.name, "https://localhost.invalid/package.zip", "0".repeat(32))) }
                .filterNot { it.name in retainedIds }
                .forEach { it.deleteRecursively() }

            // Replaces the whole map, so statuses of themes not in the list, or without a valid
            // descriptor, disappear.
            mutableStatuses.value = descriptors.associate { descriptor ->
                descriptor.id to if (verifiedEntryPoint(descriptor) != null) {
                    WebThemePackageStatus(WebThemePackagePhase.READY)
                } else {
                    WebThemePackageStatus(WebThemePackagePhase.NOT_INSTALLED)
                }
            }

            descriptors.filter { verifiedEntryPoint(it) == null }.map { it.id }
        }

        // Mutex is not reentrant and install locks it again, so installs must start only after
        // withLock has returned. They run one after another, and because install records failures
        // as FAILED instead of throwing, one bad package does not stop the rest.
        missingIds.forEach { id ->
            themes.firstOrNull { it.id == id }?.let { install(it) }
        }
    }

    override suspend fun install(theme: DashboardTheme, force: Boolean): Boolean = withContext(Dispatchers.IO) {
        // An invalid descriptor is reported without taking the lock and without touching the file
        // system.
        val descriptor = theme.webPackageDescriptorOrNull() ?: run {
            update(theme.id, WebThemePackageStatus(WebThemePackagePhase.FAILED, message = "主题包配置无效"))
            return@withContext false
        }
        operationMutex.withLock {
        // Passing force skips this shortcut so a verified package is downloaded and replaced
        // anyway.
        if (!force && verifiedEntryPoint(descriptor) != null) {
            update(descriptor.id, WebThemePackageStatus(WebThemePackagePhase.READY))
            return@withLock true
        }

        update(descriptor.id, WebThemePackageStatus(WebThemePackagePhase.DOWNLOADING, progress = 0f))
        // Random suffixes keep concurrent or repeated attempts from colliding, and the dot prefix
        // plus .tmp suffix lets cleanTemporaryFiles remove them after a crash.
        val archive = File(root, ".${descriptor.id}-${UUID.randomUUID()}.zip.tmp")
        val staging = File(root, ".${descriptor.id}-${UUID.randomUUID()}.install.tmp")
        var success = false
        try {
            root.mkdirs()
            downloadArchive(descriptor.archiveUrl, archive) { progress ->
                update(descriptor.id, WebThemePackageStatus(WebThemePackagePhase.DOWNLOADING, progress = progress))
            }
            // fileDigest yields lowercase hex, so the comparison ignores case to accept uppercase
            // hashes in configuration.
            if (!fileDigest(archive, descriptor.expectedHash).equals(descriptor.expectedHash, ignoreCase = true)) {
                throw IllegalStateException("主题包完整性校验失败")
            }
            staging.mkdirs()
            val packageRoot = extractArchive(archive = archive, staging = staging)
            // The stamp is what ties the installed files to this hash; if configuration later
            // changes the hash, verifiedEntryPoint stops accepting the old directory.
            File(packageRoot, ".package-version").writeText(descriptor.expectedHash, Charsets.UTF_8)
            installAtomically(id = descriptor.id, extractedRoot = packageRoot)
            if (verifiedEntryPoint(descriptor) == null) error("主题入口校验失败")
            update(descriptor.id, WebThemePackageStatus(WebThemePackagePhase.READY))
            success = true
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            update(
                descriptor.id,
                WebThemePackageStatus(
                    phase = WebThemePackagePhase.FAILED,
                    message = exception.message?.take(80) ?: "主题下载失败",
                ),
            )
        } finally {
            archive.delete()
            staging.deleteRecursively()
        }
        // True only when every step, including the final entry-point check, completed.
        success
        }
    }

    /**
     * Reads the file system without the lock, so during a swap it may briefly return null.
     */
    override fun entryPoint(theme: DashboardTheme): File? =
        theme.webPackageDescriptorOrNull()?.let(::verifiedEntryPoint)

    private fun verifiedEntryPoint(descriptor: WebThemePackageDescriptor): File? {
        val packageRoot = File(root, descriptor.id)
        val version = File(packageRoot, ".package-version")
        val entry = File(packageRoot, "index.html")
        // Null unless the directory, index.html and version file all exist and the trimmed version
        // text equals the expected hash exactly.
        return entry.takeIf {
            packageRoot.isDirectory &&
                it.isFile &&
                version.isFile &&
                version.readText().trim() == descriptor.expectedHash
        }
    }

    private fun update(id: String, status: WebThemePackageStatus) {
        // Copies the current map before inserting, so earlier snapshots seen by collectors never
        // change.
        mutableStatuses.value = mutableStatuses.value.toMutableMap().apply { put(id, status) }
    }

    private fun cleanTemporaryFiles() {
        root.listFiles()
            .orEmpty()
            .filter { it.name.startsWith(".") && it.name.endsWith(".tmp") }
            .forEach { it.deleteRecursively() }
    }

    private fun downloadArchive(rawUrl: String, destination: File, progress: (Float?) -> Unit) {
        var current = java.net.URL(rawUrl)
        // One initial request plus at most five redirects.
        repeat(6) {
            // Checked on every hop, so a redirect cannot lead to a URL the policy rejects.
            if (!WebThemePackagePolicy.isSafeHttpsUrl(current.toString())) {
                error("主题下载地址不安全")
            }
            val connection = (current.openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                readTimeout = 30_000
                // Redirects are followed by hand precisely so each target passes the policy check
                // above.
                instanceFollowRedirects = false
                useCaches = false
                requestMethod = "GET"
                setRequestProperty("Accept", "application/zip, application/octet-stream")
            }
            try {
                val code = connection.responseCode
                if (code in 300..399) {
                    // A redirect received on the sixth attempt (index 5) fails instead of being
                    // followed.
                    if (it >= 5) error("主题下载重定向过多")
                    val location = connection.getHeaderField("Location") ?: error("主题下载重定向无地址")
                    current = java.net.URL(current, location)
                    return@repeat
                }
                if (code !in 200..299) error("主题下载 HTTP $code")
                val declaredLength = connection.getHeaderFieldLong("Content-Length", -1L)
                // Rejects early on the declared size, but bytes are still counted below because
                // the header may be missing or understate the body.
                if (declaredLength > 26_214_400L) error("主题包超过大小限制")
                var bytesRead = 0L
                connection.inputStream.use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            bytesRead += read
                            if (bytesRead > 26_214_400L) error("主题包超过大小限制")
                            output.write(buffer, 0, read)
                            // For 4096 of a declared 16384 bytes this reports 0.25; an unknown or
                            // zero length reports null.
                            progress(
                                if (declaredLength > 0L) {
                                    (bytesRead.toDouble() / declaredLength.toDouble()).toFloat().coerceIn(0f, 1f)
                                } else {
                                    null
                                },
                            )
                        }
                        // Flushes the archive to disk before it is hashed and unpacked.
                        output.fd.sync()
                    }
                }
                if (bytesRead <= 0L) error("主题包为空")
                return
            } finally {
                connection.disconnect()
            }
        }
        error("主题下载失败")
    }

    private fun extractArchive(archive: File, staging: File): File {
        val canonicalStaging = staging.canonicalFile.toPath()
        var entryCount = 0
        var uncompressedBytes = 0L
        ZipInputStream(archive.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                entryCount += 1
                // Caps the entry count, including directory entries, at 256.
                if (entryCount > 256) error("主题包文件数量过多")
                if (!WebThemePackagePolicy.isSafeArchivePath(entry.name)) error("主题包包含非法路径")

                // canonicalFile resolves ".." and symlinks, so a name like "a/../../x" lands
                // outside staging and is caught by the prefix test.
                val output = File(staging, entry.name).canonicalFile
                if (!output.toPath().startsWith(canonicalStaging)) {
                    // Reject entries that resolve outside the staging directory.
                    error("主题包路径越界")
                }
                if (entry.isDirectory) {
                    output.mkdirs()
                } else {
                    output.parentFile?.mkdirs()
                    BufferedOutputStream(output.outputStream()).use { target ->
                        var entryBytes = 0L
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = zip.read(buffer)
                            if (read < 0) break
                            entryBytes += read
                            uncompressedBytes += read
                            // Limits count actually decompressed bytes, per entry and in total,
                            // rather than trusting sizes stored in the archive.
                            if (entryBytes > 16_777_216L) error("主题包单文件过大")
                            if (uncompressedBytes > 67_108_864L) error("主题包解压内容过大")
                            target.write(buffer, 0, read)
                        }
                    }
                }
                zip.closeEntry()
            }
        }

        // Accepts index.html at the top, or inside a single top-level folder ignoring __MACOSX; an
        // archive holding theme/index.html yields staging/theme.
        if (File(staging, "index.html").isFile) return staging
        val wrappedRoot = staging.listFiles().orEmpty()
            .filterNot { it.name == "__MACOSX" }
            .singleOrNull()
            ?.takeIf { it.isDirectory && File(it, "index.html").isFile }
        return wrappedRoot ?: error("主题包缺少 index.html")
    }

    private fun installAtomically(id: String, extractedRoot: File) {
        val destination = File(root, id)
        val preparedNewPackage = File(root, ".$id-prepared-${UUID.randomUUID()}.tmp")
        val oldPackage = File(root, ".$id-backup-${UUID.randomUUID()}.tmp")

        // Move the new package next to the destination first, then swap it in;
        // on failure the previous package is moved back into place.
        move(extractedRoot, preparedNewPackage)
        var backupTaken = false
        try {
            // When no package exists yet nothing is backed up, and rollback only deletes the
            // destination.
            if (destination.exists()) move(destination, oldPackage)
            backupTaken = true
            move(preparedNewPackage, destination)
            oldPackage.deleteRecursively()
        } catch (exception: Exception) {
            if (backupTaken) {
                destination.deleteRecursively()
                if (oldPackage.exists()) move(oldPackage, destination)
            }
            throw exception
        } finally {
            // After success preparedNewPackage no longer exists; these deletions only matter when
            // a move failed partway.
            preparedNewPackage.deleteRecursively()
            oldPackage.deleteRecursively()
        }
    }

    /**
     * REPLACE_EXISTING cannot overwrite a non-empty directory, so callers move the old package
     * aside before moving a new one onto its name.
     */
    private fun move(source: File, destination: File) {
        destination.parentFile?.mkdirs()
        try {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Fall back to a plain move where atomic moves are unsupported.
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun fileDigest(file: File, expectedHash: String): String {
        // The policy picks the algorithm from the form of the expected hash; an unrecognized hash
        // fails the install here.
        val digest = java.security.MessageDigest.getInstance(
            WebThemePackagePolicy.digestAlgorithm(expectedHash) ?: error("主题包 hash 配置无效"),
        )
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, negative bytes included, so -1 gives "ff"
        // and 10 gives "0a".
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
