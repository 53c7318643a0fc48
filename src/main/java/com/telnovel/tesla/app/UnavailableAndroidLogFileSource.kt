package com.telnovel.tesla.app

import java.time.Instant

/**
 * Always reports logs as unavailable; the cutoff is ignored.
 */
object UnavailableAndroidLogFileSource : AndroidLogFileSource {
    override suspend fun collectRecentLogs(cutoff: Instant): AndroidLogCollection =
        AndroidLogCollection.Unavailable("Android 尚未接入持久化日志采集，当前无法上传日志")
}
