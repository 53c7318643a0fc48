/*
 * Handles a tap on a plate list entry. When isStyle is set, it opens the number editor for that
 * style. Otherwise it makes the named preset the draft and clears the save-failed flag. Both paths
 * give a context-click haptic and share state only through the MutableState holders.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class GenericVehicleLicensePlateFormAction(
    private val isStyle: Boolean,
    private val item: String,
    private val haptics: HapticFeedback,
    private val saving: MutableState<Boolean>,
    private val draft: MutableState<GenericVehiclePlateConfiguration?>,
    private val editorValue: MutableState<TextFieldValue>,
    private val editorStyle: MutableState<String?>,
    private val saveFailed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (isStyle) {
            openEditor(haptics, saving, draft, editorValue, editorStyle, item)
        } else {
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            draft.value = GenericVehiclePlateConfiguration.preset(item)
            saveFailed.value = false
        }
    }
}

private fun openEditor(
    haptics: HapticFeedback,
    saving: MutableState<Boolean>,
    draft: MutableState<GenericVehiclePlateConfiguration?>,
    editorValue: MutableState<TextFieldValue>,
    editorStyle: MutableState<String?>,
    style: String,
) {
    // A tap during a save does nothing at all, not even haptics.
    if (saving.value) return
    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
    // The old number is kept only for a custom draft (no preset) of the same style; any other
    // draft gives an empty field with the cursor at 0.
    val number = draft.value?.takeIf { it.presetIdentifier == null && it.style == style }?.number.orEmpty()
    editorValue.value = TextFieldValue(number, TextRange(number.length))
    editorStyle.value = style
}
