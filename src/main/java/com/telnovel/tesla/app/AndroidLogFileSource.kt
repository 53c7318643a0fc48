/*
 * A suspending source that gathers recent Android log files relative to a cutoff time.
 */
package com.telnovel.tesla.app

import java.time.Instant

interface AndroidLogFileSource {
    suspend fun collectRecentLogs(cutoff: Instant): AndroidLogCollection
}
