/*
 * Draws frosted-glass surfaces by showing a blurred copy of a shared backdrop layer, shifted to
 * line up with where each surface sits on screen. It then adds a tint and draws the content on
 * top. MaodouFrostedGlass wraps a Box in the maodouFrostedGlass modifier, and maodouLiquidGlass
 * adds a press scale before calling that modifier. The modifier stores its own screen position
 * after each layout pass. Given a shape, it renders through drawBackdrop with blur, optional lens
 * refraction, a highlight and an inner shadow. Without a shape, it records a padded, blurred
 * graphics layer itself. A scrim alpha can also dim a dialog window behind the surface.
 */
package com.telnovel.tesla.ui.components

import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.rememberCanvasBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.InnerShadow
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * Blur radii chosen by FrostedGlassSurface: Standard uses 18dp and Overlay uses 28dp. Either value
 * is doubled to get the recording padding.
 */
private val GlassBlurRadius = 18.dp
private val OverlayGlassBlurRadius = 28.dp
/**
 * Lens settings for rounded shapes. The height is capped by the smallest corner radius, and the
 * amount by half the shape's shorter side.
 */
private val GlassRefractionHeight = 16.dp
private val GlassRefractionAmount = 32.dp
private val GlassInnerShadow = InnerShadow(
    radius = 4.dp,
    offset = DpOffset(x = 0.dp, y = 2.dp),
    color = MaodouColors.glassInnerShadow,
)

/**
 * With no LocalFrostedBackdrop provider, the layer defaults to null and the position to
 * Offset.Zero, so only the tint and content are drawn. liquidGlassShape is passed as shape, so it
 * decides which drawing path the modifier takes.
 */
@Composable
fun MaodouFrostedGlass(
    modifier: Modifier = Modifier,
    backdrop: GraphicsLayer? = LocalFrostedBackdrop.current?.layer,
    backdropPosition: Offset = LocalFrostedBackdrop.current?.position ?: Offset.Zero,
    scrimAlpha: Float = 0f,
    contentAlignment: Alignment = Alignment.TopStart,
    liquidGlassShape: Shape? = null,
    surface: FrostedGlassSurface = FrostedGlassSurface.Standard,
    content: @Composable BoxScope.() -> Unit = {},
) {
    Box(
        modifier = modifier.maodouFrostedGlass(
            backdrop = backdrop,
            backdropPosition = backdropPosition,
            scrimAlpha = scrimAlpha,
            shape = liquidGlassShape,
            surface = surface,
        ),
        contentAlignment = contentAlignment,
    ) {
        content()
    }
}

@Composable
fun Modifier.maodouFrostedGlass(
    backdrop: GraphicsLayer? = LocalFrostedBackdrop.current?.layer,
    backdropPosition: Offset = LocalFrostedBackdrop.current?.position ?: Offset.Zero,
    scrimAlpha: Float = 0f,
    shape: Shape? = null,
    surface: FrostedGlassSurface = FrostedGlassSurface.Standard,
    useDialogWindowDim: Boolean = true,
): Modifier {
    val liquidGlassShape = shape
    val blurRadius = when (surface) {
        FrostedGlassSurface.Standard -> GlassBlurRadius
        FrostedGlassSurface.Overlay -> OverlayGlassBlurRadius
    }
    // Padding on each side of the recorded area, so the blur samples real pixels at the edges. For
    // example, 18dp gives 36dp.
    val blurPadding = blurRadius * 2f
    // Stays Unspecified until the first layout callback, and every draw branch skips the backdrop
    // until then. It is state read during drawing, so a moved surface is redrawn.
    val surfacePositionState = remember { mutableStateOf(Offset.Unspecified) }
    // Set only when the view's parent provides a dialog window.
    val dialogWindow = if (useDialogWindowDim) {
        (LocalView.current.parent as? DialogWindowProvider)?.window
    } else {
        null
    }
    // Out-of-range alphas are pinned: 1.5 becomes 1 and -0.2 becomes 0.
    val clampedScrimAlpha = scrimAlpha.coerceIn(0f, 1f)

    if (dialogWindow != null && clampedScrimAlpha > 0f) {
        // Dim behind the dialog window and restore its original dim state when leaving.
        DisposableEffect(dialogWindow, clampedScrimAlpha) {
            // The prior flags and dim amount are read before anything is changed, so onDispose can
            // restore them. When the alpha changes, the effect restarts: the old state is restored
            // first, then the new one is applied.
            val previousFlags = dialogWindow.attributes.flags
            val previousDimAmount = dialogWindow.attributes.dimAmount
            val hadDimFlag = (previousFlags and WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialogWindow.setDimAmount(clampedScrimAlpha)
            onDispose {
                dialogWindow.setDimAmount(previousDimAmount)
                // Clears the flag only if this effect added it, so a dialog that already dimmed
                // keeps dimming.
                if (!hadDimFlag) {
                    dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                }
            }
        }
    }

    // The alpha of the dark rect drawn over the blurred backdrop. Example: a dialog with
    // FLAG_DIM_BEHIND, dimAmount 0.6 and scrimAlpha 0 gives 0.6. The same dialog without the flag
    // gives 0. This is read during composition, not during drawing.
    val effectiveDimAmount = when {
        dialogWindow == null -> clampedScrimAlpha
        clampedScrimAlpha > 0f -> clampedScrimAlpha
        else -> {
            val params = dialogWindow.attributes
            if ((params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND) == 0) 0f else params.dimAmount
        }
    }

    val updatedPositionModifier = onGloballyPositioned { coordinates ->
        surfacePositionState.value = coordinates.positionOnScreen()
    }

    if (liquidGlassShape != null) {
        // Draws the shared backdrop layer shifted so that it lines up with this surface on screen.
        val liquidGlassBackdrop: Backdrop = rememberCanvasBackdrop {
            // Draws nothing below API 31, without a backdrop, or before both positions are known.
            if (
                Build.VERSION.SDK_INT >= 31 &&
                backdrop != null &&
                surfacePositionState.value.isSpecified &&
                backdropPosition.isSpecified
            ) {
                // Example: backdrop at (0,0) and surface at (40,100) translate by (-40,-100). The
                // backdrop pixels under the surface then land at its local origin.
                val dx = backdropPosition.x - surfacePositionState.value.x
                val dy = backdropPosition.y - surfacePositionState.value.y
                drawContext.transform.translate(dx, dy)
                // The finally block undoes the translation so later drawing in this scope is not
                // shifted, even if drawLayer throws.
                try {
                    drawLayer(backdrop)
                } finally {
                    drawContext.transform.translate(-dx, -dy)
                }
            }
        }
        // drawWithCache is the outermost modifier, so the outline is drawn after the clipped
        // backdrop and content. The outline path is rebuilt only when size or layout direction
        // changes.
        return updatedPositionModifier
            .drawWithCache {
                val outlinePath = Path().apply {
                    addOutline(
                        liquidGlassShape.createOutline(
                            size = size,
                            layoutDirection = layoutDirection,
                            density = this@drawWithCache,
                        ),
                    )
                }
                // The stroke straddles the path and the Difference clip removes the inner half. A
                // 1dp stroke therefore leaves 0.5dp visible outside the shape.
                val outlineStroke = Stroke(width = 0.5.dp.toPx() * 2f)
                onDrawWithContent {
                    drawContent()
                    clipPath(outlinePath, clipOp = ClipOp.Difference) {
                        drawPath(outlinePath, MaodouColors.glassOutline, style = outlineStroke)
                    }
                }
            }
            .clip(liquidGlassShape)
            .drawBackdrop(
                backdrop = liquidGlassBackdrop,
                shape = { liquidGlassShape },
                effects = {
                    if (backdrop != null) {
                        // Blur and padding are applied only when a backdrop exists. Otherwise no
                        // effects run and only the surface tint shows.
                        blur(blurRadius.toPx())
                        padding = blurPadding.toPx()
                        // Lens refraction needs API 33 and a RoundedCornerShape. Example: a 100×60
                        // px shape with 20 px corners gives radius min(20, 30) = 20. At density 1,
                        // the height is min(16, 20) = 16, and padding grows by 16.
                        if (Build.VERSION.SDK_INT >= 33 && liquidGlassShape is RoundedCornerShape) {
                            val shapeSize = size
                            if (shapeSize != Size.Unspecified && shapeSize.minDimension > 0f) {
                                val radius = minOf(
                                    liquidGlassShape.topStart.toPx(shapeSize, this),
                                    liquidGlassShape.topEnd.toPx(shapeSize, this),
                                    liquidGlassShape.bottomStart.toPx(shapeSize, this),
                                    liquidGlassShape.bottomEnd.toPx(shapeSize, this),
                                ).coerceAtMost(shapeSize.minDimension / 2f)
                                val height = GlassRefractionHeight.toPx().coerceAtMost(radius)
                                if (height > 0f) {
                                    padding = padding + height
                                    lens(
                                        refractionHeight = height,
                                        refractionAmount = GlassRefractionAmount
                                            .toPx()
                                            .coerceAtMost(shapeSize.minDimension / 2f),
                                    )
                                }
                            }
                        }
                    }
                },
                highlight = {
                    if (liquidGlassShape is RoundedCornerShape) {
                        Highlight.Default
                    } else {
                        Highlight.Plain
                    }
                },
                shadow = null,
                innerShadow = { GlassInnerShadow },
                onDrawSurface = {
                    if (
                        Build.VERSION.SDK_INT >= 31 &&
                        backdrop != null &&
                        surfacePositionState.value.isSpecified &&
                        backdropPosition.isSpecified
                    ) {
                        // The dim rect uses the same conditions as the backdrop drawing, so there
                        // is no dark fill when no backdrop is shown. The tint below it is always
                        // drawn.
                        drawRect(MaodouColors.darkText.copy(alpha = effectiveDimAmount))
                    }
                    drawRect(MaodouColors.frostedGlassTint)
                },
            )
    }

    // Path used when no shape is given: blur is applied through a reusable graphics layer with a
    // BlurEffect.
    val renderGraphicsLayer = rememberGraphicsLayer()
    val density = LocalDensity.current
    // The BlurEffect is rebuilt only when the density or radius changes, not on every draw.
    val blurEffect = remember(density, blurRadius) {
        with(density) {
            BlurEffect(blurRadius.toPx(), blurRadius.toPx(), TileMode.Clamp)
        }
    }
    return updatedPositionModifier.drawWithContent {
        if (
            Build.VERSION.SDK_INT >= 31 &&
            backdrop != null &&
            surfacePositionState.value.isSpecified &&
            backdropPosition.isSpecified
        ) {
            // Record the backdrop with extra padding so the blur has content at the edges.
            val paddingPx = blurPadding.toPx()
            // The layer is the surface plus padding on all sides. Example: a 200×100 px surface
            // with 36 px padding records a 272×172 layer.
            renderGraphicsLayer.renderEffect = blurEffect
            renderGraphicsLayer.record(
                size = IntSize(
                    (size.width + paddingPx * 2f).toInt(),
                    (size.height + paddingPx * 2f).toInt(),
                ),
            ) {
                // Adding paddingPx places the backdrop area under the surface at (padding,
                // padding) inside the layer. Example: padding 36, surface at (40,100) and backdrop
                // at (0,0) gives a shift of (-4,-64).
                val dx = paddingPx - surfacePositionState.value.x + backdropPosition.x
                val dy = paddingPx - surfacePositionState.value.y + backdropPosition.y
                drawContext.transform.translate(dx, dy)
                try {
                    drawLayer(backdrop)
                } finally {
                    drawContext.transform.translate(-dx, -dy)
                }
            }
            // Clipping to the surface bounds while shifting the layer back by the padding hides
            // the padded margin. Only the blurred center shows, and its edges were blurred against
            // real neighbouring pixels.
            clipRect {
                drawContext.transform.translate(-paddingPx, -paddingPx)
                try {
                    drawLayer(renderGraphicsLayer)
                } finally {
                    drawContext.transform.translate(paddingPx, paddingPx)
                }
            }
            drawRect(MaodouColors.darkText.copy(alpha = effectiveDimAmount))
        }
        // The tint and content are drawn on every frame, with the content last so it sits above
        // the glass.
        drawRect(MaodouColors.frostedGlassTint)
        drawContent()
    }
}

// Liquid glass in the given shape; a pressed surface sinks slightly unless it is marked inert.
@Composable
fun Modifier.maodouLiquidGlass(
    shape: Shape,
    pressed: Boolean,
    interactive: Boolean? = null,
): Modifier {
    // Only interactive == false stops the press effect; null counts as interactive. The
    // graphicsLayer comes before the glass modifier, so the whole glass surface shrinks to 96%
    // when pressed.
    val scale = if (pressed && interactive != false) 0.96f else 1f
    return graphicsLayer { scaleX = scale; scaleY = scale }.maodouFrostedGlass(shape = shape)
}
