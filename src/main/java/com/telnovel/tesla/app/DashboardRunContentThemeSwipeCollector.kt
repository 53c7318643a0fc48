/*
 * Turns a Boolean flow into theme changes, treating a true emission as the start of a pager
 * gesture and a false one as its end. The shared startedOnRequestedTheme flag carries state
 * between the two emissions, so nothing fires unless a true came before the false. When a finished
 * gesture qualifies, the collector marks the swipe hint as shown, plays a context-click haptic and
 * sends ThemeSettled to the current action callback.
 */
package com.telnovel.tesla.app

import android.content.SharedPreferences
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class DashboardRunContentThemeSwipeCollector(
    private val startedOnRequestedTheme: Ref.BooleanRef,
    private val pagingSelection: DashboardPagingSelection,
    private val pagerState: PagerState,
    private val initialPage: Int,
    private val currentPagingSelectionState: State<DashboardPagingSelection>,
    private val dashboardPreferences: SharedPreferences,
    private val haptics: HapticFeedback,
    private val latestActionState: State<(DashboardRunAction) -> Unit>,
) : FlowCollector<Boolean> {
    // A swipe counts only if it began on the requested theme and settled on another page.
    override suspend fun emit(value: Boolean) {
        if (value) {
            // If the settled page has no theme id, getOrNull yields null and the flag is set from
            // comparing null with the requested id.
            startedOnRequestedTheme.element = pagingSelection.themeIds
                .getOrNull(pagerState.settledPage) == pagingSelection.requestedThemeId
        } else {
            // The selection check makes a collector built for an older paging selection do
            // nothing. For example, with themeIds [a, b, c], requested a and initialPage 0,
            // settling on page 1 sends ThemeSettled(b).
            if (
                startedOnRequestedTheme.element &&
                currentPagingSelectionState.value == pagingSelection &&
                pagerState.settledPage != initialPage
            ) {
                // If the settled page lies beyond themeIds, nothing is recorded or sent.
                pagingSelection.themeIds.getOrNull(pagerState.settledPage)?.let { themeId ->
                    dashboardPreferences.recordThemeSwipeHintShown()
                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                    latestActionState.value(DashboardRunAction.ThemeSettled(themeId))
                }
            }
            // The flag is reset after every end, so each gesture is judged on its own.
            startedOnRequestedTheme.element = false
        }
    }
}
