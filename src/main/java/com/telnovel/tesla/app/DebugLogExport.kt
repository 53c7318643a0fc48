/*
 * Exports diagnostic logs for a range and opens a system share chooser for the file. It returns
 * the range's empty message when there is nothing to export, and null once the chooser has been
 * started.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportDiagnosticLogs(context: Context, range: DiagnosticLogRange): String? {
    // A null export means there is no log file, so the caller gets the message to show instead.
    val file = AndroidAppLogStore.export(context, range) ?: return range.emptyMessage
    // Builds and starts the intent on the main thread.
    withContext(Dispatchers.Main.immediate) {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.acceleration-share",
            file,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Putting the URI in ClipData as well lets the read grant reach the receiving app.
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, "导出日志")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Starting an activity from a non-activity context needs NEW_TASK.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
    return null
}
