package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * These accessors read or write the state's value directly; a write makes Compose recompose
 * whatever read that state.
 */
private fun readFocusFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFocusFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readExpandedFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeExpandedFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/** Creates the initial, unset state for the query flag. */
private fun createQueryFlagState(): MutableState<Boolean> =
    mutableStateOf(false)

private fun readQueryFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeQueryFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readOptionalScale(state: MutableState<Float?>): Float? =
    state.value

private fun readScale(state: MutableState<Float>): Float =
    state.value

private fun writeScale(
    state: MutableState<Float>,
    value: Float,
) {
    state.value = value
}

private fun readVisibleFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeVisibleFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readPinnedFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writePinnedFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readImageBitmapState(state: MutableState<ImageBitmap?>): ImageBitmap? =
    state.value

private fun readOffset(state: MutableState<Offset>): Offset =
    state.value

private fun writeOffset(
    state: MutableState<Offset>,
    value: Offset,
) {
    state.value = value
}

/** Resets the search flag, drops focus and hides the software keyboard. */
private fun clearAndHideKeyboard(
    focusManager: FocusManager,
    softwareKeyboardController: SoftwareKeyboardController?,
    isSearchFocused: MutableState<Boolean>,
): Unit {
    writeFocusFlag(isSearchFocused, false)
    focusManager.clearFocus()
    softwareKeyboardController?.hide()
}

/**
 * Updates the search flag for the action, drops focus and the keyboard for actions that leave
 * the input, gives haptic feedback for everything but typing, then forwards the action.
 */
@Suppress("LongParameterList")
private fun handleAddressSearchAction(
    focusManager: FocusManager,
    softwareKeyboardController: SoftwareKeyboardController?,
    hapticFeedback: HapticFeedback,
    onAction: (AddressSearchAction) -> Unit,
    isSearchFocused: MutableState<Boolean>,
    action: AddressSearchAction,
): Unit {
    // Only ClearQuery, SubmitSearch and LoadNearby change the flag; every other action, including
    // QueryChanged, leaves it as it is.
    if (action == AddressSearchAction.ClearQuery) {
        writeFocusFlag(isSearchFocused, false)
    } else if (action == AddressSearchAction.SubmitSearch || action is AddressSearchAction.LoadNearby) {
        writeFocusFlag(isSearchFocused, true)
    }

    // These actions move away from the text input, so focus and keyboard are dropped; QueryChanged
    // and any unlisted action keep both.
    if (
        action == AddressSearchAction.ClearQuery ||
        action == AddressSearchAction.OpenFavorites ||
        action == AddressSearchAction.SubmitSearch ||
        action is AddressSearchAction.SelectInputTip ||
        action is AddressSearchAction.UseHistory ||
        action is AddressSearchAction.OpenPlace ||
        action is AddressSearchAction.OpenSavedPlace ||
        action is AddressSearchAction.EditSavedPlace ||
        action is AddressSearchAction.LoadNearby
    ) {
        focusManager.clearFocus()
        // The controller may be null, in which case only focus is cleared.
        softwareKeyboardController?.hide()
    }

    // Typing is left out so a change to the query does not trigger feedback on every keystroke.
    if (action !is AddressSearchAction.QueryChanged) {
        hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    }
    // The action is forwarded last, so the handler runs after the flag, focus and keyboard have
    // already been updated.
    onAction(action)
}
