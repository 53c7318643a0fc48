/*
 * Lists the regular files in one directory on the IO dispatcher, newest first, and reports the
 * total count plus those modified strictly after the cutoff. Any thrown error becomes a Failed
 * result carrying its message.
 */
package com.telnovel.tesla.app

import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DirectoryAndroidLogFileSource(
    private val directory: File,
) : AndroidLogFileSource {
    override suspend fun collectRecentLogs(cutoff: Instant): AndroidLogCollection = withContext(Dispatchers.IO) {
        try {
            // listFiles returns null for a missing directory or a read error, and orEmpty turns
            // that into zero files rather than Failed.
            val allCandidates = directory.listFiles().orEmpty()
                .filter { file -> file.isFile }
                .sortedByDescending { file -> file.lastModified() }
            AndroidLogCollection.Available(
                allFileCount = allCandidates.size,
                recentFiles = allCandidates.filter { file -> file.lastModified() > cutoff.toEpochMilli() },
            )
        } catch (error: Throwable) {
            AndroidLogCollection.Failed(error.localizedMessage ?: "日志目录读取失败")
        }
    }
}
