/*
 * Renders the vehicle appearance screen in Jetpack Compose and picks a landscape or portrait
 * layout from the measured box shape. Portrait puts a vehicle preview at the top, an optional AI
 * wrap button, and an editor panel anchored to the bottom; landscape shows only the preview and an
 * exit button. The editor panel reads a VehicleAppearanceUiState: with no wrap category selected
 * it shows factory paint swatches and an HSV colour wheel, otherwise a paged two-column wrap grid.
 * Nothing here changes state directly; every user choice leaves through onAction as a
 * VehicleAppearanceAction. The wheel's bitmap and its touch mapping share one hue and saturation
 * convention, so a picked colour can be placed back on the wheel as a marker.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import com.telnovel.tesla.ui.components.MaodouGlassCard
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.model.VehicleWrap
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.io.File
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.lazy.LazyItemScope

// Switches between a landscape and a portrait layout by the box's size.
@Composable
internal fun VehicleAppearanceFeatureScreen(
    state: VehicleAppearanceUiState,
    onBack: () -> Unit,
    onAiWrap: (() -> Unit)? = null,
    onAction: (VehicleAppearanceAction) -> Unit,
    modifier: Modifier = Modifier,
    rendererContent: (@Composable (Modifier, Float, (() -> Unit)?) -> Unit)? = null,
    rendererManagesSnapshot: Boolean = false,
    landscapeRequested: Boolean = false,
    onLandscapeRequestedChange: (Boolean) -> Unit = {}
) {
    // Back is intercepted only while landscape is requested, so it clears the request; once the
    // flag is false the handler is disabled and back reaches the outer handlers.
    BackHandler(enabled = landscapeRequested) { onLandscapeRequestedChange(false) }
    // The lifecycle is captured here but read inside onLandscape when the tap happens, so the
    // resumed check reflects the state at that moment.
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    BoxWithConstraints(modifier.fillMaxSize()) {
        // The branch follows the measured box, not landscapeRequested, which only gates back
        // handling and repeat requests; a box whose width equals its height takes the portrait
        // branch.
        if (maxWidth > maxHeight) {
            LandscapeAppearanceContent(
                state = state,
                onExit = { onLandscapeRequestedChange(false) },
                onAction = onAction,
                rendererContent = rendererContent,
                rendererManagesSnapshot = rendererManagesSnapshot
            )
        } else {
            PortraitAppearanceContent(
                state = state,
                onBack = onBack,
                onAiWrap = onAiWrap,
                onLandscape = {
                    // Only request landscape once, and only while the screen is resumed.
                    if (!landscapeRequested && lifecycleOwner.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        onLandscapeRequestedChange(true)
                    }
                },
                onAction = onAction,
                rendererContent = rendererContent,
                rendererManagesSnapshot = rendererManagesSnapshot
            )
        }
    }
}

/**
 * Used as a divisor of the available width when sizing the portrait renderer; with 360dp of width
 * it gives about 648dp.
 */
private const val AppearanceReferenceAspectRatio = 0.5552486f

// Factory paint presets as ARGB colours.
internal val iosPaintPresets: List<FactoryPaintOption> = listOf(
    FactoryPaintOption("tesla-pearl-white", "珍珠白（多涂层）车漆", 0xFFF2F2F2),
    FactoryPaintOption("tesla-quicksilver", "快银车漆", 0xFFC7C7C7),
    FactoryPaintOption("tesla-stealth-gray", "星空灰车漆", 0xFF36363F),
    FactoryPaintOption("tesla-marine-blue", "海洋蓝车漆", 0xFF09234F),
    FactoryPaintOption("tesla-ultra-red", "烈焰红车漆", 0xFFA70000),
    FactoryPaintOption("tesla-diamond-black", "星钻黑车漆", 0xFF151515)
)

/**
 * These colours are read from MaodouColors once, when the file's top-level properties are
 * initialised, not on every composition.
 */
private val OverlayBackground: Color = MaodouColors.overlayBackground
private val SectionText: Color = MaodouColors.sectionHeaderText
private val SubtleBorder: Color = MaodouColors.subtleBorder
private val OptionBorder: Color = MaodouColors.vehicleOptionBorder

// Portrait layout: renderer area below a 56dp header row holding the back and expand buttons.
@Composable
private fun PortraitAppearanceContent(
    state: VehicleAppearanceUiState,
    onBack: () -> Unit,
    onAiWrap: (() -> Unit)?,
    onLandscape: () -> Unit,
    onAction: (VehicleAppearanceAction) -> Unit,
    rendererContent: (@Composable (Modifier, Float, (() -> Unit)?) -> Unit)?,
    rendererManagesSnapshot: Boolean,
) {
    // The header Row is emitted after the body, so it draws above the preview and the panel.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The body starts below the status bar plus the 56dp header row and ends above the
        // navigation bar; its maxHeight is the space left between them.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(top = 56.dp)
                .navigationBarsPadding(),
        ) {
            // The scope is handed over so the body can read maxWidth and maxHeight and use align
            // inside this BoxWithConstraints.
            PortraitAppearanceBody(
                onAiWrap = onAiWrap,
                state = state,
                onAction = onAction,
                rendererContent = rendererContent,
                rendererManagesSnapshot = rendererManagesSnapshot,
                onLandscape = onLandscape,
                boxScope = this,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp)
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MaodouBackButton(onClick = onBack)
            Spacer(Modifier.weight(1f))
            AppearanceExpandButton(onClick = onLandscape)
        }
    }
}

@Composable
private fun PortraitAppearanceBody(
    onAiWrap: (() -> Unit)?,
    state: VehicleAppearanceUiState,
    onAction: (VehicleAppearanceAction) -> Unit,
    rendererContent: (@Composable (Modifier, Float, (() -> Unit)?) -> Unit)?,
    rendererManagesSnapshot: Boolean,
    onLandscape: () -> Unit,
    boxScope: BoxWithConstraintsScope,
) {
    val onGenerateWrap = onAiWrap
    with(boxScope) {
        val bottomInset = 20.dp
        // 52dp equals the 40dp AI button plus its 12dp gap above the panel, so the preview stays
        // clear of the button; without the button nothing is reserved.
        val topReservedHeight = if (onGenerateWrap != null) 52.dp else 0.dp
        val reservedPreviewHeight = 120.dp
        val minPreviewHeight = 0.dp
        // 编辑面板高度随宽度增长，但至少给预览留出 reservedPreviewHeight
        val desiredPanelHeight = maxWidth * 0.75f + 111.dp
        // Example with 360dp width, 700dp height and the AI button: desired 270 + 111 = 381dp, cap
        // 700 - 20 - 52 - 120 = 508dp, so the panel is 381dp. At 150dp height the cap is negative,
        // is raised to 0, and the panel collapses.
        val panelHeight = minOf(
            desiredPanelHeight,
            maxOf(
                maxHeight - bottomInset - topReservedHeight - reservedPreviewHeight,
                minPreviewHeight,
            ),
        )
        // Takes whatever the panel leaves: 700 - 20 - 381 - 52 = 247dp in the example above, and
        // 78dp when the 150dp box collapses the panel.
        val previewHeight =
            (maxHeight - bottomInset - panelHeight - topReservedHeight)
                .coerceAtLeast(minPreviewHeight)
        // With 360dp width and 700dp height this is min(700, about 648) = about 648dp.
        val rendererWidth = minOf(maxHeight, maxWidth / AppearanceReferenceAspectRatio)
        // 预览区变矮时放大渲染，让车身仍然填满预览
        val rendererZoomFactor = if (previewHeight > 0.dp) {
            (rendererWidth / previewHeight).coerceIn(1f, 4f)
        } else {
            // Covers a preview that has collapsed to zero height, where the division has no finite
            // result. Otherwise the 648dp and 247dp example gives about 2.62, and any result is
            // clamped to 1 to 4.
            1f
        }

        // Kept per onAction so the retry lambda keeps the same identity across recompositions
        // while onAction is unchanged.
        val onRetry = remember(onAction) {
            { onAction(VehicleAppearanceAction.RetryRenderer) }
        }
        // The preview is not aligned, so it sits at the top of the box. clipToBounds keeps the
        // scaled renderer or snapshot from drawing over the panel below it.
        VehiclePreview(
            state = state,
            modifier = Modifier
                .fillMaxWidth()
                .height(previewHeight)
                .clipToBounds(),
            onRetry = onRetry,
            rendererContent = rendererContent,
            rendererManagesSnapshot = rendererManagesSnapshot,
            presentationScale = rendererZoomFactor,
            onPreviewTap = onLandscape,
        )

        // The Row is aligned to the bottom, then lifted by panelHeight + 20dp + 12dp, so its
        // bottom edge sits 12dp above the panel; with a 381dp panel the lift is 413dp.
        if (onGenerateWrap != null) {
            // “AI 生成车衣”入口，悬浮在编辑面板上方
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = -(panelHeight + bottomInset + 12.dp))
                    .height(40.dp)
                    .maodouGlassCard(RoundedCornerShape(20.dp))
                    .clickable(
                        role = Role.Button,
                        onClick = onGenerateWrap,
                    )
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.car_side),
                    contentDescription = null,
                    modifier = Modifier.size(width = 35.dp, height = 16.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
                MaodouText(
                    text = "AI 生成车衣",
                    fontSize = 13.sp,
                    color = Color.White,
                )
            }
        }

        // The panel is anchored 20dp above the bottom and given the computed height.
        // isPreviewExpanded is false, so the wheel uses the 0.94 scale.
        AppearanceEditorPanel(
            state = state,
            onAction = onAction,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(
                    start = 16.dp,
                    end = 16.dp,
                    bottom = bottomInset,
                )
                .fillMaxWidth()
                .height(panelHeight),
            isPreviewExpanded = false,
        )
    }
}

@Composable
private fun AppearanceExpandButton(onClick: () -> Unit) {
    Canvas(
        modifier = Modifier
            .size(44.dp)
            .maodouGlassCard(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "横屏展示" },
    ) {
        // Each arrow is a corner 8dp from the centre made of two 6dp legs, which run from the 2dp
        // tick to the 8dp offset, plus a diagonal back to the 2dp point.
        val stroke = 2.dp.toPx()
        val centre = Offset(size.width / 2f, size.height / 2f)
        val outerOffset = 8.dp.toPx()
        val tick = 2.dp.toPx()
        val strokeColor = MaodouColors.navigationBackIcon
        // 指向左上角的箭头
        drawLine(strokeColor, centre + Offset(-outerOffset, -tick), centre + Offset(-outerOffset, -outerOffset), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(strokeColor, centre + Offset(-outerOffset, -outerOffset), centre + Offset(-tick, -outerOffset), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(strokeColor, centre + Offset(-outerOffset, -outerOffset), centre + Offset(-tick, -tick), strokeWidth = stroke, cap = StrokeCap.Round)
        // 指向右下角的箭头
        drawLine(strokeColor, centre + Offset(tick, tick), centre + Offset(outerOffset, outerOffset), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(strokeColor, centre + Offset(outerOffset, outerOffset), centre + Offset(outerOffset, tick), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(strokeColor, centre + Offset(outerOffset, outerOffset), centre + Offset(tick, outerOffset), strokeWidth = stroke, cap = StrokeCap.Round)
    }
}

// Landscape appearance layout, the vehicle preview with its static snapshot
// fallback, and the render-phase status messages.
@Composable
private fun LandscapeAppearanceContent(
    state: VehicleAppearanceUiState,
    onExit: () -> Unit,
    onAction: (VehicleAppearanceAction) -> Unit,
    rendererContent: (@Composable (Modifier, Float, (() -> Unit)?) -> Unit)?,
    rendererManagesSnapshot: Boolean
) {
    // The back button is emitted after the preview so it stays on top. The preview gets a fixed
    // 2.9 scale and no onPreviewTap, so the renderer receives null for its tap callback.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        VehiclePreview(
            state = state,
            modifier = Modifier.fillMaxSize(),
            onRetry = { onAction(VehicleAppearanceAction.RetryRenderer) },
            rendererContent = rendererContent,
            rendererManagesSnapshot = rendererManagesSnapshot,
            presentationScale = 2.9f
        )
        MaodouBackButton(
            contentDescription = "退出横屏",
            onClick = onExit,
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 16.dp, top = 16.dp)
        )
    }
}

@Composable
private fun VehiclePreview(
    state: VehicleAppearanceUiState,
    modifier: Modifier,
    onRetry: () -> Unit,
    rendererContent: (@Composable (Modifier, Float, (() -> Unit)?) -> Unit)?,
    rendererManagesSnapshot: Boolean,
    presentationScale: Float,
    onPreviewTap: (() -> Unit)? = null
) {
    // The renderer is composed first, so the snapshot Image drawn after it covers the renderer
    // whenever the condition below holds.
    Box(modifier, contentAlignment = Alignment.Center) {
        val staticSnapshotModifier = Modifier.fillMaxSize()
        rendererContent?.invoke(staticSnapshotModifier, presentationScale, onPreviewTap)
        // Show the static snapshot unless a renderer is present and either manages it or is ready.
        if (rendererContent == null || (!rendererManagesSnapshot && state.renderPhase != VehicleRenderPhase.READY)) {
            // Cases: with no renderer the snapshot always shows; with a renderer that doesn't
            // manage snapshots it shows during PREPARING, UNAVAILABLE and ERROR and hides at
            // READY; a renderer that manages snapshots never gets one here.
            Image(
                painter = painterResource(R.drawable.vehicle_appearance_default_snapshot),
                contentDescription = "车辆外观静态占位图",
                modifier = staticSnapshotModifier
                    .appearanceSnapshotTap(onPreviewTap)
                    .graphicsLayer {
                        // graphicsLayer scales around the layer centre by default, so a 2.9 scale
                        // enlarges the snapshot in place and the parent's clip trims the overflow.
                        scaleX = presentationScale
                        scaleY = presentationScale
                    },
                contentScale = ContentScale.Fit
            )
        }
        // PREPARING and READY add no overlay. UNAVAILABLE shows a pill with no action. ERROR shows
        // a pill whose action calls onRetry. A non-null renderMessage replaces the default title
        // in both pills.
        when (state.renderPhase) {
            VehicleRenderPhase.PREPARING -> Unit
            VehicleRenderPhase.READY -> Unit
            VehicleRenderPhase.UNAVAILABLE -> {
                StatusPill(
                    title = state.renderMessage ?: "当前显示静态车辆预览",
                    detail = "Android 实时 3D 渲染器尚未接入",
                    action = null,
                    onAction = {}
                )
            }
            VehicleRenderPhase.ERROR -> {
                StatusPill(
                    title = state.renderMessage ?: "车辆模型加载失败",
                    detail = null,
                    action = "重试",
                    onAction = onRetry
                )
            }
        }
    }
}


// Leading chip of the category strip: selected while no wrap category is chosen,
// and clears the wrap category when clicked.
internal fun LazyListScope.categoryStripItem(
    state: VehicleAppearanceUiState,
    dispatch: (VehicleAppearanceAction) -> Unit,
) {
    // The click lambda is remembered inside the item, keyed on dispatch, so it keeps its identity
    // while dispatch is unchanged.
    item {
        CategoryChip(
            label = "颜色",
            selected = state.selectedWrapCategoryId == null,
            onClick = remember(dispatch) { { dispatch(VehicleAppearanceAction.SelectWrapCategory(null)) } },
        )
    }
}

@Composable
private fun CategoryChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A selected chip uses lightBackground for both its fill and its border, so the border blends
    // into the fill; unselected chips get the subtle border instead.
    val background = if (selected) MaodouColors.lightBackground else OverlayBackground
    val foreground = if (selected) MaodouColors.darkText else MaodouColors.primaryText
    Box(
        modifier = Modifier
            .height(32.dp)
            .widthIn(min = 58.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(background)
            .border(0.33.dp, if (selected) MaodouColors.lightBackground else SubtleBorder, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(
            label,
            color = foreground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                lineHeight = 16.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

@Composable
private fun ColorEditor(
    state: VehicleAppearanceUiState,
    onAction: (VehicleAppearanceAction) -> Unit,
    modifier: Modifier,
    wheelScale: Float = 0.94f,
) {
    // A fixed 52dp swatch row sits on top, and the wheel area takes all remaining height through
    // weight(1f).
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // A swatch counts as selected only when customPaintArgb equals its argb exactly; any
            // difference, including in the alpha bits, leaves every swatch unselected.
            state.factoryPaints.forEach { paint ->
                val selected = state.customPaintArgb == paint.argb
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(role = Role.Button) {
                            // Only the paint id is dispatched; the state holder turns it into a
                            // colour.
                            onAction(VehicleAppearanceAction.SelectFactoryPaint(paint.id))
                        }
                        .semantics(mergeDescendants = false) {
                            contentDescription = paint.displayName
                            this.selected = selected
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .then(
                                if (selected) {
                                    Modifier.border(2.dp, MaodouColors.primaryText, CircleShape)
                                } else {
                                    Modifier
                                }
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(Color(paint.argb.toInt()))
                                .border(1.dp, OptionBorder, CircleShape),
                        )
                    }
                }
            }
        }

        // propagateMinConstraints is false, so the wheel can be smaller than this box and is
        // centred in it.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            colorEditorContent(state, onAction, wheelScale)
        }
    }
}


@Composable
private fun BoxWithConstraintsScope.colorEditorContent(
    state: VehicleAppearanceUiState,
    onAction: (VehicleAppearanceAction) -> Unit,
    pickerScale: Float,
) {
    // True only when the custom colour matches none of the presets; the wheel marker appears only
    // then, so a preset colour is shown by its swatch ring alone.
    val source = state.factoryPaints.none { it.argb == state.customPaintArgb }
    val select = remember(onAction) { { value: Long -> onAction(VehicleAppearanceAction.SelectCustomPaint(value)) } }
    // The wheel is a square sized from the smaller side; a 328dp by 200dp box at scale 0.94 gives
    // 188dp.
    VehicleColorWheel(state.customPaintArgb, source, select, Modifier.size(minOf(maxWidth, maxHeight) * pickerScale))
}

/** Paint wheel panel that reports the chosen colour as ARGB. */
@Composable
fun GenericVehiclePaintColorPanel(argb: Long, onColor: (Long) -> Unit, modifier: Modifier = Modifier) {
    // The editor is built from a state holding only this colour; the dispatch below turns its
    // actions back into plain ARGB values.
    val state = VehicleAppearanceUiState(customPaintArgb = argb)
    // SelectFactoryPaint looks the id up in state.factoryPaints and does nothing if it is absent;
    // SelectCustomPaint passes its value straight through; every other action is dropped.
    val dispatch: (VehicleAppearanceAction) -> Unit = remember(state, onColor) { { action ->
        when (action) {
            is VehicleAppearanceAction.SelectFactoryPaint -> state.factoryPaints.find { it.id == action.paintId }?.argb?.let(onColor)
            is VehicleAppearanceAction.SelectCustomPaint -> onColor(action.argb)
            else -> Unit
        }
    } }
    ColorEditor(state, dispatch, modifier, 1f)
}

@Composable
fun VehicleColorWheel(
    argb: Long,
    indicatorVisible: Boolean,
    onColor: (Long) -> Unit,
    modifier: Modifier = Modifier,
    onEditingFinished: ((Long) -> Unit)? = null,
) {
    // Recomputed on each composition from argb, so the marker follows the caller's value rather
    // than the last touch.
    val initialHsv = FloatArray(3).also { values -> android.graphics.Color.colorToHSV(argb.toInt(), values) }
    // The gesture handlers below are keyed on Unit and never restart, so they read these holders
    // to reach the current callbacks and the current argb.
    val onColorState = rememberUpdatedState(onColor)
    val onEditingFinishedState = rememberUpdatedState(onEditingFinished)
    val argbState = rememberUpdatedState(argb)
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        val sizePx = with(density) {
            minOf(maxWidth, maxHeight).roundToPx()
        }.coerceAtLeast(1)
        // The bitmap is rebuilt only when the pixel size changes; each build fills side² pixels,
        // e.g. 360000 for a 600px wheel.
        val bitmap = remember(sizePx) { vehiclePaintWheelBitmap(sizePx).asImageBitmap() }
        val wheelSemantics = Modifier
            .fillMaxSize()
            .semantics(mergeDescendants = false) { contentDescription = "车漆颜色盘" }
        // A tap sends the same picked colour to onColor and to onEditingFinished.
        val tapGesture = remember(onColorState, onEditingFinishedState) {
            PointerInputEventHandler {
                detectTapGestures { position ->
                    val picked = wheelArgbAt(position, size)
                    onColorState.value(picked)
                    onEditingFinishedState.value?.invoke(picked)
                }
            }
        }
        // Each drag move reports a colour. onDragEnd passes argbState.value, the argb most
        // recently given to this composable, so it carries the dragged colour only once the caller
        // has fed that colour back in.
        val dragGesture = remember(argbState, onColorState, onEditingFinishedState) {
            PointerInputEventHandler {
                detectDragGestures(
                    onDragEnd = { onEditingFinishedState.value?.invoke(argbState.value) },
                ) { change, _ ->
                    change.consume()
                    // Consuming the change marks the move as handled, so handlers further down do
                    // not act on it as well.
                    onColorState.value(wheelArgbAt(change.position, size))
                }
            }
        }
        // Tap and drag are separate pointerInput blocks, each keyed on Unit, so both stay
        // installed across recompositions.
        val gestureModifier = wheelSemantics
            .pointerInput(Unit, tapGesture)
            .pointerInput(Unit, dragGesture)
        Canvas(gestureModifier) {
            // The marker lies at radius × saturation along the hue angle, the same convention
            // wheelArgbAt uses. Pure red 0xFFFF0000 has hue 0 and saturation 1, so it lands on the
            // right edge.
            val radius = min(size.width, size.height) / 2f
            drawImage(bitmap)
            val angle = Math.toRadians(initialHsv[0].toDouble())
            val markerPosition = Offset(center.x + radius * initialHsv[1] * cos(angle).toFloat(), center.y + radius * initialHsv[1] * sin(angle).toFloat())
            // The wheel only holds fully bright colours, so a colour is marked only when its value
            // is at least 0.98; 0xFF36363F has a value of about 0.25 and gets no marker.
            if (indicatorVisible && initialHsv[2] >= 0.98f) {
                drawCircle(MaodouColors.primaryText, 8.dp.toPx(), markerPosition, style = Stroke(2.dp.toPx()))
            }
        }
    }
}

// Maps a point on the wheel to a fully bright colour: angle gives the hue, distance from the centre the saturation.
private fun wheelArgbAt(position: Offset, size: IntSize): Long {
    // The 1-pixel floor keeps the saturation division finite on an empty size.
    val radius = (min(size.width, size.height) / 2f).coerceAtLeast(1f)
    val dx = position.x - size.width / 2f
    val dy = position.y - size.height / 2f
    // atan2 works in screen coordinates with y pointing down, so hue grows clockwise: right of
    // centre is 0 and below is 90. Adding 360 before the modulo turns the -90 of a point above the
    // centre into 270.
    val hue = (Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 360f) % 360f
    // Clamping means a drag that leaves the circle keeps returning the edge colour at that angle.
    val saturation = (hypot(dx, dy) / radius).coerceIn(0f, 1f)
    // HSVToColor returns a signed Int; red is -65536, and toLong sign-extends it. The mask keeps
    // only 32 bits, giving 0xFFFF0000, the same form as the preset literals.
    return android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, 1f)).toLong() and 0xFFFFFFFFL
}

/**
 * Builds the wheel pixel by pixel at full HSV value: the angle selects the hue, and the distance
 * from the centre blends from white to the pure hue. Pixels outside the radius stay 0, which is
 * fully transparent in ARGB_8888.
 */
private fun vehiclePaintWheelBitmap(side: Int): Bitmap {
    val pixels = IntArray(side * side)
    val center = (side - 1) / 2.0
    val radius = side / 2.0
    for (y in 0 until side) {
        for (x in 0 until side) {
            val dx = x - center
            val dy = y - center
            val distance = sqrt(dx * dx + dy * dy)
            if (distance > radius) continue
            // Maps the angle to 0 to under 6. Below the centre atan2 is π/2, giving 0.25 × 6 =
            // 1.5: sector 1 with f = 0.5, so r = 0.5, g = 1, b = 0, the same hue 90 that
            // wheelArgbAt reports there.
            val h = ((atan2(dy, dx) / (2.0 * PI) + 1.0) % 1.0) * 6.0
            val sector = floor(h).toInt()
            val f = h - sector
            val saturation = distance / radius
            // The three tables ramp each channel linearly between sectors; sector 0 goes from red
            // to yellow as g rises with f.
            val r = when (sector) {
                0 -> 1.0; 1 -> 1.0 - f; 2 -> 0.0; 3 -> 0.0; 4 -> f; 5 -> 1.0; else -> 0.0
            }
            val g = when (sector) {
                0 -> f; 1 -> 1.0; 2 -> 1.0; 3 -> 1.0 - f; 4 -> 0.0; else -> 0.0
            }
            val b = when (sector) {
                0 -> 0.0; 1 -> 0.0; 2 -> f; 3 -> 1.0; 4 -> 1.0; 5 -> 1.0 - f; else -> 0.0
            }
            // Blends each channel toward white: at the centre saturation is 0 and every channel is
            // 255; at the edge the channel is 255 × value. Halfway out, a value of 0.5 gives 191.
            fun channel(value: Double) =
                (255.0 * (1.0 - saturation * (1.0 - value))).roundToInt()
            pixels[y * side + x] = android.graphics.Color.rgb(
                channel(r),
                channel(g),
                channel(b),
            )
        }
    }
    // The pixels are read row by row with a stride of side, matching the y * side + x index used
    // above.
    return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
}

/**
 * Uses the same hue and saturation mapping as wheelArgbAt, but from integer width and height and
 * without a floor on the radius, and hands the masked colour to onColor.
 */
internal fun selectWheelColor(position: Offset, width: Int, height: Int, onColor: (Long) -> Unit) {
    val x = position.x - width / 2f
    val y = position.y - height / 2f
    val radius = minOf(width, height) / 2f
    val saturation = (sqrt(x * x + y * y) / radius).coerceIn(0f, 1f)
    val hue = ((Math.toDegrees(atan2(y.toDouble(), x.toDouble())) + 360.0) % 360.0).toFloat()
    onColor(android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, 1f)).toLong() and 0xffff_ffffL)
}

@Composable
private fun WrapEditor(
    state: VehicleAppearanceUiState,
    onAction: (VehicleAppearanceAction) -> Unit,
    modifier: Modifier,
    landscape: Boolean = false,
) {
    // The grid state is remembered across recompositions, and the effect below restarts whenever
    // any of its keys changes.
    val wrapGridState = rememberLazyGridState()
    // Requests the next page once the grid shows one of its last four items.
    LaunchedEffect(
        wrapGridState,
        state.selectedWrapCategoryId,
        state.nextWrapCursor,
        state.loadingMoreWraps,
        state.wrapPaginationError,
        state.savePhase,
    ) {
        // While any of these holds the effect returns without collecting, so no page is requested;
        // when the flag clears, the key change restarts the effect.
        if (state.nextWrapCursor == null ||
            state.loadingMoreWraps ||
            state.wrapPaginationError != null ||
            state.savePhase == AppearanceSavePhase.SAVING
        ) {
            return@LaunchedEffect
        }
        // With 20 items and a last visible index of 16, 16 ≥ 20 - 4 gives true; an empty grid
        // gives false. distinctUntilChanged sends only changes, so one request goes out per move
        // into the near-end zone, and a restarted effect fires again if the grid is still near the
        // end.
        snapshotFlow {
            val info = wrapGridState.layoutInfo
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            info.totalItemsCount > 0 && lastVisible >= info.totalItemsCount - 4
        }
            .distinctUntilChanged()
            .collect { nearEnd -> if (nearEnd) onAction(VehicleAppearanceAction.LoadMoreWraps) }
    }
    // The empty message appears only when nothing is pending; while loading or after an error an
    // empty grid still shows with its footer.
    if (state.wraps.isEmpty() && !state.loadingMoreWraps && state.wrapPaginationError == null) {
        CenterPanelMessage("该分类暂无车衣", modifier = modifier)
        return
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the grid all the space above the 28dp footer row.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .maodouScrollEdge(wrapGridState, 0.dp),
            state = wrapGridState,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items are keyed by wrap id, so ids must be unique, since lazy grids reject duplicate
            // keys.
            items(
                state.wraps,
                key = { it.id },
            ) { wrap ->
                val selected = state.selectedWrapId == wrap.id
                val downloading = state.downloads[wrap.id] is AssetDownloadState.Downloading
                val thumbPath = state.thumbnailPaths[wrap.id]
                // The click lambda is remembered per wrap and onAction.
                val onClick = remember(onAction, wrap) { { onAction(VehicleAppearanceAction.SelectWrap(wrap.id)) } }
                WrapCell(wrap, selected, downloading, thumbPath, landscape, onClick)
            }
        }
        when {
            // Loading takes priority over an error, and each footer is 28dp tall.
            state.loadingMoreWraps -> CenterPanelMessage("加载中…", modifier = Modifier.height(28.dp))
            state.wrapPaginationError != null -> AppearanceRetryMessage(
                onRetry = { onAction(VehicleAppearanceAction.RetryWrapPage) },
                modifier = Modifier.height(28.dp),
            )
        }
    }
}

// One vehicle wrap tile: shows the wrap thumbnail if it can be loaded, otherwise the
// wrap name, with a loading sweep drawn over the whole tile.
@Composable
private fun WrapCell(
    wrap: VehicleWrap,
    selected: Boolean,
    loading: Boolean,
    thumbnailPath: String?,
    landscape: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // Landscape tiles use a width-to-height ratio below 1, so they are taller than wide; other
    // tiles are square.
    val aspect = if (landscape) 0.84745765f else 1f
    Box(
        modifier =
            Modifier
                .aspectRatio(aspect)
                .clip(shape)
                .background(Color.Transparent)
                .border(if (selected) 2.dp else 0.33.dp, if (selected) MaodouColors.lightBackground else OptionBorder, shape)
                .clickable(
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics(mergeDescendants = false) {
                    contentDescription = wrap.name
                    this.selected = selected
                },
        contentAlignment = Alignment.Center,
    ) {
        // Decoded once per path; a missing or unreadable file falls back to the name text.
        val imageBitmap =
            remember(thumbnailPath) {
                thumbnailPath?.let { path ->
                    if (File(path).isFile) {
                        // The file is decoded on the composing thread when the path first appears
                        // or changes; decodeFile returns null for a file it cannot decode.
                        BitmapFactory.decodeFile(path)?.asImageBitmap()
                    } else {
                        null
                    }
                }
            }
        if (imageBitmap != null) {
            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            MaodouText(
                wrap.name,
                modifier = Modifier.padding(8.dp),
                color = SectionText,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // The sweep is emitted last, so it draws over both the thumbnail and the name, at the full
        // tile size.
        WrapLoadingSweep(loading, Modifier.matchParentSize())
    }
}


// Draws a looping sweep highlight over its content, driven by an animated progress value;
// the effect loops the progress while loading and lets it run out once loading ends.
@Composable
private fun WrapLoadingSweep(loading: Boolean, modifier: Modifier) {
    // Starts at 1, a value that is never drawn, so idle tiles show no highlight.
    val sweep = remember { Animatable(1f) }
    LaunchedEffect(loading) {
        // The scale comes from the coroutine context; when it is absent it is null, and the loop
        // runs normally.
        val scale = coroutineContext[MotionDurationScale]
        if (!loading) {
            // Runs the rest of the sweep at the same speed: from 0.6 the remaining 0.4 × 900 takes
            // 360ms, and from the parked 0.5 it takes 450ms.
            if (sweep.value < 1f) {
                sweep.animateTo(
                    1f,
                    animationSpec = tween(((1f - sweep.value) * 900).roundToInt(), easing = LinearEasing),
                )
            }
            return@LaunchedEffect
        }
        // With animations disabled, park the highlight in the middle instead of looping.
        if (scale?.scaleFactor == 0f) {
            sweep.snapTo(0.5f)
            return@LaunchedEffect
        }
        // Each pass takes 900ms from top to bottom. The loop ends only if animations get disabled
        // during a pass, or when the effect is cancelled because loading changed.
        sweep.snapTo(0f)
        while (true) {
            sweep.animateTo(1f, animationSpec = tween(900, easing = LinearEasing))
            if (scale?.scaleFactor == 0f) {
                break
            }
            sweep.snapTo(0f)
        }
        // After that break the highlight is parked in the middle, the same as with animations
        // already off.
        sweep.snapTo(0.5f)
    }
    Box(
        modifier = modifier.drawWithCache {
            // drawWithCache rebuilds the brush only when the size changes, so its gradient always
            // spans the current height.
            val highlight = Brush.verticalGradient(
                colorStops = *arrayOf(
                    0f to Color.Transparent,
                    0.24f to Color.White.copy(alpha = 0.10f),
                    0.50f to Color.White.copy(alpha = 0.42f),
                    0.76f to Color.White.copy(alpha = 0.10f),
                    1f to Color.Transparent,
                ),
                startY = 0f,
                endY = size.height,
            )
            onDrawBehind {
                // The value is read in the draw phase, so each animation frame only redraws the
                // tile and does not recompose it.
                val progress = sweep.value
                if (progress in 0f..<1f) {
                    // Progress 0 shifts the gradient a full height above the tile, 0.5 covers it
                    // exactly, and 0.25 gives -0.5 × height.
                    val sweepY = (progress * 2f - 1f) * size.height
                    translate(top = sweepY) {
                        drawRect(highlight)
                    }
                }
            }
        },
    )
}


// Action area of the appearance screen: an optional status message row followed by
// the apply button and, for a non-original wrap category, the save-to-photos button.
@Composable
private fun AppearanceActions(
    state: VehicleAppearanceUiState,
    onAction: (VehicleAppearanceAction) -> Unit,
) {
    // Null when the selected id isn't among the loaded wraps; prepared is then null as well.
    val wrap: VehicleWrap? = state.wraps.firstOrNull { it.id == state.selectedWrapId }
    val prepared = wrap?.let { state.preparedWraps[it.id] }
    val canApply = VehicleAppearancePolicy.canApply(
        state.persistenceAvailable,
        state.renderPhase == VehicleRenderPhase.READY,
        wrap,
        prepared,
        state.selectedWrapCategoryId == null,
        state.savePhase == AppearanceSavePhase.SAVING,
    )
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Priority: denied photo permission, then a save error with its message or a default, then
        // any transient message.
        val message = when {
            state.photoPermission == PhotoAddPermissionState.DENIED -> "无相册权限，请在设置中开启"
            state.savePhase == AppearanceSavePhase.ERROR -> state.saveErrorMessage ?: "保存失败"
            state.transientMessage != null -> state.transientMessage
            else -> null
        }
        if (message != null) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                MaodouText(
                    text = message,
                    modifier = Modifier.weight(1f),
                    color = SectionText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The settings link appears only while photo permission is denied.
                if (state.photoPermission == PhotoAddPermissionState.DENIED) {
                    MaodouText(
                        text = "打开设置",
                        modifier = Modifier
                            .clickable { onAction(VehicleAppearanceAction.OpenAppSettings) }
                            .padding(4.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Apply is enabled from the policy result; a disabled button keeps its place and only
            // fades.
            ActionButton(
                "应用",
                canApply,
                Modifier.weight(1f),
                { onAction(VehicleAppearanceAction.ApplySelection) },
            )
            // Save appears only while a wrap category is selected, and is enabled when the
            // selected wrap is loaded, has a prepared entry, and no save is running.
            if (state.selectedWrapCategoryId != null) {
                ActionButton(
                    "保存",
                    wrap != null && prepared != null && state.savePhase != AppearanceSavePhase.SAVING,
                    Modifier.weight(1f),
                    { wrap?.let { onAction(VehicleAppearanceAction.SaveWrapToPhotos(it.id)) } },
                )
            }
        }
    }
}


@Composable
private fun ActionButton(label: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A disabled button is drawn at 0.42 alpha and its clickable is disabled, so taps do nothing.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .alpha(if (enabled) 1f else 0.42f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaodouColors.lightBackground)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(label, color = MaodouColors.darkText, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, style = TextStyle(fontFamily = MaodouFonts.text, lineHeight = 24.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)))
    }
}

@Composable
private fun StatusPill(title: String, detail: String? = null, action: String? = null, onAction: () -> Unit = {}) {
    // The action text is clickable only when an action label is given; the default onAction does
    // nothing.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaodouColors.appearanceLoadingBackground)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MaodouText(title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        if (detail != null) {
            MaodouText(detail, color = SectionText, fontSize = 10.sp, textAlign = TextAlign.Center)
        }
        if (action != null) {
            MaodouText(action, modifier = Modifier.clickable(onClick = onAction).padding(4.dp), color = Color.White, fontSize = 12.sp)
        }
    }
}


@Composable
private fun CenterPanelMessage(
    text: String,
    loading: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The spinner and its 8dp gap appear only when loading is true.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        }
        MaodouText(
            text = text,
            modifier = Modifier.padding(top = if (loading) 8.dp else 0.dp),
            color = SectionText,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun AppearanceRetryMessage(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The clickable covers the whole message, so a tap anywhere on it retries.
    CenterPanelMessage(
        text = "加载失败，点击重试",
        modifier = modifier.clickable(role = Role.Button, onClick = onRetry)
    )
}

@Preview
@Composable
private fun VehicleAppearancePreview() {
    MaodouTheme {
    }
}

@Composable
private fun LazyItemScope.CategoryStripItem(
    items: List<VehicleAppearanceCategory>,
    state: VehicleAppearanceUiState,
    onAction: (VehicleAppearanceAction) -> Unit,
    index: Int,
) {
    // The index comes from items over wrapCategories.size in the editor panel, so it is within
    // range for that list.
    val category = items[index]
    val label = category.name
    val selected = state.selectedWrapCategoryId == category.id
    val onClick =
        remember(onAction, category) {
            { onAction(VehicleAppearanceAction.SelectWrapCategory(category.id)) }
        }

    CategoryChip(label, selected, onClick)
}

@Composable
private fun AppearanceEditorPanel(
    state: VehicleAppearanceUiState,
    onAction: (VehicleAppearanceAction) -> Unit,
    modifier: Modifier,
    isPreviewExpanded: Boolean,
) {
    MaodouGlassCard(modifier, RoundedCornerShape(24.dp)) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The fixed colour chip always comes first, followed by one chip per wrap category in
            // list order.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                categoryStripItem(state, onAction)
                items(state.wrapCategories.size) { index -> CategoryStripItem(state.wrapCategories, state, onAction, index) }
            }
            // No selected wrap category means paint mode and the colour editor; any selected
            // category switches to the wrap grid.
            if (state.selectedWrapCategoryId == null) {
                // The wheel shrinks to 0.8 of the editor box when the preview is expanded, and
                // uses 0.94 otherwise.
                ColorEditor(state, onAction, Modifier.weight(1f).fillMaxWidth(), if (isPreviewExpanded) 0.8f else 0.94f)
            } else {
                WrapEditor(state, onAction, Modifier.weight(1f).fillMaxWidth())
            }
            // The actions take their natural height at the bottom, below the weighted editor.
            AppearanceActions(state, onAction)
        }
    }
}
