/*
 * Writes the app's diagnostic log lines to files and exports them, but only after the user has
 * accepted the current policy. initialize points XLog at two printers: logcat and a file printer.
 * The file printer hands each write to one daemon thread, so writes land in call order. A non-null
 * root means setup finished, and every other method checks it. Before that, record and
 * recordNavigationDetails drop their input and export throws. export runs its work on the same
 * writer thread, so it sees every line queued before it.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.os.Build
import android.util.Log
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.Printer
import com.telnovel.tesla.model.AppDiagnosticSink
import com.telnovel.tesla.model.AppDiagnostics
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object AndroidAppLogStore {
    @Volatile
    private var root: File? = null
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "maodou-log-writer").apply { isDaemon = true }
    }

    /**
     * Synchronized so that two concurrent calls cannot both set up XLog.
     */
    @Synchronized
    fun initialize(context: Context) {
        // Nothing is logged or persisted without consent. Later calls retry once consent exists.
        if (!AndroidLegalConsentStore(context).hasAcceptedCurrentPolicy()) return
        // After a successful run, repeat calls do nothing. After a failed run, root stays null, so
        // the next call tries again.
        if (root != null) return
        val directory = directory(context)
        // The timestamp is taken when the line is logged, not when the writer thread gets to it.
        // Each queued write builds its own DiagnosticLogFiles, and a failed append only warns in
        // logcat.
        val filePrinter = Printer { level, tag, message ->
            val occurredAt = Instant.now()
            val line = "${LogLevel.getShortLevelName(level)} $tag ${persistedDiagnosticMessage(tag, message)}"
            writer.execute {
                runCatching { DiagnosticLogFiles(directory, 2_097_152L).append(occurredAt, line) }
                    .onFailure { Log.w("MaodouLogs", "write_failed error=${it.javaClass.simpleName}") }
            }
        }
        val initialized = runCatching {
            val configuration = LogConfiguration.Builder()
                .logLevel(LogLevel.INFO)
                .tag("Maodou")
                .disableBorder()
                .disableStackTrace()
                .disableThreadInfo()
                .build()
            XLog.init(configuration, AndroidPrinter(), filePrinter)
        }
        if (initialized.isFailure) {
            Log.w("MaodouLogs", "initialization_failed")
            return
        }
        // root is set only after XLog.init succeeds, which opens the gate for record,
        // recordNavigationDetails and export.
        root = directory
        AppDiagnostics.sink = object : AppDiagnosticSink {
            override fun write(level: Int, tag: String, message: String) {
                // Messages from AppDiagnostics are redacted and capped at 4,000 characters, and
                // tags are cut to 64 characters.
                XLog.tag(tag.take(64)).log(level, safeDiagnosticMessage(message))
            }
        }
        record("app_active", mapOf(
            "version" to "1.5.0",
            "build" to 10505,
            "configuration" to "release",
            "android_sdk" to Build.VERSION.SDK_INT,
            "server" to if (ApiServerSelection.isTestServer(context)) "staging" else "production",
        ))
    }

    fun directory(context: Context): File = File(context.applicationContext.filesDir, "diagnostic-logs")

    fun record(event: String, result: String? = null) {
        record(event, result?.let { mapOf("result" to it) } ?: emptyMap())
    }

    fun record(event: String, fields: Map<String, Any?>) {
        if (!safeKey.matches(event) || root == null) return
        // Fields are sorted and limited to 32 before invalid keys and values are dropped, so
        // rejected fields still count toward the 32. For example, {"b" to true, "a" to "x y"} logs
        // "event b=true", because "x y" contains a space.
        val attributes = fields.entries.sortedBy { it.key }.take(32).mapNotNull { (key, value) ->
            if (!safeKey.matches(key)) return@mapNotNull null
            val formatted = when (value) {
                null -> "null"
                is Boolean -> value.toString()
                is Number -> value.toString().takeIf { abs(value.toDouble()) <= Double.MAX_VALUE }
                is String -> value.takeIf { it.matches(safeValue) }
                else -> null
            } ?: return@mapNotNull null
            "$key=$formatted"
        }
        val message = (listOf(event) + attributes).joinToString(separator = " ")
        runCatching { XLog.tag(if (event == "navigation") "MaodouNavigation" else "Maodou").i(message) }
    }

    /**
     * A random id is passed with each call's fields to navigationDiagnosticLines. These lines use
     * the tag whose messages persistedDiagnosticMessage writes without redaction.
     */
    fun recordNavigationDetails(stage: String, fields: Map<String, Any?>) {
        if (root == null) return
        runCatching {
            val id = UUID.randomUUID().toString()
            navigationDiagnosticLines(stage, fields, id).forEach { line ->
                XLog.tag("MaodouNavigationDetail").i(line)
            }
        }
    }

    suspend fun export(
        context: Context,
        range: DiagnosticLogRange,
        now: Instant = Instant.now(),
    ): File? = withContext(Dispatchers.IO) {
        // Throws IllegalStateException before a successful initialize.
        val directory = root ?: error("diagnostic_logger_unavailable")
        val zone = ZoneId.systemDefault()
        val metadata = "Maodou Android 1.5.0 (10505) release SDK ${Build.VERSION.SDK_INT} " +
            "server=${if (ApiServerSelection.isTestServer(context)) "staging" else "production"}"
        // Blocks this IO thread until the writer thread has finished every queued append and then
        // the export.
        writer.submit(Callable {
            DiagnosticLogFiles(directory).export(
                range = range,
                now = now,
                zone = zone,
                destination = File(context.cacheDir, "diagnostic-exports"),
                header = metadata,
            )
        }).get()
    }

    private val safeKey = Regex("^[a-z][a-z0-9_]{0,63}$")
    private val safeValue = Regex("^[A-Za-z0-9_.:|,-]{1,100}$")
}
