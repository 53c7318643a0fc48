/*
 * Builds the About screen's log upload in Compose. rememberAboutLogUploadController creates one
 * AboutLogUploadController for each set of inputs. When the caller passes no log source, it
 * supplies a default source that exports the app log store into a single archive.
 * AboutLogUploadEntry hands the upload callback to the caller's content and overlays toasts driven
 * by controller.uiState. The helpers name archives from the VIN and a timestamp, and zip files
 * under unique entry names. MultipartLogUploadClient posts one archive as multipart/form-data on
 * the IO dispatcher and returns only the HTTP status code.
 */
package com.telnovel.tesla.app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import com.telnovel.tesla.ui.parity.IosLoadingToast
import com.telnovel.tesla.ui.parity.IosSuccessToast
import com.telnovel.tesla.ui.parity.IosTextToast
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val RecentLogWindow: Duration = Duration.ofHours(24)

/**
 * Writes the raw UTF-8 bytes with no length prefix, unlike DataOutputStream.writeUTF, so the
 * multipart header text reaches the wire verbatim.
 */
internal fun DataOutputStream.writeUtf8(value: String) {
    write(value.toByteArray(StandardCharsets.UTF_8))
}

@Composable
fun rememberAboutLogUploadController(
    vin: String?,
    logFileSource: AndroidLogFileSource? = null,
    uploadUrl: String = ApiServerSelection.baseUrlOverride()?.let { "$it/api/file/upload" } ?: DefaultLogUploadUrl,
    clock: Clock = Clock.systemDefaultZone()
): AboutLogUploadController {
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Keyed on appContext and logFileSource so the default source object survives recomposition; a
    // caller-supplied source always takes precedence.
    val resolvedLogFileSource = remember(appContext, logFileSource) {
        logFileSource ?: object : AndroidLogFileSource {
            override suspend fun collectRecentLogs(now: Instant): AndroidLogCollection {
                // The export receives now shifted forward by RecentLogWindow (24 hours), together
                // with the LAST_24_HOURS range.
                val archive = AndroidAppLogStore.export(
                    context = appContext,
                    range = DiagnosticLogRange.LAST_24_HOURS,
                    now = now.plus(RecentLogWindow)
                )
                // allFileCount counts every .log file in the store directory, while recentFiles
                // holds at most one archive because listOfNotNull drops a null export result.
                return AndroidLogCollection.Available(
                    allFileCount = AndroidAppLogStore.directory(appContext)
                        .listFiles()
                        .orEmpty()
                        .count { it.extension == "log" },
                    recentFiles = listOfNotNull(archive),
                    temporaryFiles = true
                )
            }
        }
    }

    // Every input is a key, so a change of vin, URL, clock or source builds a new controller; the
    // upload client is always MultipartLogUploadClient.
    return remember(
        scope,
        appContext,
        vin,
        resolvedLogFileSource,
        uploadUrl,
        clock
    ) {
        AboutLogUploadController(
            scope = scope,
            applicationContext = appContext,
            vin = vin,
            logFileSource = resolvedLogFileSource,
            uploadUrl = uploadUrl,
            clock = clock,
            uploadClient = MultipartLogUploadClient
        )
    }
}

@Composable
fun AboutLogUploadEntry(
    controller: AboutLogUploadController,
    modifier: Modifier = Modifier,
    content: @Composable (onLogUpload: () -> Unit) -> Unit
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Feedback is drawn after the content inside the same Box, so the toasts appear above the
        // caller's UI.
        content(controller::uploadRecentLogs)
        AboutLogUploadFeedback(controller)
    }
}

@Composable
fun AboutLogUploadFeedback(
    controller: AboutLogUploadController,
    modifier: Modifier = Modifier
) {
    AboutLogUploadFeedback(
        state = controller.uiState,
        modifier = modifier
    )
}

@Composable
private fun AboutLogUploadFeedback(
    state: AboutLogUploadUiState,
    modifier: Modifier = Modifier
) {
    // Idle emits nothing, not even the full-size Box, so no overlay covers the content while idle.
    when (state) {
        AboutLogUploadUiState.Idle -> Unit
        else -> Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            when (state) {
                AboutLogUploadUiState.Uploading -> IosLoadingToast(message = "正在上传日志...")
                is AboutLogUploadUiState.Success -> IosSuccessToast(message = state.message)
                is AboutLogUploadUiState.Failure -> IosTextToast(message = state.message)
                is AboutLogUploadUiState.Unavailable -> IosTextToast(message = state.message)
                // Unreachable in practice, since the outer when already handled Idle.
                AboutLogUploadUiState.Idle -> Unit
            }
        }
    }
}

internal fun logArchiveName(vin: String?, now: Instant): String {
    // For example, " AB-12.c " trims to "AB-12.c" and becomes "AB-12_c", while null or blank input
    // gives "unknown". The time uses the default time zone with Locale.US digits, producing names
    // like AB-12_c_yyyyMMdd_HHmmss.zip.
    val safeVin = vin
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.replace(Regex("[^A-Za-z0-9_-]"), "_")
        ?: "unknown"
    return safeVin + "_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date.from(now)) + ".zip"
}

/**
 * Throws IllegalArgumentException for an empty list or for any source that is not a readable
 * regular file. Missing parent directories are created first.
 */
internal fun createLogArchive(destination: File, sourceFiles: List<File>) {
    require(sourceFiles.isNotEmpty())
    destination.parentFile?.mkdirs()
    ZipOutputStream(FileOutputStream(destination).buffered()).use { zip ->
        val usedNames = LinkedHashSet<String>()
        sourceFiles.forEachIndexed { index, file ->
            require(file.isFile && file.canRead())
            // A blank file name falls back to a name built from the file's position, e.g.
            // log-3.txt.
            var entryName = file.name.ifBlank { "log-$index.txt" }
            // Prefix duplicate names with the file index so every entry stays unique.
            if (!usedNames.add(entryName)) {
                // For example, two files both named app.log at indexes 0 and 2 become entries
                // app.log and 2-app.log.
                entryName = "$index-$entryName"
                usedNames.add(entryName)
            }
            // Each entry is written fully and closed before the next one is opened.
            zip.putNextEntry(ZipEntry(entryName))
            FileInputStream(file).buffered().use { input ->
                input.copyTo(zip)
            }
            zip.closeEntry()
        }
    }
}

@Preview
@Composable
private fun AboutLogUploadUnavailablePreview() {
    MaodouTheme {
        AboutLogUploadFeedback(
            state = AboutLogUploadUiState.Unavailable(message = "暂无可上传的日志")
        )
    }
}

internal object MultipartLogUploadClient : LogUploadClient {
    override suspend fun upload(endpoint: String, archive: File, uploadFileName: String): LogUploadHttpResult =
        withContext(Dispatchers.IO) {
            // The boundary is derived from the current time in milliseconds.
            val boundary = "----maodou" + System.currentTimeMillis()
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = LogUploadTimeoutMilliseconds
                connection.readTimeout = LogUploadTimeoutMilliseconds
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // Closing the stream via use finishes the request body before responseCode is
                // read.
                DataOutputStream(connection.outputStream).use { out ->
                    out.writeUtf8("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$uploadFileName\"\r\n")
                    out.writeUtf8("Content-Type: application/zip\r\n\r\n")
                    FileInputStream(archive).use { it.copyTo(out) }
                    // The closing boundary ends the single "file" part and the whole form.
                    out.writeUtf8("\r\n--$boundary--\r\n")
                }
                // Only the status code is returned; the response body is never read.
                LogUploadHttpResult(connection.responseCode)
            } finally {
                // Runs on success and on any exception, so the connection is always released.
                connection.disconnect()
            }
        }
}

private const val DefaultLogUploadUrl = "https://logs.example/api/file/upload"
/**
 * Applied to both the connect timeout and the read timeout, i.e. 30 seconds each.
 */
private const val LogUploadTimeoutMilliseconds = 30_000
