/*
 * Throttles repeated diagnostic snapshots per stage. A call reaches the sink when its signature
 * differs from the stage's last emitted one. It also reaches the sink when the last emission is
 * not between zero and five seconds old, so steady readings come out as a periodic heartbeat.
 */
package com.telnovel.tesla.data

class NavigationDetailSampler(
    private val sink: NavigationDiagnosticSink
) {
    private data class Sample(
        val signature: Map<String, Any?>,
        val atMillis: Long
    )

    private val previous = mutableMapOf<String, Sample>()
    /**
     * Counts every call per stage, skipped ones included, so gaps in sample_count show how many
     * calls were suppressed.
     */
    private val counts = mutableMapOf<String, Long>()

    fun record(stage: String, fields: Map<String, Any?>, nowMillis: Long) {
        /**
         * Any exception, including one thrown by the sink, is swallowed here.
         */
        runCatching {
            val snapshotNumber = (counts[stage] ?: 0L) + 1L
            counts[stage] = snapshotNumber
            // Positive finite distances are left out of the signature so that only other changes count.
            val signatureFields = fields.filterNot { (key, value) ->
                (key.endsWith("_distance_m") || key in setOf("distance_m", "remaining_m")) &&
                    value is Number &&
                    value.toDouble().isFinite() &&
                    value.toDouble() > 0.0
            }
            val before = previous[stage]
            val heartbeatDue = before != null &&
                nowMillis >= before.atMillis &&
                nowMillis - before.atMillis < 5_000L
            // Example: identical signatures at 0, 2000 and 6000 ms are emitted at 0 (count 1) and
            // 6000 (count 3), while the call at 2000 is dropped.
            if (before?.signature == signatureFields && heartbeatDue) return
            previous[stage] = Sample(signatureFields, nowMillis)
            // The full fields, distances included, go to the sink even though distances were left
            // out of the comparison.
            sink.recordDetails(stage, fields + ("sample_count" to snapshotNumber))
        }
    }
}
