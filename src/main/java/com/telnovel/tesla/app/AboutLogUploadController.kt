/*
 * Gathers recent log files, packs them into a zip archive in the app cache and sends it to a
 * configured URL, exposing progress and outcome as observable Compose state. A single launched job
 * runs performUpload. That method asks the log source for files newer than a cutoff and turns
 * unavailable, failed or empty results into terminal states. It then hands the files to
 * uploadFiles, which builds the archive and calls the upload client. Temporary log copies and the
 * archive are deleted in finally blocks, so they are removed even on failure or cancellation.
 */
package com.telnovel.tesla.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AboutLogUploadController(
    private val scope: CoroutineScope,
    private val applicationContext: Context,
    private val vin: String?,
    private val logFileSource: AndroidLogFileSource,
    private val uploadUrl: String?,
    private val clock: Clock,
    private val uploadClient: LogUploadClient,
) {
    /**
     * Only this class can change the state, so the UI just reads it.
     */
    var uiState by mutableStateOf<AboutLogUploadUiState>(AboutLogUploadUiState.Idle)
        private set

    /**
     * Holds the current job so repeated taps can be detected while an upload runs.
     */
    private var uploadJob: Job? = null

    fun uploadRecentLogs() {
        // A tap during an active upload is ignored; once the job has finished, a new upload may
        // start.
        if (uploadJob?.isActive == true) return

        uploadJob = scope.launch {
            uiState = AboutLogUploadUiState.Uploading
            val terminalState = performUpload()
            uiState = terminalState
            // Show the result briefly, then fall back to idle unless the state changed meanwhile.
            delay(2500L)
            // After 2.5 s the state goes back to Idle only if nothing else has replaced the
            // result.
            if (uiState == terminalState) {
                uiState = AboutLogUploadUiState.Idle
            }
        }
    }

    private suspend fun performUpload(): AboutLogUploadUiState {
        val now = clock.instant()
        val collection = try {
            // The cutoff is the current instant minus RecentLogWindow; only files newer than that
            // count as recent.
            logFileSource.collectRecentLogs(now.minus(RecentLogWindow))
        } catch (error: Exception) {
            // Cancellation is rethrown so it stops the job instead of being shown as a failure.
            if (error is CancellationException) throw error
            return AboutLogUploadUiState.Failure(error.localizedMessage ?: "日志目录读取失败")
        }
        val availableCollection = when (collection) {
            is AndroidLogCollection.Unavailable -> {
                return AboutLogUploadUiState.Unavailable(collection.reason)
            }
            is AndroidLogCollection.Failed -> {
                return AboutLogUploadUiState.Failure(collection.reason)
            }
            is AndroidLogCollection.Available -> collection
        }
        // An empty log directory and logs with no recent files get different failure messages.
        if (availableCollection.allFileCount == 0) {
            return AboutLogUploadUiState.Failure("没有找到日志文件")
        }
        if (availableCollection.recentFiles.isEmpty()) {
            return AboutLogUploadUiState.Failure("日志文件为空")
        }
        return try {
            uploadFiles(availableCollection.recentFiles, now)
        } finally {
            // Temporary copies of the log files are removed whether or not the upload succeeded.
            if (availableCollection.temporaryFiles) {
                // NonCancellable lets the deletion finish even when the job was cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    availableCollection.recentFiles.forEach { logFile ->
                        logFile.delete()
                    }
                }
            }
        }
    }

    private suspend fun uploadFiles(
        logFiles: List<File>,
        now: Instant,
    ): AboutLogUploadUiState {
        // A null or blank URL fails before any archive is written.
        val url = uploadUrl?.trim().orEmpty()
        if (url.isEmpty()) return AboutLogUploadUiState.Failure("未配置上传地址")

        uiState = AboutLogUploadUiState.Uploading
        val zipName = logArchiveName(vin, now)
        val zipFile = File(applicationContext.cacheDir, zipName)
        // Any exception while writing the zip is reduced to false, and the partial file is deleted
        // below.
        val zipCreated = withContext(Dispatchers.IO) {
            runCatching { createLogArchive(zipFile, logFiles) }.isSuccess
        }
        if (!zipCreated) {
            zipFile.delete()
            return AboutLogUploadUiState.Failure("日志压缩失败")
        }

        return try {
            val response = uploadClient.upload(url, zipFile, zipName)
            // The status code is logged for every response, including non-200 replies.
            AndroidAppLogStore.record("log_upload_result", response.statusCode.toString())
            if (response.statusCode == 200) {
                AboutLogUploadUiState.Success("日志上传成功")
            } else {
                AboutLogUploadUiState.Failure("上传失败: HTTP ${response.statusCode}")
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            AndroidAppLogStore.record("log_upload_failed", error.javaClass.simpleName)
            AboutLogUploadUiState.Failure("上传失败: ${error.localizedMessage ?: "网络请求失败"}")
        } finally {
            withContext(NonCancellable + Dispatchers.IO) {
                zipFile.delete()
            }
        }
    }
}
