/*
 * Each function reads or assigns the value of a Compose state holder. A caller that reads through
 * one of these inside a composable or snapshot observer subscribes to that holder and re-runs when
 * it changes, and each write notifies those readers.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.Lifecycle
import com.telnovel.tesla.model.ThemeDataSnapshot

// Small readers and writers that unwrap Compose state holders for the run screen's store, theme,
// map, arrival and control values.

private fun readStoreCatalog(state: State<DashboardStoreCatalog>): DashboardStoreCatalog = state.value

private fun readFavorites(state: State<DashboardFavorites>): DashboardFavorites = state.value

private fun readWebPackagePhases(
    state: State<Map<WebV2PackageKey, WebThemePackagePhase>>,
): Map<WebV2PackageKey, WebThemePackagePhase> = state.value

private fun readWebDashboards(
    state: State<Map<String, Map<DashboardDirection, WebV2Dashboard>>>,
): Map<String, Map<DashboardDirection, WebV2Dashboard>> = state.value

private fun readStoreEntry(state: State<DashboardStoreEntry>): DashboardStoreEntry = state.value

private fun readBoolean(state: State<Boolean>): Boolean = state.value

private fun readString(state: State<String>): String = state.value

private fun readLong(state: State<Long>): Long = state.value

private fun writeString(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readThemeSnapshot(state: State<ThemeDataSnapshot>): ThemeDataSnapshot = state.value

private fun readArrivalLifecycleState(state: State<Lifecycle.State>): Lifecycle.State = state.value

/**
 * The callback itself is kept in state, so this returns whichever lambda was stored most recently.
 * A caller that reads it at invocation time runs the latest callback rather than one captured
 * earlier.
 */
private fun readArrivalCallback(state: State<(String) -> Unit>): (String) -> Unit = state.value

private fun readArrivalHost(state: State<DashboardArrivalHost?>): DashboardArrivalHost? = state.value

private fun readUnavailableLifecycleState(state: State<Lifecycle.State>): Lifecycle.State = state.value

/**
 * A null result means no handler is stored, so callers must check before invoking it.
 */
private fun readUnavailableActionHandler(
    state: State<((DashboardRunAction) -> Unit)?>,
): ((DashboardRunAction) -> Unit)? = state.value

private fun readRunContentLifecycleState(state: State<Lifecycle.State?>): Lifecycle.State? = state.value

private fun readRunActionHandler(
    state: State<((DashboardRunAction) -> Unit)?>,
): ((DashboardRunAction) -> Unit)? = state.value

private fun readRunContentString(state: State<String?>): String? = state.value

private fun readRunContentCallback(state: State<(() -> Unit)?>): (() -> Unit)? = state.value

/**
 * The holder's type is non-nullable, so unlike readRunContentCallback this always returns a
 * callable.
 */
private fun readRunContentBackCallback(state: State<(() -> Unit)>): () -> Unit = state.value

private fun readPagingSelection(
    state: State<DashboardPagingSelection?>,
): DashboardPagingSelection? = state.value

private fun readSwipeToExitCallback(state: State<(() -> Unit)?>): (() -> Unit)? = state.value

/**
 * Passing null clears the stored bitmap, and readers of the holder see that change like any other
 * write.
 */
private fun writeThemeBitmap(state: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    state.value = value
}

private fun readRepositorySnapshot(
    state: State<PageBackgroundRepositorySnapshot?>,
): PageBackgroundRepositorySnapshot? = state.value

private fun writeMapCardBitmap(state: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    state.value = value
}

/**
 * Null is a valid stored value here, so a null result does not mean the holder is missing.
 */
private fun readSummaryLifecycleState(state: State<Lifecycle.State?>): Lifecycle.State? = state.value

private fun writeMapCanvasBitmap(state: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    state.value = value
}

/**
 * If called from a draw lambda, a change to the colour invalidates only drawing rather than
 * recomposition.
 */
private fun readStatusDotColor(state: State<Color>): Color = state.value
