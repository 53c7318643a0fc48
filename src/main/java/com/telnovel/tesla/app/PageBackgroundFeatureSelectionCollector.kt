/*
 * Turns pager events, each a dragging flag and a page index, into a background selection once the
 * pager is at rest. It reads the latest UI state and action callback through State holders, so a
 * long-lived collector always acts on current values.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback

import kotlinx.coroutines.flow.FlowCollector

private class PageBackgroundFeatureSelectionCollector(
    private val options: List<PageBackgroundOption>,
    private val synchronizingSelection: MutableState<Boolean>,
    private val latestState: State<PageBackgroundUiState>,
    private val hapticFeedback: HapticFeedback,
    private val pendingSelectionId: MutableState<String?>,
    private val latestOnAction: State<(PageBackgroundAction) -> Unit>,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val (dragging, page) = value
        // Events are ignored while the user drags or while the selection is being synchronized.
        if (dragging || synchronizingSelection.value) return
        // A page index outside the option list yields no selection.
        val option = options.getOrNull(page) ?: return
        // Selection waits while any option is still saving.
        if (latestState.value.savingOptionId != null) return
        selectOption(hapticFeedback, latestState, pendingSelectionId, latestOnAction, option)
    }
}
