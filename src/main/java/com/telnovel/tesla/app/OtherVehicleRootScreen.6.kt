package com.telnovel.tesla.app

import android.animation.ValueAnimator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private fun anchorBounds(anchorBounds: MutableState<Rect>): Rect = anchorBounds.value

private fun triggerBounds(triggerBounds: MutableState<Rect>): Rect = triggerBounds.value

private fun tabBounds(tabBounds: MutableState<Map<String, Rect>>): Map<String, Rect> = tabBounds.value

// 保存首页样式
internal fun saveHomeStyle(repository: VehicleBrandRepository, brandId: String, style: Int) {
    repository.saveHomeStyle(brandId, style)
}

private fun HapticFeedback.performClickFeedback() {
    performHapticFeedback(HapticFeedbackType.ContextClick)
}

internal fun reduceMotionEnabled(): Boolean = !ValueAnimator.areAnimatorsEnabled()

internal fun OtherVehicleRootAcceptance?.notifyHomeState(
    homeStyle: Int,
    settled: Boolean,
    paging: OtherVehicleHomePaging,
) {
    this?.onHomeState(
        homeStyle,
        settled,
        paging.paging,
    )
}

// 观察生命周期
internal fun DisposableEffectScope.observePagingLifecycle(
    lifecycleOwner: LifecycleOwner,
    paging: OtherVehicleHomePaging,
    onPagingChangeState: State<(Boolean) -> Unit>,
): DisposableEffectResult {
    val observer =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                // On pause, a running page change is cancelled and listeners are told paging
                // stopped.
                paging.cancel()
                pagingChangeCallback(onPagingChangeState)(false)
            }
        }
    lifecycleOwner.lifecycle.addObserver(observer)
    return PagingDisposable(lifecycleOwner, observer, paging)
}

internal fun resetPagingCallback(onPagingChange: (Boolean) -> Unit) {
    onPagingChange(false)
}

// 位置不在任何标签区域内、且落在当前首页样式的可用区域时返回 true
internal fun canDropAt(
    centerX: Int,
    density: Density,
    dragTargetVisible: Boolean,
    paging: OtherVehicleHomePaging,
    triggerBounds: MutableState<Rect>,
    tabBounds: MutableState<Map<String, Rect>>,
    dragOffset: Offset,
): Boolean {
    val frameWidth = triggerBounds.value.right - triggerBounds.value.left
    val blueHeight = triggerBounds.value.bottom - triggerBounds.value.top

    // centerX picks the layout: style 1 keeps 62% of the trigger width as the left column and any
    // other value keeps 53%. For a 1000px-wide trigger that is 620px or 530px.
    val pillClearWidth = frameWidth * if (centerX == 1) 0.62f else 0.53f

    val pillClearGap = with(density) { 12.dp.toPx() }
    val blueGuard = with(density) { 64.dp.toPx() }

    val globalDropPoint = triggerBounds.value.topLeft + dragOffset

    // While the drag target is visible or a page change is running, no drop is accepted, whatever
    // the position.
    if (dragTargetVisible || paging.paging) return false

    // dragOffset is relative to the trigger, so it is shifted by the trigger's top-left before it
    // is tested against the tab rectangles. A point inside any tab rejects the drop.
    if (tabBounds.value.values.any { it.contains(globalDropPoint) }) return false

    return when (centerX) {
        0 ->
            if (dragOffset.x <= pillClearWidth) {
                // Style 0, left column: only a thin band starting at 63% of the height is
                // accepted. With an 800px height and a 36px gap, that is 504 to 540px.
                dragOffset.y >= blueHeight * 0.63f &&
                    dragOffset.y <= blueHeight * 0.63f + pillClearGap
            } else {
                dragOffset.y < blueHeight - blueGuard
            }

        1 ->
            if (dragOffset.x <= pillClearWidth) {
                // Style 1, left column: only the bottom strip of blueGuard height is accepted.
                dragOffset.y >= blueHeight - blueGuard
            } else {
                // Style 1, right column: a band of blueGuard height ending at bandBottom is
                // rejected. With a 1000px height, a 36px gap and a 192px guard, 370 to 562px is
                // refused.
                val bandBottom = blueHeight * 0.58f - pillClearGap / 2f
                !(dragOffset.y >= bandBottom - blueGuard && dragOffset.y <= bandBottom)
            }

        else -> true
    }
}

internal fun onPagingLayout(
    paging: OtherVehicleHomePaging,
    anchorBounds: MutableState<Rect>,
    coordinate: LayoutCoordinates,
) {
    setAnchorBounds(anchorBounds, coordinate.boundsInWindow())
    paging.viewport(coordinate.size.width, coordinate.size.height)
}

// 剪裁 ContentDrawScope
@Suppress("DEPRECATION")
private fun ContentDrawScope.clipToContent() {
    val scope = this as DrawScope
    val right = size.width + 1f
    val bottom = size.height
    val clipOp = ClipOp.Intersect
    val drawContext = scope.drawContext
    val cachedSize = drawContext.size
    drawContext.canvas.save()
    try {
        // The clip reaches 1px past each side edge, so content on those edges is not cut.
        drawContext.transform.clipRect(-1f, 0f, right, bottom, clipOp)
        drawContent()
    } finally {
        // Restoring in finally keeps save and restore paired and puts back the size even when
        // drawContent throws.
        drawContext.canvas.restore()
        drawContext.size = cachedSize
    }
}

internal fun onRootLayout(
    rootBounds: MutableState<Rect>,
    coordinate: LayoutCoordinates,
) {
    setRootBounds(rootBounds, coordinate.boundsInWindow())
}

internal fun SemanticsPropertyReceiver.applyHomeStyleActions(
    isOtherVehicleVisible: Boolean,
    paging: OtherVehicleHomePaging,
    pagingStyle: Int,
) {
    val actions = mutableListOf<CustomAccessibilityAction>()

    actions +=
        createNextStyleAction(
            isOtherVehicleVisible = isOtherVehicleVisible,
            paging = paging,
            pagingStyle = pagingStyle,
        )

    actions +=
        createPreviousStyleAction(
            isOtherVehicleVisible = isOtherVehicleVisible,
            paging = paging,
            pagingStyle = pagingStyle,
        )

    customActions = actions
}

private fun createNextStyleAction(
    isOtherVehicleVisible: Boolean,
    paging: OtherVehicleHomePaging,
    pagingStyle: Int,
): CustomAccessibilityAction =
    CustomAccessibilityAction(
        label = "切换下一种首页样式",
    ) {
        val isAnimating = isOtherVehicleVisible || paging.paging
        // While animating or paging, the action reports that it was not performed.
        if (isAnimating) return@CustomAccessibilityAction false

        val nextStyle =
            nextOtherVehicleHomeStyle(
                pagingStyle,
                true,
            )
        // When the computed style equals the current one, nothing advances and the action returns
        // false.
        val changed = nextStyle != pagingStyle
        if (changed) {
            paging.advance(true)
        }
        changed
    }

private fun createPreviousStyleAction(
    isOtherVehicleVisible: Boolean,
    paging: OtherVehicleHomePaging,
    pagingStyle: Int,
): CustomAccessibilityAction =
    CustomAccessibilityAction(
        label = "切换上一种首页样式",
    ) {
        val isAnimating = isOtherVehicleVisible || paging.paging
        if (isAnimating) return@CustomAccessibilityAction false

        val prevStyle =
            nextOtherVehicleHomeStyle(
                pagingStyle,
                false,
            )
        val changed = prevStyle != pagingStyle
        if (changed) {
            paging.advance(false)
        }
        changed
    }

private data class PagingDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val paging: OtherVehicleHomePaging,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before the paging reset, so the reset runs without a pause
        // callback attached.
        lifecycleOwner.lifecycle.removeObserver(observer)
        paging.reset(manual = true)
    }
}
