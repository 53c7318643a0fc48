/*
 * Draws a navigation bar over scrolling content and tells the content how far to inset itself from
 * the top. That inset is the status bar height plus the bar's measured height, held in state and
 * updated whenever the bar's size changes. The content box carries a maodouScrollEdge modifier
 * built from the lazy list state or the plain scroll state, and the bar is drawn after it so it
 * sits on top.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun MaodouScrollEdgeLayout(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    listState: LazyListState? = null,
    navigationVisible: Boolean = true,
    navigationBar: @Composable () -> Unit,
    content: @Composable (topContentPadding: Dp) -> Unit
) {
    // When navigation is hidden, the bar, its measurement and the edge modifier are all skipped,
    // so the content gets zero padding.
    if (!navigationVisible) {
        Box(modifier = modifier.fillMaxSize()) { content(0.dp) }
        return
    }
    val density = LocalDensity.current
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // 44.dp is only a starting value until the bar is first measured; with a 24.dp status bar the
    // first padding is 68.dp.
    var navigationBarHeight by remember { mutableStateOf(44.dp) }
    val topContentPadding = statusBarTop + navigationBarHeight
    Box(modifier = modifier.fillMaxSize()) {
        // A given listState takes precedence; otherwise scrollState is used, which by default is a
        // freshly remembered one.
        val edgeModifier = if (listState != null) {
            Modifier.maodouScrollEdge(listState, topContentPadding)
        } else {
            Modifier.maodouScrollEdge(scrollState, topContentPadding)
        }
        Box(modifier = Modifier.fillMaxSize().then(edgeModifier)) {
            content(topContentPadding)
        }
        // Consumes taps so they don't reach the content beneath the navigation bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .pointerInput(Unit) { detectTapGestures(onTap = {}) }
        ) {
            // This box sits inside the status bar padding, so the recorded height excludes the
            // status bar and isn't counted twice.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { size ->
                        navigationBarHeight = with(density) { size.height.toDp() }
                    }
            ) {
                navigationBar()
            }
        }
    }
}
