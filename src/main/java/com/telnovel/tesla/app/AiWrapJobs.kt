/*
 * Groups a list of tasks with the quota reported alongside them.
 */
package com.telnovel.tesla.app

internal data class AiWrapJobs(
    val jobs: List<AiWrapTask>,
    val quota: AiWrapQuota,
)
