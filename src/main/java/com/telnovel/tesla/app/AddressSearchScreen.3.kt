package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.toIntSize
import kotlin.math.abs

private const val PANEL_FOLLOW_COLLAPSE_DISTANCE_PX = 12f

private fun resetPanelState(
    startExpanded: Boolean,
    dragging: Boolean,
    fraction: Float,
    startExpandedState: MutableState<Boolean>,
    draggingState: MutableState<Boolean>,
    offsetState: MutableState<Float>,
    startFractionState: MutableState<Float?>,
) {
    setStartExpanded(startExpandedState, startExpanded)
    setDragging(draggingState, dragging)
    setPanelOffset(offsetState, 0f)
    setDragStartFraction(startFractionState, fraction)
}

private fun onPanelDrag(
    onCollapse: () -> Unit,
    density: Density,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    travelPx: Float,
    fraction: Float,
    startFractionState: MutableState<Float?>,
    offsetState: MutableState<Float>,
    draggingState: MutableState<Boolean>,
    keyboardState: MutableState<Boolean>,
    deltaPx: Float,
): Float {
    // A null start fraction means no drag is in progress, so the first delta of a new drag calls
    // onCollapse.
    if (getDragStartFraction(startFractionState) == null) {
        onCollapse()
    }
    // The offset builds up in density-independent units so the thresholds ignore screen density.
    setPanelOffset(offsetState, getPanelOffset(offsetState) + deltaPx / density.density)
    if (isDragging(draggingState) && getPanelOffset(offsetState) > PANEL_FOLLOW_COLLAPSE_DISTANCE_PX && isKeyboardShown(keyboardState)) {
        manager.clearFocus()
        controller?.hide()
    }
    // A zero travel would divide by zero below; with a return of 0 the delta stays unconsumed.
    if (travelPx <= 0f) return 0f
    val startFraction = getDragStartFraction(startFractionState) ?: fraction
    val nextFraction = (startFraction - deltaPx / travelPx).coerceIn(0f, 1f)
    setDragStartFraction(startFractionState, nextFraction)
    // Returns only the part the panel absorbed. With travel 400, start 0.5 and delta 100 the
    // fraction becomes 0.25 and 100 is consumed; from 0 the same delta consumes 0.
    return (startFraction - nextFraction) * travelPx
}

private fun onPanelDragEnd(
    density: Density,
    feedback: HapticFeedback,
    startFractionState: MutableState<Float?>,
    draggingState: MutableState<Boolean>,
    keyboardState: MutableState<Boolean>,
    startExpandedState: MutableState<Boolean>,
    offsetState: MutableState<Float>,
    expandedState: MutableState<Boolean>,
    velocityPx: Float,
) {
    // Ends nothing if no drag started.
    getDragStartFraction(startFractionState) ?: return
    // While dragging with the keyboard hidden, the panel always ends collapsed.
    setPanelExpanded(
        expandedState,
        (!isDragging(draggingState) || isKeyboardShown(keyboardState)) &&
            addressSearchPanelExpandedAfterDrag(
                startExpanded = isStartExpanded(startExpandedState),
                translationDp = getPanelOffset(offsetState),
                velocityDp = velocityPx / density.density,
            ),
    )
    // Clearing the fraction lets the next drag call onCollapse again.
    setDragStartFraction(startFractionState, null)
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
}

private fun updateAnchorPosition(state: MutableState<Offset>, coordinates: LayoutCoordinates) {
    setAnchorPosition(state, coordinates.positionOnScreen())
}

private fun updatePreviewBitmap(state: MutableState<ImageBitmap?>, bitmap: Bitmap) {
    setPreviewBitmap(state, bitmap.asImageBitmap())
}

private fun clearPreviewBitmap(state: MutableState<ImageBitmap?>) {
    setPreviewBitmap(state, null)
}

private fun drawPreview(state: MutableState<ImageBitmap?>, layer: GraphicsLayer, canvas: DrawScope) {
    getPreviewBitmap(state)?.let { bitmap ->
        with(canvas) {
            layer.record {
                drawImage(
                    image = bitmap,
                    dstSize = this.size.toIntSize(),
                )
            }
        }
    }
}

private fun setPanelContentDescription(expanded: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = if (expanded) "收起搜索面板" else "展开搜索面板"
}

private fun dispatchPanelDrag(state: State<(Float) -> Float>, delta: Float) {
    currentDragHandler(state)(delta)
}

private fun onPanelToggled(
    expanded: Boolean,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    feedback: HapticFeedback,
    expandedState: MutableState<Boolean>,
) {
    // The expanded argument is the value before the toggle, so focus is cleared only when
    // collapsing.
    setPanelExpanded(expandedState, !expanded)
    if (expanded) {
        manager.clearFocus()
        controller?.hide()
    }
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
}

private fun onSearchFocusChanged(
    keyboardState: MutableState<Boolean>,
    expandedState: MutableState<Boolean>,
    focused: Boolean,
) {
    // The flag is read before it is updated, so only a change to focused collapses the panel.
    if (focused && !isKeyboardShown(keyboardState)) {
        setPanelExpanded(expandedState, false)
    }
    setKeyboardShown(keyboardState, focused)
}

private fun onSearchImeAction(
    state: AddressSearchUiState,
    onAction: (AddressSearchAction) -> Unit,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
) {
    when {
        // While loading, a non-blank query does nothing here.
        state.query.isNotBlank() && state.phase != AddressContentPhase.LOADING -> onAction(AddressSearchAction.SubmitSearch)
        state.query.isBlank() -> {
            manager.clearFocus()
            controller?.hide()
        }
    }
}

private fun onSearchCancel(
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    feedback: HapticFeedback,
    onCancel: () -> Unit,
) {
    manager.clearFocus()
    controller?.hide()
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    onCancel()
}

fun addressSearchPanelExpandedAfterDrag(
    startExpanded: Boolean,
    translationDp: Float,
    velocityDp: Float,
): Boolean {
    // A fling decides before distance does: at 120 or more, upward (negative) velocity expands.
    // With velocity 80 and translation -50 it still expands; with translation 30 it keeps
    // startExpanded.
    if (abs(velocityDp) >= 120f) {
        return velocityDp < 0f
    }
    if (abs(translationDp) >= 40f) {
        return translationDp < 0f
    }
    return startExpanded
}
