/*
 * Draws frosted-glass toasts, dialogs and action-sheet pieces styled after iOS. IosToastHost
 * listens to IosToastCenter.events and fades either the check-mark toast or the plain text toast
 * in and out. The loading toast is not driven by the host and must be placed by its caller. The
 * alert dialog and action sheet both read the frosted backdrop from composition locals before
 * opening a Dialog. All three toasts share ToastGlassShape.
 */
package com.telnovel.tesla.ui.parity

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.telnovel.tesla.ui.components.LocalFrostedBackdrop
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * Place this host once over the screen so it can receive toasts. Because collectLatest cancels the
 * running block, a new event arriving mid-hold replaces the message and restarts the full hold. If
 * visible was already true, the content swaps without a new fade.
 */
@Composable
fun IosToastHost(modifier: Modifier = Modifier) {
    // Not cleared when the toast hides, so the exit fade still has a message to draw.
    var event by remember { mutableStateOf<IosToastCenter.Event?>(null) }
    var visible by remember { mutableStateOf(false) }
    // The Unit key starts collection once when the host enters composition and stops it when the
    // host leaves.
    LaunchedEffect(Unit) {
        IosToastCenter.events.collectLatest { next ->
            event = next
            visible = true
            // On-screen time is about 250 ms fade in, 1500 ms hold, then 250 ms fade out, since
            // the hold starts as soon as visible is set.
            delay(DefaultToastHoldMillis)
            visible = false
        }
    }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AnimatedVisibility(
            visible = visible && event != null,
            enter = fadeIn(tween(IosToastFadeMillis)),
            exit = fadeOut(tween(IosToastFadeMillis)),
        ) {
            val current = event
            // A success flag of true picks the check-mark toast; false or a missing event falls
            // back to the text toast, with an empty string if there is no event.
            if (current?.success == true) IosSuccessToast(current.message) else IosTextToast(current?.message.orEmpty())
        }
    }
}

/**
 * Check-mark circle above a centred message, announced politely to accessibility services through
 * the live region.
 */
@Composable
fun IosSuccessToast(message: String, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Keeps 60 dp clear on each side but never goes narrower than 148 dp. A 360 dp screen
        // gives 240 dp; a 200 dp screen gives 80 dp, which is raised to 148 dp.
        val maxWidth = (maxWidth - 120.dp).coerceAtLeast(148.dp)
        Column(
            modifier = Modifier
                .widthIn(min = 148.dp, max = maxWidth)
                .maodouFrostedGlass(shape = ToastGlassShape)
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Canvas(Modifier.size(40.dp)) {
                // Radius is 0.35 of the 40 dp canvas, so 14 dp, which leaves room for the stroke
                // inside the canvas.
                drawCircle(
                    color = MaodouColors.primaryText,
                    radius = size.minDimension * 0.35f,
                    style = Stroke(width = 1.7.dp.toPx()),
                )
                drawPath(
                    Path().apply {
                        // The three points, as fractions of the canvas, form the short and long
                        // arms of the tick, centred inside the circle.
                        moveTo(size.width * 0.34f, size.height * 0.51f)
                        lineTo(size.width * 0.46f, size.height * 0.62f)
                        lineTo(size.width * 0.68f, size.height * 0.38f)
                    },
                    color = MaodouColors.primaryText,
                    style = Stroke(width = 1.7.dp.toPx(), cap = StrokeCap.Round),
                )
            }
            Spacer(Modifier.height(10.dp))
            MaodouText(
                text = message,
                color = MaodouColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Text-only toast with no minimum width, so short messages get a compact pill.
 */
@Composable
fun IosTextToast(message: String, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Capped at 320 dp and kept 24 dp from each edge. A 360 dp screen gives 312 dp and a 411
        // dp screen gives 320 dp. The floor of 0 stops the cap from going negative on very narrow
        // windows.
        val maxWidth = minOf(320.dp, (maxWidth - 48.dp).coerceAtLeast(0.dp))
        Box(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .maodouFrostedGlass(shape = ToastGlassShape)
                .padding(horizontal = 18.dp, vertical = 12.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            contentAlignment = Alignment.Center,
        ) {
            MaodouText(
                text = message,
                color = MaodouColors.primaryText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Spinner with a message. Unlike the other two toasts it sets no live region, and it stays visible
 * for as long as the caller keeps it in composition.
 */
@Composable
fun IosLoadingToast(message: String, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Same rule as the success toast, with a 130 dp floor.
        val maxWidth = (maxWidth - 120.dp).coerceAtLeast(130.dp)
        Column(
            modifier = Modifier
                .widthIn(min = 130.dp, max = maxWidth)
                .maodouFrostedGlass(shape = ToastGlassShape)
                .padding(start = 16.dp, top = 28.dp, end = 16.dp, bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(30.dp),
                color = MaodouColors.primaryText,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.height(18.dp))
            MaodouText(
                text = message,
                color = MaodouColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Neither a back press nor an outside tap closes this dialog, so the caller's buttons must hide
 * it. The confirm slot always shows; the dismiss slot shows only when given.
 */
@Composable
fun IosAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    titleTextSpacing: Dp = 14.dp,
    confirmEnabled: Boolean = true,
    textFields: @Composable (() -> Unit)? = null,
) {
    // Prefers the frosted backdrop and falls back to the page wallpaper. If both are null the
    // glass gets no layer and a zero offset.
    val backdrop = LocalFrostedBackdrop.current ?: LocalPageWallpaperBackdrop.current
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp)
                .maodouFrostedGlass(
                    backdrop = backdrop?.layer,
                    backdropPosition = backdrop?.position ?: Offset.Zero,
                    shape = RoundedCornerShape(28.dp),
                )
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The title and text group is left out entirely when both slots are absent, so no
            // spacing is left behind.
            if (title != null || text != null) {
                Column(verticalArrangement = Arrangement.spacedBy(titleTextSpacing)) {
                    if (title != null) ProvideTextStyle(
                        TextStyle(
                            color = MaodouColors.primaryText,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = MaodouFonts.text,
                        ),
                    ) { title() }
                    if (text != null) ProvideTextStyle(
                        TextStyle(MaodouColors.primaryText, 16.sp, fontFamily = MaodouFonts.text),
                    ) { text() }
                }
            }
            textFields?.invoke()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (text != null && textFields == null) 6.dp else 0.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (dismissButton != null) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(MaodouColors.popupSecondaryButton),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Content that uses colorScheme.primary, such as the default content
                        // colour of a Material3 TextButton, shows primaryText on this grey pill.
                        MaterialTheme(
                            colorScheme = MaterialTheme.colorScheme.copy(primary = MaodouColors.primaryText),
                        ) { dismissButton() }
                    }
                }
                // Both pills weigh 1f, so they split the row equally, or the confirm pill fills it
                // when there is no dismiss button.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(MaodouColors.primaryText.copy(if (confirmEnabled) 1f else 0.3f)),
                    contentAlignment = Alignment.Center,
                ) {
                    MaterialTheme(
                        colorScheme = MaterialTheme.colorScheme.copy(primary = MaodouColors.memberCardText),
                    ) { confirmButton() }
                }
            }
        }
    }
}

/**
 * Bottom-anchored sheet with a bold title above caller content. It keeps the default back-press
 * and outside-tap dismissal, both of which call onDismissRequest.
 */
@Composable
fun IosActionSheet(
    title: String,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val backdrop = LocalFrostedBackdrop.current ?: LocalPageWallpaperBackdrop.current
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Fills the dialog window so BottomCenter can pin the card 16 dp above the bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 16.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .maodouFrostedGlass(
                        backdrop = backdrop?.layer,
                        backdropPosition = backdrop?.position ?: Offset.Zero,
                        shape = RoundedCornerShape(28.dp),
                    )
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                MaodouText(
                    text = title,
                    color = MaodouColors.primaryText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Runs in the column's scope, so the items are spaced 14 dp apart and can use
                // Column modifiers.
                content()
            }
        }
    }
}

/**
 * Full-width pill button for action sheets. When disabled it is dimmed to 45 percent and does not
 * respond to clicks.
 */
@Composable
fun IosSheetActionButton(title: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(MaodouColors.primaryText.copy(if (enabled) 1f else 0.45f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(
            text = title,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaodouColors.memberCardText,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shared by the success, text and loading toasts so their corners match.
 */
private val ToastGlassShape = RoundedCornerShape(20.dp)

/**
 * The 250 ms fade in and out of IosToastHost.
 */
const val IosToastFadeMillis = 250

/**
 * How long a toast stays fully shown before its fade-out begins.
 */
private const val DefaultToastHoldMillis = 1500L
