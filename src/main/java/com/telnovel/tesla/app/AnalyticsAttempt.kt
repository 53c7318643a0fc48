/*
 * Reports one attempt as a start event, deduplicated steps and a single result through
 * AnalyticsRuntime.trackEvent. Emission stops after finish, or once the deletion generation,
 * environment or reporting permission captured at construction changes.
 */
package com.telnovel.tesla.app

import android.os.SystemClock
import java.util.UUID

/** A short-lived, consent- and deletion-aware flow. */
class AnalyticsAttempt(
    private val event: String,
    private val attributes: Map<String, String>,
    parentFlowId: String? = null,
) {
    private val flowId = parentFlowId
    val identifier = UUID.randomUUID().toString()
    private val started = SystemClock.elapsedRealtime()
    /**
     * If reporting is off at construction, the attempt begins finished, so nothing is ever sent,
     * not even the result.
     */
    private var finished = !AnalyticsRuntime.canReport()
    private val generation = AnalyticsRuntime.deletionGeneration()
    private val environment = AnalyticsRuntime.analyticsEnvironment()
    private val stages = linkedSetOf<String>()

    init { emit("start", "start", emptyMap()) }

    val isFinished get() = finished

    @Synchronized
    fun step(step: String, extra: Map<String, String> = emptyMap()) {
        // Steps are keyed by name plus error_code, so "upload" and then "upload" with error_code
        // E1 both emit, while exact repeats are dropped.
        if (!finished && stages.add(step + extra["error_code"].orEmpty())) emit("step", step, extra)
    }

    @Synchronized
    fun finish(result: String, step: String, extra: Map<String, String> = emptyMap()) {
        if (finished) return
        finished = true
        // finished is set before emit, so emit's exception for the result action is what lets this
        // last event through.
        emit("result", step, extra + ("result" to result))
    }

    private fun emit(action: String, step: String, extra: Map<String, String>) {
        if (generation != AnalyticsRuntime.deletionGeneration() || environment != AnalyticsRuntime.analyticsEnvironment()
            || !AnalyticsRuntime.canReport() || (finished && action != "result")) return
        // Only feature_operation carries the attempt id as its operation_id.
        val eventSpecific = if (event == "feature_operation") attributes + ("operation_id" to identifier) else attributes
        // Keys added last win, so the fixed keys overwrite same-named attributes or extras;
        // flow_id falls back to this attempt's own identifier.
        AnalyticsRuntime.trackEvent(event, eventSpecific + extra + mapOf("attempt_id" to identifier, "flow_id" to (flowId ?: identifier), "action" to action, "step" to step, "analytics_schema_version" to "2", "duration_ms" to (SystemClock.elapsedRealtime() - started).toString()))
    }
}
