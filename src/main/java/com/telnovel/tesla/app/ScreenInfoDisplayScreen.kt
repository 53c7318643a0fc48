/*
 * Renders a settings screen where the user switches dashboard info items on or off and reorders
 * the inline items, with a live mock-up of the dashboard above the switches. Incoming settings are
 * copied into two pieces of local state: an editable preferences value and an observable list of
 * inline keys. Every toggle or move updates that state first, then passes a rebuilt snapshot to
 * `onUpdateSettings`. Order lists always go through `normalizeScreenInfoOrder`, so the preview,
 * the rows and `moveScreenInfoItem` each see every recognized key exactly once. Reordering works
 * by long-press drag on a handle or by accessibility actions, and both paths call the same move
 * callback.
 */
package com.telnovel.tesla.app

import android.text.format.DateFormat
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.ScreenInfoPreferences
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme
import kotlin.math.abs
import kotlin.math.min

/**
 * Keeps a local copy of the preferences so switches and the preview react at once, before the
 * caller sends back updated settings. A new `settings.screenInfo` from the caller overwrites that
 * local copy.
 */
@Composable
fun ScreenInfoDisplayScreen(
    settings: LocalSettingsSnapshot,
    onUpdateSettings: (LocalSettingsSnapshot) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val screenInfo = settings.screenInfo
    val persistedInlineOrder = normalizeScreenInfoOrder(screenInfo.inlineOrder)
    // Remembered once and then changed in place by `updateInfo`; only the `LaunchedEffect` below
    // pulls in later values of `screenInfo`.
    var editableScreenInfo by remember { mutableStateOf(screenInfo) }
    // A snapshot state list, so reordering recomposes the rows and the preview in place. It starts
    // from the normalized persisted order, not the raw one.
    val inlineOrder = remember { mutableStateListOf<String>().apply { addAll(persistedInlineOrder) } }
    val density = LocalDensity.current
    // Drag distance for one row step, converted to pixels for the current density; at density 2.0
    // this is 58 px, so a 120 px drag moves an item two rows.
    val reorderThresholdPx = with(density) { 29.dp.toPx() }
    val haptic = LocalHapticFeedback.current

    // Runs whenever the caller supplies different preferences, so the persisted value always wins
    // over local edits. The list is only rebuilt when its contents differ, which leaves an
    // unchanged order alone.
    LaunchedEffect(screenInfo) {
        editableScreenInfo = screenInfo
        if (inlineOrder != persistedInlineOrder) {
            inlineOrder.clear()
            inlineOrder.addAll(persistedInlineOrder)
        }
    }

    // Applies the change with a normalized inline order and persists it only if something changed.
    fun updateInfo(transform: (ScreenInfoPreferences) -> ScreenInfoPreferences) {
        // Normalizing here means the equality check and the persisted value both use a complete,
        // de-duplicated order.
        val updated = transform(editableScreenInfo).let {
            it.copy(inlineOrder = normalizeScreenInfoOrder(it.inlineOrder))
        }
        // No-op transforms, such as setting a switch to its current value or `withValue` with an
        // unrecognized key, stop here and never reach `onUpdateSettings`.
        if (updated == editableScreenInfo) return
        editableScreenInfo = updated
        onUpdateSettings(settings.copy(screenInfo = updated))
    }

    // Returns whether the order actually changed; the drag loop in the handle uses a false result
    // to stop stepping at the list ends.
    fun moveInlineItem(
        itemKey: String,
        deltaRows: Int,
    ): Boolean {
        // With order battery, altitude, clock, gear, range_achievement, moving clock by -1 gives
        // battery, clock, altitude, gear, range_achievement. Moving battery by -1 returns an equal
        // list, so the function reports false.
        val reordered = moveScreenInfoItem(inlineOrder, itemKey, deltaRows)
        if (reordered == inlineOrder) return false

        // The local list is replaced before persisting, so the keyed rows move in the same frame
        // as the gesture.
        inlineOrder.clear()
        inlineOrder.addAll(reordered)

        updateInfo { current -> current.copy(inlineOrder = reordered) }
        return true
    }

    val scrollState = rememberScrollState()
    MaodouScrollEdgeLayout(
        modifier = modifier.fillMaxSize(),
        scrollState = scrollState,
        navigationBar = {
            ScreenInfoNavigationBar(onBack = onBack)
        },
        content = {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(top = it)
                    .navigationBarsPadding()
                    .padding(top = 16.dp, bottom = 40.dp),
            ) {
                // Gets the live state list rather than the persisted order, so a drag is reflected
                // in the preview immediately.
                ScreenInfoPreview(
                    preferences = editableScreenInfo,
                    inlineOrder = inlineOrder,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )

                Spacer(Modifier.height(28.dp))

                Column(
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .maodouGlassCard(RoundedCornerShape(16.dp))
                        .padding(vertical = 8.dp),
                ) {
                    // The two card switches are fixed rows with no `reorderSpec`; only the inline
                    // items below can be reordered.
                    ScreenInfoSwitchRow(
                        title = "导航信息卡片",
                        checked = editableScreenInfo.navigationCard,
                        onCheckedChange = {
                            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                            updateInfo { current -> current.copy(navigationCard = it) }
                        },
                    )
                    ScreenInfoSwitchRow(
                        title = "音乐卡片",
                        checked = editableScreenInfo.musicCard,
                        onCheckedChange = {
                            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                            updateInfo { current -> current.copy(musicCard = it) }
                        },
                    )
                    // `key(key)` ties each row's composition, including its running drag gesture,
                    // to its item rather than to its index as rows swap places.
                    inlineOrder.forEach { key ->
                        key(key) {
                            ScreenInfoSwitchRow(
                                title = screenInfoTitle(key),
                                checked = editableScreenInfo.valueFor(key),
                                onCheckedChange = {
                                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                                    updateInfo { current -> current.withValue(key, it) }
                                },
                                reorderSpec = ScreenInfoReorderSpec(
                                    itemKey = key,
                                    title = screenInfoTitle(key),
                                    position = inlineOrder.indexOf(key),
                                    itemCount = inlineOrder.size,
                                    thresholdPx = reorderThresholdPx,
                                    onDragStarted = {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    },
                                    onMoveBy = { deltaRows ->
                                        val moved = moveInlineItem(
                                            itemKey = key,
                                            deltaRows = deltaRows,
                                        )
                                        if (moved) {
                                            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                                        }
                                        moved
                                    },
                                ),
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * A 44dp bar with the centered screen title and the back button pinned to the start edge.
 */
@Composable
private fun ScreenInfoNavigationBar(onBack: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(44.dp),
    ) {
        MaodouText(
            "仪表信息",
            modifier = Modifier.align(Alignment.Center),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        MaodouBackButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp),
        )
    }
}

/**
 * Draws a static mock of the dashboard. The two cards appear according to their flags, and the
 * bottom row shows only the enabled inline items, in the user's order.
 */
@Composable
private fun ScreenInfoPreview(
    preferences: ScreenInfoPreferences,
    inlineOrder: List<String>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Sample times follow the device's 12/24-hour setting, so the preview matches how the clock
    // would read.
    val is24HourFormat = DateFormat.is24HourFormat(context)
    val previewTime = if (is24HourFormat) "17:59" else "5:59PM"
    val navigationTime = if (is24HourFormat) "13:24" else "1:24PM"
    // `filter` keeps list order, so with battery, clock and altitude on and the default order, the
    // row shows battery, altitude, clock.
    val enabledInlineItems = inlineOrder.filter { preferences.valueFor(it) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(2.030303f)
            .clip(RoundedCornerShape(16.dp)),
    ) {
        Image(
            painter = painterResource(R.drawable.frosted_music_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // A 20% black scrim over the background image keeps the light preview text readable.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f)))

        if (preferences.navigationCard) {
            NavigationPreviewCard(
                navigationTime = navigationTime,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = 12.dp, y = 10.dp),
            )
        }
        if (preferences.musicCard) {
            MusicPreviewCard(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 10.dp, end = 12.dp),
            )
        }

        // `SpaceBetween` spreads the enabled items across the full width; with no items enabled
        // the row is simply empty.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            enabledInlineItems.forEach { key ->
                InlinePreviewItem(key = key, time = previewTime)
            }
        }
    }
}

/**
 * Sample navigation card with hard-coded text and a 68% battery reading; its 142x56dp size matches
 * the music card.
 */
@Composable
private fun NavigationPreviewCard(
    navigationTime: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .width(142.dp)
            .height(56.dp)
            .maodouGlassCard(RoundedCornerShape(7.dp), null),
    ) {
        MaodouText(
            navigationTime,
            modifier = Modifier.offset(x = 10.dp, y = 7.dp),
            color = MaodouColors.primaryText.copy(alpha = 0.9f),
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
        )
        MaodouText(
            "54分钟 4.7KM",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 7.dp, end = 10.dp),
            color = MaodouColors.primaryText.copy(alpha = 0.72f),
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, top = 23.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MaodouText(
                "广州塔",
                modifier = Modifier.weight(1f),
                color = MaodouColors.primaryText.copy(alpha = 0.72f),
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            BatteryPreviewIcon(
                level = 68,
                modifier = Modifier.width(22.dp).height(10.dp),
            )
            Spacer(Modifier.width(4.dp))
            MaodouText(
                "68%",
                color = MaodouColors.primaryText.copy(alpha = 0.72f),
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // A 2dp progress track; the inner bar fills 36% of its width to suggest route progress.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 10.dp, end = 10.dp, bottom = 8.dp)
                .fillMaxWidth()
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(MaodouColors.overlayBackground),
        ) {
            Box(
                Modifier
                    .fillMaxWidth(0.36f)
                    .height(2.dp)
                    .background(MaodouColors.primaryText),
            )
        }
    }
}

/**
 * Sample music card at the same 142x56dp size as the navigation card, with a circular cover image
 * and two text lines.
 */
@Composable
private fun MusicPreviewCard(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .width(142.dp)
            .height(56.dp)
            .maodouGlassCard(RoundedCornerShape(7.dp), null)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.human_nature_music_cover),
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            MaodouText(
                "Human Nature",
                color = MaodouColors.primaryText.copy(alpha = 0.9f),
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            MaodouText(
                "Michael Jackson",
                color = MaodouColors.primaryText.copy(alpha = 0.65f),
                fontSize = 8.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Maps each inline key to its sample content; the `when` has no `else`, so an unrecognized key
 * renders nothing.
 */
@Composable
private fun InlinePreviewItem(
    key: String,
    time: String,
) {
    when (key) {
        "battery" -> Row(verticalAlignment = Alignment.CenterVertically) {
            BatteryPreviewIcon(
                level = 76,
                modifier = Modifier.width(25.dp).height(11.dp),
            )
            Spacer(Modifier.width(5.dp))
            PreviewInlineText("586KM")
        }
        "gear" -> PreviewInlineText("P  R  N  D", alpha = 0.85f)
        "clock" -> PreviewInlineText(time)
        "range_achievement" -> PreviewInlineText("100%")
        "altitude" -> PreviewInlineText("128 m")
    }
}

/**
 * Shared text style for the inline preview items; only the alpha varies.
 */
@Composable
private fun PreviewInlineText(
    text: String,
    alpha: Float = 0.9f,
) {
    MaodouText(
        text,
        color = MaodouColors.primaryText.copy(alpha = alpha),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/**
 * Draws a battery outline, terminal nub and fill bar on a canvas, with the fill width proportional
 * to `level`.
 */
@Composable
private fun BatteryPreviewIcon(
    level: Int,
    modifier: Modifier = Modifier,
) {
    val activeColor = MaodouColors.primaryText.copy(alpha = 0.9f)
    Canvas(modifier = modifier) {
        // The icon geometry is defined in a 19.82 x 9.23077 box, scaled to fit and centered.
        val sourceWidth = 19.82f
        val sourceHeight = 9.23077f
        // Uses the smaller axis ratio so the aspect ratio is kept. For a 22x10 px canvas, 22/19.82
        // ≈ 1.11 and 10/9.23 ≈ 1.083, so the scale is 1.083, the drawn width is about 21.47, and
        // the x origin is about 0.26.
        val scale = min(size.width / sourceWidth, size.height / sourceHeight)
        val drawWidth = sourceWidth * scale
        val drawHeight = sourceHeight * scale
        val origin = Offset(
            x = (size.width - drawWidth) * 0.5f,
            y = (size.height - drawHeight) * 0.5f,
        )

        // The outline is inset by half its stroke width (0.346 is half of 0.692), so the stroke
        // stays inside the source box.
        drawRoundRect(
            color = activeColor,
            topLeft = origin + Offset(0.346154f * scale, 0.346154f * scale),
            size = Size(16.8462f * scale, 8.53846f * scale),
            cornerRadius = CornerRadius(1.5f * scale),
            style = Stroke(width = 0.692308f * scale),
        )
        // The small terminal nub sits just to the right of the body outline.
        drawRoundRect(
            color = activeColor,
            topLeft = origin + Offset(18.8969f * scale, 2.76897f * scale),
            size = Size(0.9231f * scale, 3.23077f * scale),
            cornerRadius = CornerRadius(0.46155f * scale),
        )

        val inset = 1.3847f * scale
        val maxFillWidth = 14.7692f * scale
        // Level is clamped to 0..100; a level of 68 gives a fill of 0.68 × 14.77 ≈ 10.04 source
        // units before scaling.
        val fillWidth = maxFillWidth * (level.coerceIn(0, 100) / 100f)
        // A zero level draws no fill at all.
        if (fillWidth > 0f) {
            // The corner radius is capped at half the fill width, so a very low level still draws
            // as a rounded sliver.
            drawRoundRect(
                color = activeColor,
                topLeft = origin + Offset(inset, 1.38449f * scale),
                size = Size(fillWidth, 6.46154f * scale),
                cornerRadius = CornerRadius(minOf(0.708f * scale, fillWidth * 0.5f)),
            )
        }
    }
}

/**
 * A 58dp settings row with title and switch. A drag handle is added at the start only when a
 * `reorderSpec` is given.
 */
@Composable
private fun ScreenInfoSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    reorderSpec: ScreenInfoReorderSpec? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(58.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (reorderSpec != null) {
            ScreenInfoReorderHandle(
                spec = reorderSpec,
                Modifier
                    .padding(start = 16.dp)
                    .width(42.dp),
            )
        }
        // The title takes the remaining width. It gets its own 16dp start padding only when there
        // is no handle, because the handle already carries that padding.
        MaodouText(
            title,
            Modifier
                .padding(start = if (reorderSpec == null) 16.dp else 0.dp)
                .weight(1f),
            MaodouColors.primaryText.copy(alpha = 0.8f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        ScreenInfoSwitch(
            modifier = Modifier.padding(end = 16.dp),
            checked = checked,
            label = title,
            onCheckedChange = onCheckedChange,
        )
    }
}

/**
 * An invisible, full-height touch target that turns a long-press drag into one-row moves and
 * offers move-up and move-down accessibility actions.
 */
@Composable
private fun ScreenInfoReorderHandle(
    spec: ScreenInfoReorderSpec,
    modifier: Modifier = Modifier,
) {
    // The gesture coroutine restarts only when `itemKey` changes, so it reads position, threshold
    // and callbacks through this state holder. That way it gets fresh values without restarting
    // mid-drag.
    val currentSpec = rememberUpdatedState(spec)
    val canMoveUp = spec.position > 0
    // Position 4 of 5 gives `0 until 4`, which excludes 4, so the last row cannot move down; a
    // position of -1 also fails both checks.
    val canMoveDown = spec.position in 0 until spec.itemCount - 1

    Spacer(
        modifier
            .height(58.dp)
            .pointerInput(spec.itemKey) {
                // Drag distance not yet turned into row moves. It is reset on every start, end and
                // cancel, so gestures never share leftover distance.
                var accumulatedDrag = 0f
                detectDragGesturesAfterLongPress(
                    onDragStart = {
                        accumulatedDrag = 0f
                        currentSpec.value.onDragStarted()
                    },
                    onDragEnd = {
                        accumulatedDrag = 0f
                    },
                    onDragCancel = {
                        accumulatedDrag = 0f
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        accumulatedDrag += dragAmount.y

                        // Move one row per threshold crossed; stop once the item can't move further.
                        while (abs(accumulatedDrag) >= currentSpec.value.thresholdPx) {
                            // A positive y means the finger moved down, which maps to a later
                            // position in the list.
                            val direction = if (accumulatedDrag > 0f) 1 else -1
                            // With a 58 px threshold and 130 px of downward drag, the loop moves
                            // twice (130 to 72 to 14) and keeps 14 px for the next event.
                            val moved = currentSpec.value.onMoveBy(direction)
                            if (!moved) {
                                // At a list end, any extra drag is discarded, so reversing
                                // direction responds right away instead of first unwinding that
                                // surplus.
                                accumulatedDrag = 0f
                                break
                            }
                            // Only one threshold's worth is removed, so a fast drag keeps its
                            // remainder for the next step.
                            accumulatedDrag -= direction * currentSpec.value.thresholdPx
                        }
                    },
                )
            }
            .semantics(mergeDescendants = false) {
                // The label combines the item title with a suffix that marks this element as the
                // item's sort control.
                contentDescription = "${spec.title}排序控件"
                // The state text reports a 1-based position, for example item 3 of 5.
                stateDescription = "第${spec.position + 1}项，共${spec.itemCount}项"
                // A move action is only offered when that direction is possible; each action moves
                // the item one row through the same `onMoveBy` used by dragging.
                customActions = buildList {
                    if (canMoveUp) {
                        add(
                            CustomAccessibilityAction("上移${spec.title}") {
                                spec.onMoveBy(-1)
                            },
                        )
                    }
                    if (canMoveDown) {
                        add(
                            CustomAccessibilityAction("下移${spec.title}") {
                                spec.onMoveBy(1)
                            },
                        )
                    }
                }
            },
    )
}

/**
 * A custom switch. The thumb animates between 2dp and 22dp: 51dp track minus 27dp thumb minus 2dp
 * margin leaves 22dp.
 */
@Composable
private fun ScreenInfoSwitch(
    checked: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 22.dp else 2.dp,
        label = "screen-info-switch-thumb",
    )
    // The whole track is clickable and reports the negated value. Merged semantics expose it as a
    // single switch with its label and an on/off state text.
    Box(
        modifier = modifier
            .width(51.dp)
            .height(31.dp)
            .clip(RoundedCornerShape(15.5.dp))
            .background(if (checked) MaodouColors.blueAccent else Color(0xFF39393D))
            .clickable(
                role = Role.Switch,
                onClick = { onCheckedChange(!checked) },
            )
            .semantics(mergeDescendants = true) {
                role = Role.Switch
                contentDescription = label
                stateDescription = if (checked) "已开启" else "已关闭"
            },
    ) {
        Box(
            modifier = Modifier
                .padding(start = thumbOffset, top = 2.dp)
                .size(27.dp)
                .background(Color.White, CircleShape),
        )
    }
}

/**
 * Keeps the first occurrence of each recognized key in its stored order, drops unknown keys and
 * duplicates, then appends any missing defaults. For example, clock, foo, clock, battery becomes
 * clock, battery, altitude, gear, range_achievement.
 */
internal fun normalizeScreenInfoOrder(rawOrder: List<String>): List<String> =
    buildList {
        rawOrder.forEach { key ->
            if (key in defaultScreenInfoInlineOrder && key !in this) {
                add(key)
            }
        }
        defaultScreenInfoInlineOrder.forEach { key ->
            if (key !in this) {
                add(key)
            }
        }
    }

/**
 * Moves one key by at most one position in normalized order. A larger `direction` is clamped to
 * ±1, so a value of 3 still moves just one step.
 */
internal fun moveScreenInfoItem(
    rawOrder: List<String>,
    itemKey: String,
    direction: Int,
): List<String> {
    val normalized = normalizeScreenInfoOrder(rawOrder)
    val currentIndex = normalized.indexOf(itemKey)
    // An unknown key or a zero direction returns the normalized list unchanged, which callers
    // treat as "no move".
    if (currentIndex < 0 || direction == 0) return normalized

    // Clamping to the list indices keeps the first item from moving up and the last from moving
    // down; the equality check below then reports no change.
    val targetIndex = (currentIndex + direction.coerceIn(-1, 1))
        .coerceIn(normalized.indices)
    if (currentIndex == targetIndex) return normalized

    return normalized.toMutableList().apply {
        // `removeAt` runs first, then insertion at the target. Moving index 1 down to 2 removes
        // it, shifting the next item to 1, and reinserts it at 2, which swaps the two.
        add(targetIndex, removeAt(currentIndex))
    }
}

/**
 * Display titles for the inline keys; an unrecognized key falls back to the raw key string.
 */
private fun screenInfoTitle(key: String): String =
    when (key) {
        "battery" -> "电池"
        "gear" -> "档位"
        "clock" -> "时间"
        "range_achievement" -> "续航达成率"
        "altitude" -> "海拔"
        else -> key
    }

/**
 * Reads the flag for an inline key; unrecognized keys read as off, so they never appear in the
 * preview row.
 */
private fun ScreenInfoPreferences.valueFor(key: String): Boolean =
    when (key) {
        "battery" -> battery
        "gear" -> gear
        "clock" -> clock
        "range_achievement" -> rangeAchievement
        "altitude" -> altitude
        else -> false
    }

/**
 * Returns a copy with one flag changed; an unrecognized key returns the same instance, which
 * `updateInfo` treats as no change.
 */
private fun ScreenInfoPreferences.withValue(
    key: String,
    enabled: Boolean,
): ScreenInfoPreferences =
    when (key) {
        "battery" -> copy(battery = enabled)
        "gear" -> copy(gear = enabled)
        "clock" -> copy(clock = enabled)
        "range_achievement" -> copy(rangeAchievement = enabled)
        "altitude" -> copy(altitude = enabled)
        else -> this
    }

/**
 * Defines the full set of recognized inline keys and the order used to fill gaps;
 * `normalizeScreenInfoOrder` drops anything outside this list.
 */
private val defaultScreenInfoInlineOrder = listOf(
    "battery",
    "altitude",
    "clock",
    "gear",
    "range_achievement",
)

private const val SCREEN_INFO_BATTERY = "battery"
private const val SCREEN_INFO_GEAR = "gear"
private const val SCREEN_INFO_CLOCK = "clock"
private const val SCREEN_INFO_RANGE_ACHIEVEMENT = "range_achievement"
private const val SCREEN_INFO_ALTITUDE = "altitude"

/**
 * Design-time preview with a mix of enabled and disabled items and no-op callbacks, so toggles and
 * drags only change local state.
 */
@Preview
@Composable
private fun ScreenInfoDisplayIosParityPreview() = MaodouTheme {
    ScreenInfoDisplayScreen(
        settings = LocalSettingsSnapshot(
            screenInfo = ScreenInfoPreferences(
                battery = true,
                gear = false,
                clock = true,
                rangeAchievement = false,
                altitude = true,
                navigationCard = true,
                musicCard = true,
                inlineOrder = defaultScreenInfoInlineOrder,
            ),
        ),
        onUpdateSettings = {},
        onBack = {},
    )
}
