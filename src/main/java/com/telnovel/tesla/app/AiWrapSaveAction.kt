/*
 * Binds the shared save routine to one task, its repository, screen state and reload counter, so
 * callers can simply invoke it.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState

private class AiWrapSaveAction(
    private val task: AiWrapTask,
    private val repository: AiWrapRepository,
    private val state: AiWrapScreenState,
    private val reload: MutableState<Int>
) {
    suspend operator fun invoke() {
        save(repository, state, reload, task)
    }
}
