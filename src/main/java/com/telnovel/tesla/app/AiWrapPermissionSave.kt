/*
 * Thin suspend wrapper that forwards the chosen task to save, with reordered arguments.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState

internal suspend fun aiWrapPermissionSave(
    selected: AiWrapTask,
    repository: AiWrapRepository,
    state: AiWrapScreenState,
    reload: MutableState<Int>
) {
    save(repository, state, reload, selected)
}
