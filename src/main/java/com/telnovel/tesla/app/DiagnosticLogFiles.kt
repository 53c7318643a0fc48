/*
 * Appends timestamped lines to per-day UTC log files, rolling to a new numbered file past the byte
 * limit and pruning by age and count. Export copies lines whose leading instant falls inside a
 * window into a new file. Both rely on logFiles ordering by modification time and on lines
 * starting with an instant and a space.
 */
package com.telnovel.tesla.app

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

internal class DiagnosticLogFiles(
    private val directory: File,
    private val maximumFileBytes: Long = 2_097_152L,
    private val maximumFiles: Int = 7
) {
    fun append(now: Instant, payload: String) {
        check(directory.isDirectory || directory.mkdirs())
        val day = LocalDate.ofInstant(now, ZoneOffset.UTC).toString()
        val bytes = "${now} $payload\n".toByteArray(Charsets.UTF_8)
        // Takes the highest index already used today: with day-000.log and day-002.log present,
        // writing continues in 002; with none, in 000.
        val nextIndex = logFiles()
            .mapNotNull { file ->
                file.name
                    .takeIf { it.startsWith("$day-") }
                    ?.removePrefix("$day-")
                    ?.removeSuffix(".log")
                    ?.toIntOrNull()
            }
            .maxOrNull() ?: 0
        var index = nextIndex
        var target = File(directory, "$day-${index.toString().padStart(3, '0')}.log")
        // An empty file always takes the line, so a payload bigger than maximumFileBytes is still
        // written instead of rolling again and again.
        if (target.length() > 0L && target.length() + bytes.size > maximumFileBytes) {
            index += 1
            target = File(directory, "$day-${index.toString().padStart(3, '0')}.log")
        }
        target.appendBytes(bytes)
        // Setting the modification time to now ties ordering and age pruning to the supplied
        // clock.
        target.setLastModified(now.toEpochMilli())

        // Drop logs older than seven days, then keep only the newest maximumFiles.
        logFiles()
            .filter { it.lastModified() < now.minusSeconds(7L * 24 * 60 * 60).toEpochMilli() }
            .forEach(File::delete)
        // logFiles is oldest first, so dropLast keeps the newest maximumFiles and deletes the
        // rest.
        logFiles().dropLast(maximumFiles).forEach(File::delete)
    }

    fun export(
        range: DiagnosticLogRange,
        now: Instant,
        zone: ZoneId,
        destination: File,
        header: String
    ): File? {
        check(destination.isDirectory || destination.mkdirs())
        // Any file in destination last modified over 24 hours before now is deleted before the new
        // export is written.
        pruneDiagnosticExports(destination, now)
        val timestamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
            .withZone(zone)
            .format(now)
        val target = File(
            destination,
            "maodou_${timestamp}_${UUID.randomUUID().toString().take(8)}_${range.suffix}_log.txt"
        )
        val window = diagnosticLogWindow(range, now, zone)
        var exportedRows = 0
        try {
            target.bufferedWriter(Charsets.UTF_8).use { output ->
                output.appendLine(header)
                output.appendLine("range=${range.suffix} from=${window.from} before=${window.before} timezone=$zone")
                output.append('\n')
                logFiles().forEach { file ->
                    file.bufferedReader(Charsets.UTF_8).use { reader ->
                        reader.lineSequence().forEach { line ->
                            val timestamp = line.substringBefore(' ')
                            val instant = runCatching { Instant.parse(timestamp) }.getOrNull()
                            // Lines whose first token is not an instant, such as lines from a
                            // payload containing a newline, are skipped; the window is half-open.
                            if (instant == null || instant < window.from || instant >= window.before) return@forEach
                            output.appendLine(line)
                            exportedRows += 1
                        }
                    }
                }
            }
            if (exportedRows == 0) {
                target.delete()
                // A file holding only the header is removed and null is returned.
                return null
            }
            return target
        } catch (failure: Exception) {
            // On any failure the partial file is removed before rethrowing.
            target.delete()
            throw failure
        }
    }

    private fun logFiles(): List<File> = directory.listFiles()
        .orEmpty()
        .filter { it.isFile && it.extension == "log" }
        .sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name })
}

/**
 * LAST_24_HOURS ends one millisecond after now, so a line stamped exactly now is included. TODAY
 * runs from local midnight to the next midnight in zone.
 */
internal fun diagnosticLogWindow(range: DiagnosticLogRange, now: Instant, zone: ZoneId): DiagnosticLogWindow =
    when (range) {
        DiagnosticLogRange.LAST_24_HOURS -> DiagnosticLogWindow(
            from = now.minusSeconds(24 * 60 * 60),
            before = now.plusMillis(1),
        )

        DiagnosticLogRange.TODAY -> {
            val today = LocalDate.ofInstant(now, zone)
            DiagnosticLogWindow(
                from = today.atStartOfDay(zone).toInstant(),
                before = today.plusDays(1).atStartOfDay(zone).toInstant(),
            )
        }
    }

/**
 * Deletes every file, not only exports, older than 24 hours; if the listing is null, nothing
 * happens.
 */
internal fun pruneDiagnosticExports(directory: File, now: Instant) {
    val cutoff = now.minusSeconds(24 * 60 * 60).toEpochMilli()
    directory.listFiles()
        ?.filter { it.isFile && it.lastModified() < cutoff }
        ?.forEach(File::delete)
}
