/*
 * Holds one wrap-generation task's state, with its stage string deciding whether the task is still
 * running or completed.
 */
package com.telnovel.tesla.app

data class AiWrapTask(
    val id: String,
    val requestId: String,
    val keyword: String,
    val templateId: String,
    val modelName: String,
    val stage: String,
    val stageLabel: String,
    val stageDescription: String,
    val error: String?,
    val imageUrl: String,
    val downloadUrl: String,
    val savedForReuse: Boolean,
) {
    /**
     * Any stage other than the three terminal values, unknown ones included, counts as active.
     */
    val active: Boolean get() = stage !in setOf("completed", "failed", "interrupted")
    val complete: Boolean get() = stage == "completed"
}
