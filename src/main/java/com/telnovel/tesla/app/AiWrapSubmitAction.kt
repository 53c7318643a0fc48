/*
 * Submits an AI wrap request, holding a shared mutex for all repository work. An unresolved
 * earlier submission is refreshed first and reused; otherwise a new request is begun from the
 * trimmed keyword. On success the task is stored, the pending marker cleared, and the job placed
 * first and selected. Every exit records an analytics outcome, clears the submitting flag and
 * bumps the reload counter.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AiWrapSubmitAction(
    private val state: AiWrapScreenState,
    private val requests: Mutex,
    private val attempt: AnalyticsAttempt,
    private val repository: AiWrapRepository,
    private val generationAttempts: MutableMap<String, AnalyticsAttempt>,
    private val reload: MutableState<Int>
) {
    suspend operator fun invoke() {
        var request: AiWrapPending? = null
        try {
        val pending = state.pending
        if (pending != null) {
            refresh(requests, repository, state, generationAttempts)
            // The earlier submission was resolved by the refresh; nothing left to submit.
            if (state.pending == null) return
        }
        requests.withLock {
            // Called only for a fresh submission; its return value is discarded, so only its side
            // effects or exceptions matter here.
            if (state.pending == null) repository.eligibleTemplate()
            val submission = state.pending ?: repository.beginRequest(state.keyword.trim()).also { state.pending = it }
            request = submission
            val task = repository.create(submission)
            attempt.finish("success", "submitted")
            // Only active tasks get a generation analytics attempt, keyed by task id.
            if (task.active) {
                generationAttempts[task.id] = AnalyticsAttempt("ai_wrap_operation", mapOf("operation" to "generation", "template_id" to task.templateId))
            }
            repository.rememberTaskSnapshot(task)
            repository.clearPending(submission.requestId)
            state.pending = null
            // Puts the task first and drops any older entry with the same id, so a resubmitted job
            // appears once.
            state.jobs = listOf(task) + state.jobs.filterNot { it.id == task.id }
            state.selectedId = task.id
        }
        } catch (error: CancellationException) {
            attempt.finish("cancelled", "submit")
            throw error
        } catch (error: Exception) {
            attempt.finish("failed", "submit", mapOf("error_code" to "ai_wrap_submit_failed"))
            // A 4xx reply clears this submission's pending record and reloads whatever pending
            // request the repository still holds; other failures leave state.pending as it was.
            if ((error as? AiWrapApiException)?.statusCode in 400..499) {
                request?.let { repository.clearPending(it.requestId) }
                state.pending = repository.pendingRequest()
            }
            // While a pending request remains, the user is told to query the earlier submission
            // instead of being shown the error message.
            state.error = if (state.pending != null) "提交结果尚未确认，请继续查询上次提交，避免重复制作。"
            else error.message ?: "提交失败，请重试"
        } finally {
            state.submitting = false
            reload.value++
        }
    }
}
