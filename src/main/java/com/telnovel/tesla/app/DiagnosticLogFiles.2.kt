package com.telnovel.tesla.app

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal fun diagnosticLogWindow(range: DiagnosticLogRange, now: Instant, zone: ZoneId): DiagnosticLogWindow =
    when (range) {
        // The upper bound is exclusive, so one millisecond is added to keep an entry stamped
        // exactly at now.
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

internal fun pruneDiagnosticExports(directory: File, now: Instant) {
    // Only files modified strictly more than 24 hours ago are deleted. Subdirectories are left
    // alone.
    val cutoff = now.minusSeconds(24 * 60 * 60).toEpochMilli()
    // If the directory is missing or unreadable, listFiles gives null and nothing is pruned.
    directory.listFiles()
        ?.filter { it.isFile && it.lastModified() < cutoff }
        ?.forEach(File::delete)
}
