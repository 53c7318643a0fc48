/*
 * Draws a navigation-style dashboard. It loads a selectable page background through
 * PageBackgroundRepository and paints it under a horizontal gradient overlay. On top, a map card
 * and an info column sit side by side in landscape or stacked in portrait.
 * NavigationDashboardTheme works out all padding, gaps and scale factors from the available size
 * and passes them to both panels. ThemeBackgroundImage decodes the chosen image file, falls back
 * to a bundled drawable, and keeps the decoded bitmap across recompositions until the path,
 * resource or content version changes.
 */
package com.telnovel.tesla.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.min

@Composable
private fun NavigationDashboardTheme(
    state: DashboardRunUiState,
    snapshot: ThemeDataSnapshot,
    subtitle: String,
    showMap: Boolean,
    expanded: Boolean,
    compact: Boolean,
    onAction: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built from the application context and remembered, so recomposition reuses one repository
    // instead of creating a new one each frame.
    val repository = remember { PageBackgroundRepository(context.applicationContext) }
    // The flow is created once per repository and scope pair. collectAsState needs a value before
    // the first emission, so it starts from the repository's initial snapshot for the same
    // "main_09" key the flow is asked for, and the first frame matches the key that later
    // emissions select.
    val backgroundSnapshot by remember(repository, scope) {
        repository.dataFlow(scope = scope, backgroundKey = "main_09")
    }.collectAsState(
        initial = PageBackgroundRepositorySnapshot(
            selectedKey = "main_09",
            backgrounds = repository.initialSnapshot("main_09").backgrounds,
        ),
    )
    val backgroundKey = backgroundSnapshot.selectedKey

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Landscape scale is measured against an 812x375 dp layout and capped at 1.35. For
        // example, 1218x562.5 dp gives min(1.5, min(1.5, 1.35)) = 1.35. Portrait compares width
        // alone against 430 dp with the same cap.
        val landscapeScale = min(maxWidth.value / 812f, min(maxHeight.value / 375f, 1.35f))
        val portraitScale = min(maxWidth.value / 430f, 1.35f)
        val componentScale = if (maxWidth > maxHeight) landscapeScale else portraitScale
        // Uncapped, and only used for landscape padding: 50 dp times this scale, never below 24
        // dp. A 406x187.5 dp area gives 0.5, so 25 dp of padding. Anything smaller falls to 24 dp.
        val shortEdgeScale = min(maxWidth.value / 812f, maxHeight.value / 375f)
        val screenPadding = if (maxWidth > maxHeight) maxOf(50.dp * shortEdgeScale, 24.dp) else 12f * componentScale.dp
        val verticalScreenPadding = if (maxWidth > maxHeight) 24.dp else 24f * componentScale.dp
        val panelGap = 10f * componentScale.dp
        val panelInnerGap = 20f * componentScale.dp
        // Keeps the 272 dp info column within reach. In landscape the ratio is exactly 1, so
        // fitScale is min(componentScale, 1). In portrait at 360 dp wide, componentScale is about
        // 0.837 and padding is about 10 dp each side. That gives (360 − 20.1) / 272 ≈ 1.25, so
        // fitScale stays 0.837.
        val fitScale = minOf(
            componentScale,
            (if (maxWidth > maxHeight) 272.dp else maxWidth - (screenPadding * 2)) / 272.dp,
        )

        // contentVersion comes from assetGeneration, so a file replaced at the same path still
        // changes the remember key in ThemeBackgroundImage and is decoded again.
        ThemeBackgroundImage(
            option = PageBackgroundOption(
                key = backgroundKey,
                title = "背景",
                imageResource = R.drawable.page_background01,
                imageFilePath = repository.imagePath(backgroundKey, false),
                contentVersion = backgroundSnapshot.assetGeneration,
            ),
            modifier = Modifier.fillMaxSize(),
            rotateRight = true,
        )
        // Box children stack in declaration order, so the gradient sits above the background image
        // and below the panels.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            MaodouColors.navigationOverlayLeft,
                            MaodouColors.navigationOverlayRight,
                        ),
                    ),
                ),
        )

        // Width equal to height takes the portrait branch.
        if (maxWidth > maxHeight) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = screenPadding, vertical = verticalScreenPadding),
                horizontalArrangement = Arrangement.spacedBy(panelGap),
                verticalAlignment = Alignment.Top,
            ) {
                // The map card receives expanded only when not compact. The info column gets both
                // flags separately.
                NavigationMapCard(
                    state,
                    snapshot,
                    subtitle,
                    showMap,
                    expanded && !compact,
                    componentScale,
                    fitScale,
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    panelInnerGap,
                )
                // Fixed at 272 dp, the same width fitScale is measured against.
                NavigationInfoColumn(
                    state,
                    onAction,
                    componentScale,
                    fitScale,
                    expanded,
                    compact,
                    Modifier
                        .width(272.dp)
                        .fillMaxHeight(),
                    panelInnerGap,
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = screenPadding, vertical = verticalScreenPadding),
                verticalArrangement = Arrangement.spacedBy(panelGap),
                horizontalAlignment = Alignment.Start,
            ) {
                // In portrait the remaining height is split 52/48 by weight between map and info.
                NavigationMapCard(
                    state,
                    snapshot,
                    subtitle,
                    showMap,
                    expanded && !compact,
                    componentScale,
                    fitScale,
                    Modifier
                        .fillMaxWidth()
                        .weight(0.52f),
                    panelInnerGap,
                )
                NavigationInfoColumn(
                    state,
                    onAction,
                    componentScale,
                    fitScale,
                    expanded,
                    compact,
                    Modifier
                        .fillMaxWidth()
                        .weight(0.48f),
                    panelInnerGap,
                )
            }
        }
    }
}

@Composable
private fun ThemeBackgroundImage(
    option: PageBackgroundOption,
    modifier: Modifier = Modifier,
    rotateRight: Boolean = false,
) {
    val context = LocalContext.current
    // Prefer the downloaded file; fall back to the bundled resource when it is missing or unreadable.
    val bitmap = remember(option.imageFilePath, option.imageResource, option.contentVersion) {
        // runCatching plus getOrNull turns a decode exception into null, just like a null return
        // from decodeFile. Either way the elvis falls through to the bundled resource.
        option.imageFilePath
            ?.let { runCatching { BitmapFactory.decodeFile(it)?.asImageBitmap() }.getOrNull() }
            ?: option.imageResource?.let { resourceId ->
                runCatching {
                    // inScaled = false keeps the resource at its stored pixel size instead of
                    // scaling it for screen density.
                    BitmapFactory.decodeResource(
                        context.resources,
                        resourceId,
                        BitmapFactory.Options().apply { inScaled = false },
                    )?.asImageBitmap()
                }.getOrNull()
            }
    }
    if (bitmap != null) {
        if (rotateRight) {
            BoxWithConstraints(
                modifier = modifier.clipToBounds(),
                contentAlignment = Alignment.Center,
            ) {
                // Pins the dimension that lets the bitmap cover the box. A 1920x1080 bitmap (1.78)
                // in an 800x400 dp box (2.0) is narrower than the box, so width is pinned to 800
                // dp. The result is centred and clipped to the bounds.
                val sourceAspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                val screenAspectRatio = maxWidth / maxHeight
                val scaledModifier = if (sourceAspectRatio >= screenAspectRatio) {
                    Modifier.height(maxHeight)
                } else {
                    Modifier.width(maxWidth)
                }
                Image(
                    bitmap = bitmap,
                    contentDescription = option.title,
                    modifier = scaledModifier,
                    contentScale = ContentScale.Fit,
                )
            }
        } else {
            // Without rotateRight the bitmap simply fills the modifier's bounds, cropping whatever
            // overflows.
            Image(
                bitmap = bitmap,
                contentDescription = option.title,
                modifier = modifier,
                contentScale = ContentScale.Crop,
            )
        }
    } else {
        // When both the file and the resource fail, a plain primary-colour box keeps the same
        // modifier, so the layout size does not change.
        Box(
            modifier = modifier.background(MaodouColors.primaryBackground),
        )
    }
}
