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
        // File names use the UTC day, not the local zone.
        val day = LocalDate.ofInstant(now, ZoneOffset.UTC).toString()
        val bytes = "${now} $payload\n".toByteArray(Charsets.UTF_8)
        // Starts at the highest index already used today, or 0 when there is none.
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
        // Rolls over only when a non-empty file would pass the limit, so one oversized line still
        // fits in an empty file. Example: 2,097,100 + 100 bytes exceeds 2,097,152, so 003 moves to
        // 004.
        if (target.length() > 0L && target.length() + bytes.size > maximumFileBytes) {
            index += 1
            target = File(directory, "$day-${index.toString().padStart(3, '0')}.log")
        }
        target.appendBytes(bytes)
        // Ordering and age pruning read lastModified, so it is set to the entry time.
        target.setLastModified(now.toEpochMilli())

        // Drop logs older than seven days, then keep only the newest maximumFiles.
        logFiles()
            .filter { it.lastModified() < now.minusSeconds(7L * 24 * 60 * 60).toEpochMilli() }
            .forEach(File::delete)
        // Files are sorted oldest first, so this keeps the newest maximumFiles.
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
                            // Lines without a parseable leading timestamp are skipped.
                            val instant = runCatching { Instant.parse(timestamp) }.getOrNull()
                            // The window is half-open: from is included, before is excluded.
                            if (instant == null || instant < window.from || instant >= window.before) return@forEach
                            output.appendLine(line)
                            exportedRows += 1
                        }
                    }
                }
            }
            // An export with no matching rows leaves no file and returns null.
            if (exportedRows == 0) {
                target.delete()
                return null
            }
            return target
        } catch (failure: Exception) {
            // Any partial file is removed before the failure is rethrown.
            target.delete()
            throw failure
        }
    }

    private fun logFiles(): List<File> = directory.listFiles()
        .orEmpty()
        .filter { it.isFile && it.extension == "log" }
        .sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name })
}
