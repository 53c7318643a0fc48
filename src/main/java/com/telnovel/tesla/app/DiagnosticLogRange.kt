/*
 * Each log range pairs a short suffix with the message used when it holds no logs.
 */
package com.telnovel.tesla.app

internal enum class DiagnosticLogRange(
    val suffix: String,
    val emptyMessage: String,
) {
    LAST_24_HOURS(suffix = "last24h", emptyMessage = "最近24小时没有日志"),
    TODAY(suffix = "today", emptyMessage = "今天没有日志"),
}
