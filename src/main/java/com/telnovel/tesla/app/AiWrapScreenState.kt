/*
 * Holds the wrap screen's Compose-observable state, seeded from the repository at construction. A
 * restored task becomes the only initial job and the selection, with the floating snapshot
 * preferred over the selected one. A pending request's keyword wins over that task's keyword. Each
 * private MutableState is exposed through a delegated property, so reads recompose the UI, and two
 * derived getters pick the visible task and whether actions are blocked.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class AiWrapScreenState(repository: AiWrapRepository) {
    private val restoredTask = repository.floatingTaskSnapshot() ?: repository.selectedTaskSnapshot()
    private val catalogState = mutableStateOf<AiWrapCatalog?>(null)
    private val jobsState = mutableStateOf(restoredTask?.let(::listOf).orEmpty())
    private val pendingState = mutableStateOf(repository.pendingRequest())
    private val keywordState = mutableStateOf(pendingState.value?.keyword ?: restoredTask?.keyword.orEmpty())
    private val selectedIdState = mutableStateOf(restoredTask?.id)
    private val historyState = mutableStateOf(false)
    private val expandedIdState = mutableStateOf<String?>(null)
    private val loadingState = mutableStateOf(true)
    private val submittingState = mutableStateOf(false)
    private val minimizingState = mutableStateOf(false)
    private val workingState = mutableStateOf<String?>(null)
    private val errorState = mutableStateOf<String?>(null)
    private val loadErrorState = mutableStateOf<String?>(null)
    private val preparedIdState = mutableStateOf<String?>(null)
    private val previewErrorState = mutableStateOf<String?>(null)
    private val previewSlowState = mutableStateOf(false)
    /**
     * True when anything from a previous session exists, so the next refresh knows to restore it.
     */
    private val restoreOnRefreshState = mutableStateOf(
        restoredTask != null || repository.selectedTaskId() != null || pendingState.value != null
    )
    val hasVehicle = repository.hasVehicle
    var catalog by catalogState
    var jobs by jobsState
    var pending by pendingState
    var keyword by keywordState
    var selectedId by selectedIdState
    var history by historyState
    var expandedId by expandedIdState
    var loading by loadingState
    var submitting by submittingState
    var minimizing by minimizingState
    var working by workingState
    var error by errorState
    var loadError by loadErrorState
    var preparedId by preparedIdState
    var previewError by previewErrorState
    var previewSlow by previewSlowState
    var restoreOnRefresh by restoreOnRefreshState
    /**
     * In history mode the expanded entry is shown, otherwise the selected one; null if no job has
     * that id.
     */
    val task: AiWrapTask?
        get() = jobs.firstOrNull { it.id == if (history) expandedId else selectedId }
    /**
     * Any submit, minimize or in-progress work id blocks further actions.
     */
    val blocked: Boolean
        get() = submitting || minimizing || working != null
}
