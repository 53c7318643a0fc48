/*
 * Turns a captured trip report bitmap into a shareable image and lets the user save it to the
 * gallery or send it through the system share sheet. TripShareImageFlowScreen runs the capture
 * under a timeout and, for driving reports, draws a branded footer with an optional QR code below
 * the capture on a background thread. It then shows the result in TripShareImagePreviewScreen, or
 * reports a failure and closes itself. Sharing writes a PNG into the app cache and exposes it
 * through a FileProvider URI. Saving inserts a MediaStore row, and on API 28 and below it first
 * needs the legacy write-storage permission.
 */
package com.telnovel.tesla.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosLoadingToast
import com.telnovel.tesla.ui.parity.IosSuccessToast
import com.telnovel.tesla.ui.parity.IosTextToast
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Appended to the package name to form the FileProvider authority; FileProvider.getUriForFile
 * throws unless a provider with exactly that authority is registered.
 */
private const val TRIP_SHARE_PROVIDER_AUTHORITY_SUFFIX = ".acceleration-share"
/**
 * Share files live under cacheDir in this subdirectory, and every share overwrites the same file
 * name below.
 */
private const val TRIP_SHARE_CACHE_DIRECTORY = "acceleration-results"
private const val TRIP_SHARE_CACHE_FILE = "trip-share.png"

/**
 * Width in points assumed for a capture when neither an explicit scale nor a bitmap density is
 * usable, e.g. a 1125 px wide image gives a scale of 3.
 */
private const val TRIP_SHARE_REFERENCE_WIDTH_POINTS = 375f
/**
 * Footer height in points, multiplied by the resolved pixels-per-point scale.
 */
private const val TRIP_SHARE_FOOTER_HEIGHT_POINTS = 160f
private const val TRIP_SHARE_TOAST_VISIBLE_MILLIS = 1750L
private const val TRIP_SHARE_TOAST_FADE_MILLIS = 250L
/**
 * Only the report capture runs under this limit; footer composition is not included in it.
 */
private const val TRIP_SHARE_GENERATION_TIMEOUT_MILLIS = 15_000L
/**
 * Only the on-screen preview is capped at this height; saving and sharing always use the full-size
 * image.
 */
private const val TRIP_SHARE_PREVIEW_MAX_HEIGHT_PIXELS = 4_400

@Composable
fun TripShareImageFlowScreen(
    request: TripShareImageRequest,
    captureReportImage: suspend () -> Bitmap?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    onPreviewPresented: () -> Unit = {},
    onPreparationFailed: (String) -> Unit = {},
    onShareSheetOpened: () -> Unit = {},
    onSavedToGallery: () -> Unit = {},
) {
    // Screen density in pixels per dp, passed as the footer scale so that footer sizes match the
    // on-screen point sizes.
    val pixelsPerPoint = LocalDensity.current.density
    val context = LocalContext.current.applicationContext
    // Wrapping the callbacks keeps the long-running effect below calling the newest lambdas
    // without restarting when the caller recomposes with new ones.
    val latestCaptureReportImage by rememberUpdatedState(captureReportImage)
    val latestOnPreviewPresented by rememberUpdatedState(onPreviewPresented)
    val latestOnPreparationFailed by rememberUpdatedState(onPreparationFailed)
    val latestOnClose by rememberUpdatedState(onClose)
    // Both the state and the dismissed flag are keyed by requestId, so a new request starts from
    // Generating with dismissal allowed again.
    var state by remember(request.requestId) {
        mutableStateOf<TripSharePreparationState>(TripSharePreparationState.Generating)
    }
    var dismissed by remember(request.requestId) { mutableStateOf(false) }

    // Closes the flow at most once, whichever path triggers it first.
    val dismissOnce: () -> Unit = {
        if (!dismissed) {
            dismissed = true
            latestOnClose()
        }
    }
    // Back is disabled once dismissed, so a second back press cannot call onClose again.
    BackHandler(enabled = !dismissed, onBack = dismissOnce)

    // Restarts for each new requestId; leaving composition cancels it, and that cancellation is
    // rethrown instead of being turned into a Failed state.
    LaunchedEffect(request.requestId) {
        state = TripSharePreparationState.Generating
        state = try {
            // A null capture is turned into an IllegalStateException by checkNotNull, so it ends
            // up in the generic Throwable branch, not the timeout branch.
            val reportImage = checkNotNull(
                withTimeout(TRIP_SHARE_GENERATION_TIMEOUT_MILLIS) { latestCaptureReportImage() },
            ) { "snapshot_failed" }
            // Only DRIVING_REPORT captures get the footer; every other source is previewed exactly
            // as captured.
            val finalImage = if (request.source == TripShareImageSource.DRIVING_REPORT) {
                // Bitmap allocation and canvas drawing run on Dispatchers.Default so the main
                // thread keeps rendering the loading overlay.
                withContext(Dispatchers.Default) {
                    composeTripShareImage(
                        context = context,
                        reportImage = reportImage,
                        verifiedDownloadQrCode = request.verifiedDownloadQrCode,
                        pixelsPerPoint = pixelsPerPoint,
                    )
                }
            } else {
                reportImage
            }
            // A throwing callback is swallowed so it cannot turn a finished image into a failure.
            runCatching { latestOnPreviewPresented() }
            TripSharePreparationState.Ready(finalImage)
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException, so this branch
            // must come before the next one or timeouts would be rethrown and the flow would hang
            // in Generating.
            TripSharePreparationState.Failed("生成超时，请重试")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            TripSharePreparationState.Failed("截图失败，请重试")
        }
    }

    // Reacts to the Failed state after it is committed: it reports the message once, then closes
    // the flow through the same once-only path that back and the close button use.
    LaunchedEffect(state) {
        val failed = state as? TripSharePreparationState.Failed ?: return@LaunchedEffect
        runCatching { latestOnPreparationFailed(failed.message) }
        runCatching { dismissOnce() }
    }

    when (val current = state) {
        TripSharePreparationState.Generating -> TripShareLoadingOverlay("生成分享图...", modifier)
        is TripSharePreparationState.Failed -> Box(modifier.fillMaxSize())
        is TripSharePreparationState.Ready -> TripShareImagePreviewScreen(
            image = current.image,
            shareTitle = request.shareTitle,
            onClose = dismissOnce,
            modifier = modifier,
            onShareSheetOpened = onShareSheetOpened,
            onSavedToGallery = onSavedToGallery,
        )
    }
}

/**
 * Shows a scrollable, shadowed preview of the image with save and share buttons, a close button
 * and a toast overlay. Saving and sharing each lock both buttons until they finish. The toast is
 * driven by a message, a visibility flag and a sequence counter, so that a newer toast is not
 * hidden by the timer of an older one.
 */
@Composable
fun TripShareImagePreviewScreen(
    image: Bitmap,
    shareTitle: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    onShareSheetOpened: () -> Unit = {},
    onSavedToGallery: () -> Unit = {},
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Downsampling happens once per image; the full-resolution bitmap is still what gets saved and
    // shared.
    val previewImage = remember(image) { image.downsampledForTripSharePreview() }
    // All preview state is keyed by the image, so a new image resets the in-progress flags and any
    // visible toast.
    var isSaving by remember(image) { mutableStateOf(false) }
    var isSharing by remember(image) { mutableStateOf(false) }
    var toastMessage by remember(image) { mutableStateOf<String?>(null) }
    var toastVisible by remember(image) { mutableStateOf(false) }
    var toastSequence by remember(image) { mutableIntStateOf(0) }

    // Bumping the sequence restarts the timer effect even when the same message is shown twice in
    // a row.
    val showToast: (String) -> Unit = { message ->
        toastMessage = message
        toastVisible = true
        toastSequence += 1
    }

    // Example: a toast shown at sequence 1 becomes invisible after 1750 ms and its text is cleared
    // after another 250 ms, so the fade-out still has text to draw; a toast at sequence 2 cancels
    // this run because the key changed.
    LaunchedEffect(toastSequence) {
        // Sequence 0 means no toast has been requested yet, so there is nothing to hide on first
        // composition.
        if (toastSequence == 0) return@LaunchedEffect
        val sequence = toastSequence
        delay(TRIP_SHARE_TOAST_VISIBLE_MILLIS)
        // A newer toast may have replaced this one while waiting.
        if (toastSequence == sequence) toastVisible = false
        delay(TRIP_SHARE_TOAST_FADE_MILLIS)
        if (toastSequence == sequence) toastMessage = null
    }

    // The isSaving check drops repeated taps while a save is running; the flag is cleared only
    // after the result toast is posted.
    val saveNow: () -> Unit = {
        if (!isSaving) {
            isSaving = true
            scope.launch {
                // MediaStore insertion and PNG encoding are blocking, so they run on
                // Dispatchers.IO while the result is handled back on the scope's main context.
                when (val result = withContext(Dispatchers.IO) { saveTripShareImageToGallery(context, image) }) {
                    is TripShareSaveResult.Saved -> {
                        showToast("已保存到相册")
                        onSavedToGallery()
                    }
                    is TripShareSaveResult.Failed -> showToast(result.message)
                    TripShareSaveResult.PermissionRequired -> showToast("无相册权限，请在设置中开启")
                }
                isSaving = false
            }
        }
    }

    // Used only on API 28 and below without the storage permission; a grant continues straight
    // into saveNow, a denial shows the same message as a PermissionRequired result.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            saveNow()
        } else {
            showToast("无相册权限，请在设置中开启")
        }
    }

    FrostedOverlayHost(
        modifier = modifier
            .fillMaxSize()
            // Swallow touches so they do not reach the screen underneath.
            .pointerInput(Unit) { detectTapGestures { } },
        overlay = {
            TripShareToastOverlay(
                message = toastMessage,
                visible = toastVisible,
                modifier = Modifier.fillMaxSize(),
            )
        },
    ) {
        Column(Modifier.fillMaxSize()) {
            // Takes all vertical space left above the buttons, and scrolls when the scaled image
            // is taller than that space.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopCenter,
            ) {
                Image(
                    bitmap = previewImage.asImageBitmap(),
                    contentDescription = "待分享的行程图片",
                    modifier = Modifier
                        .padding(top = 8.dp, bottom = 8.dp)
                        .width(375.dp)
                        .aspectRatio(previewImage.width.toFloat() / previewImage.height.coerceAtLeast(1))
                        .shadow(
                            elevation = 32.dp,
                            shape = RectangleShape,
                            clip = false,
                            ambientColor = Color.Black.copy(alpha = 0.45f),
                            spotColor = Color.Black.copy(alpha = 0.45f),
                        ),
                    contentScale = ContentScale.Fit,
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                TripShareActionButton(
                    title = "保存到相册",
                    enabled = !isSaving && !isSharing,
                    primary = false,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                        if (needsLegacyGalleryPermission(context)) {
                            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        } else {
                            saveNow()
                        }
                    },
                )
                TripShareActionButton(
                    title = "分享",
                    enabled = !isSaving && !isSharing,
                    primary = true,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                        isSharing = true
                        scope.launch {
                            // Opening the sheet counts as success; whether the user finishes
                            // sharing is not reported back here.
                            when (val result = launchTripShareSheet(context, image, shareTitle)) {
                                is TripShareSheetLaunchResult.SheetOpened -> onShareSheetOpened()
                                is TripShareSheetLaunchResult.Failed -> showToast(result.message)
                            }
                            isSharing = false
                        }
                    },
                )
            }
        }
        MaodouBackButton(
            Modifier
                .statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp),
            "关闭行程分享图",
        ) {
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            onClose()
        }
    }
}

/**
 * The toast stays composed and only fades in and out; the text for a successful save uses the
 * success style, every other message the plain text style.
 */
@Composable
private fun TripShareToastOverlay(
    message: String?,
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        AnimatedVisibility(
            visible = visible && message != null,
            enter = fadeIn(tween(TRIP_SHARE_TOAST_FADE_MILLIS.toInt())),
            exit = fadeOut(tween(TRIP_SHARE_TOAST_FADE_MILLIS.toInt())),
        ) {
            if (message == "已保存到相册" || message == "分享成功") {
                IosSuccessToast(message.orEmpty())
            } else {
                IosTextToast(message.orEmpty())
            }
        }
    }
}

/**
 * Full-screen blocking overlay with a loading toast, shown while the share image is being captured
 * and composed.
 */
@Composable
private fun TripShareLoadingOverlay(
    message: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .fillMaxSize()
            // Block interaction while the image is being generated.
            .pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center,
    ) {
        IosLoadingToast(message)
    }
}

/**
 * Pill-shaped button; the primary variant is filled with the accent colour, the secondary one is
 * translucent white with a thin border. When disabled it ignores clicks but looks the same.
 */
@Composable
private fun TripShareActionButton(
    title: String,
    enabled: Boolean,
    primary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(26.dp)
    val background = if (primary) {
        MaodouColors.blueAccent
    } else {
        Color.White.copy(alpha = 0.14f)
    }
    Box(
        modifier
            .height(52.dp)
            .background(background, shape)
            .then(
                if (primary) {
                    Modifier
                } else {
                    Modifier.border(1.dp, Color.White.copy(alpha = 0.16f), shape)
                },
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(
            title,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Returns a new bitmap that is the report image with a footer strip appended below it, the same
 * width and taller by the scaled footer height. If the report has no size, or any step throws
 * (including overflow of the total height), it returns the report image unchanged, so callers
 * always get a usable bitmap. Example: a 1125 x 2000 report at scale 3 gets a 480 px footer and
 * becomes 1125 x 2480.
 */
fun composeTripShareImage(
    context: Context,
    reportImage: Bitmap,
    verifiedDownloadQrCode: Bitmap? = null,
    pixelsPerPoint: Float? = null,
): Bitmap {
    if (reportImage.width <= 0 || reportImage.height <= 0) return reportImage
    val scale = resolveTripSharePixelsPerPoint(
        requestedPixelsPerPoint = pixelsPerPoint,
        bitmapDensity = reportImage.density,
        imageWidthPixels = reportImage.width,
    )
    // Clamped to at least 1 px so a tiny scale still yields a valid bitmap height.
    val footerHeight = (TRIP_SHARE_FOOTER_HEIGHT_POINTS * scale).roundToInt().coerceAtLeast(1)
    return runCatching {
        val width = reportImage.width
        // addExact throws on Int overflow, which the surrounding runCatching turns into returning
        // the original report.
        val height = Math.addExact(reportImage.height, footerHeight)
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // The background fill shows through wherever the footer draws nothing.
        canvas.drawColor(MaodouColors.primaryBackground.toArgb())
        canvas.drawBitmap(reportImage, 0f, 0f, null)

        val titleTypeface = MaodouFonts.numericTypeface(context)
        val subtitleTypeface = MaodouFonts.numericTypeface(context)
        drawTripShareFooter(
            canvas = canvas,
            footerTop = reportImage.height.toFloat(),
            imageWidth = reportImage.width.toFloat(),
            footerHeight = footerHeight.toFloat(),
            scale = scale,
            qrCode = verifiedDownloadQrCode,
            titleTypeface = titleTypeface,
            subtitleTypeface = subtitleTypeface,
        )
        result
    }.getOrElse { reportImage }
}

/**
 * Draws the two-line caption vertically centred at the left padding and, when a usable QR bitmap
 * is given, a white rounded tile with the QR code inset at the right edge. Every size is in points
 * multiplied by scale. At scale 3 the tile is 168 px, the code 144 px, the inset 12 px and the
 * inner clip radius 36 - 12 = 24 px.
 */
private fun drawTripShareFooter(
    canvas: Canvas,
    footerTop: Float,
    imageWidth: Float,
    footerHeight: Float,
    scale: Float,
    qrCode: Bitmap?,
    titleTypeface: Typeface,
    subtitleTypeface: Typeface,
) {
    val horizontalPadding = 20f * scale
    val qrSize = 56f * scale
    val qrContentSize = 48f * scale
    val qrCornerRadius = 12f * scale
    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MaodouColors.primaryText.toArgb()
        textSize = 17f * scale
        typeface = titleTypeface
    }
    val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MaodouColors.secondaryText.toArgb()
        textSize = 13f * scale
        typeface = subtitleTypeface
    }
    val titleMetrics = titlePaint.fontMetrics
    val subtitleMetrics = subtitlePaint.fontMetrics
    val titleHeight = titleMetrics.descent - titleMetrics.ascent
    val subtitleHeight = subtitleMetrics.descent - subtitleMetrics.ascent
    val textSpacing = 6f * scale
    // Centres the whole title-plus-subtitle block within the footer, using ascent-to-descent
    // heights instead of the text size.
    val textStackTop = footerTop + ((footerHeight - (titleHeight + textSpacing + subtitleHeight)) / 2f)
    // Ascent is negative, so subtracting it moves the baseline down from the top of the block by
    // the title's ascent.
    val titleBaseline = textStackTop - titleMetrics.ascent
    // The subtitle baseline sits below the title's descent plus the spacing, plus the subtitle's
    // own ascent.
    val subtitleBaseline = titleBaseline + titleMetrics.descent + textSpacing - subtitleMetrics.ascent

    canvas.drawText("毛豆仪表盘", horizontalPadding, titleBaseline, titlePaint)
    canvas.drawText("扫码下载 App", horizontalPadding, subtitleBaseline, subtitlePaint)

    // The caption is drawn even without a QR code; a missing, recycled or empty code just leaves
    // the tile out.
    if (qrCode == null || qrCode.isRecycled || qrCode.width <= 0 || qrCode.height <= 0) return
    val qrLeft = imageWidth - horizontalPadding - qrSize
    val qrTop = footerTop + ((footerHeight - qrSize) / 2f)
    val qrRect = RectF(qrLeft, qrTop, qrLeft + qrSize, qrTop + qrSize)
    canvas.drawRoundRect(
        qrRect,
        qrCornerRadius,
        qrCornerRadius,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.White.toArgb() },
    )

    val qrInset = (qrSize - qrContentSize) / 2f
    val qrContentRect = RectF(
        qrLeft + qrInset,
        qrTop + qrInset,
        qrLeft + qrInset + qrContentSize,
        qrTop + qrInset + qrContentSize,
    )
    // The inner radius is shrunk by the inset so the code's rounded corners run parallel to the
    // tile's corners, and it cannot go negative.
    val clipRadius = (qrCornerRadius - qrInset).coerceAtLeast(0f)
    val clipPath = Path().apply {
        addRoundRect(qrContentRect, clipRadius, clipRadius, Path.Direction.CW)
    }
    // save and restore limit the rounded clip to the QR bitmap, so later drawing on this canvas is
    // not clipped.
    canvas.save()
    canvas.clipPath(clipPath)
    canvas.drawBitmap(
        qrCode,
        null,
        qrContentRect,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = false },
    )
    canvas.restore()
}

/**
 * Picks the footer scale in order: a finite positive requested value; else the bitmap density
 * divided by the 160 dpi baseline (480 dpi gives 3.0); else image width divided by 375, never
 * below 0.01.
 */
fun resolveTripSharePixelsPerPoint(
    requestedPixelsPerPoint: Float?,
    bitmapDensity: Int,
    imageWidthPixels: Int,
): Float {
    requestedPixelsPerPoint
        ?.takeIf { it.isFinite() && it > 0f }
        ?.let { return it }

    if (bitmapDensity > 0) {
        return bitmapDensity.toFloat() / DisplayMetrics.DENSITY_DEFAULT.toFloat()
    }

    return (imageWidthPixels.toFloat() / TRIP_SHARE_REFERENCE_WIDTH_POINTS).coerceAtLeast(0.01f)
}

/**
 * Encodes the image as PNG into the fixed cache file, overwriting any earlier share, and wraps its
 * FileProvider URI in an ACTION_SEND intent. Each failure step returns Failed with its own message
 * and not an exception.
 */
private fun prepareTripShareIntent(
    context: Context,
    image: Bitmap,
    shareTitle: String,
): PreparedTripShareIntent {
    val saveDirectory = File(context.cacheDir, TRIP_SHARE_CACHE_DIRECTORY).apply {
        // The early return inside apply leaves prepareTripShareIntent itself, not just the apply
        // block.
        if (!exists() && !mkdirs()) {
            return PreparedTripShareIntent.Failed("无法创建分享图片")
        }
    }
    val saveFile = File(saveDirectory, TRIP_SHARE_CACHE_FILE)
    val encoded = runCatching {
        saveFile.outputStream().buffered().use { out ->
            check(image.compress(Bitmap.CompressFormat.PNG, 100, out))
        }
    }
    if (encoded.isFailure) return PreparedTripShareIntent.Failed("分享图片生成失败")

    val contentUri = runCatching {
        FileProvider.getUriForFile(
            context,
            context.packageName + TRIP_SHARE_PROVIDER_AUTHORITY_SUFFIX,
            saveFile,
        )
    }.getOrNull() ?: return PreparedTripShareIntent.Failed("分享文件暂不可用")

    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, contentUri)
        putExtra(Intent.EXTRA_SUBJECT, shareTitle)
        putExtra(Intent.EXTRA_TITLE, shareTitle)
        // The URI is also set as ClipData so that the read grant flag applies to it when the
        // intent is wrapped in a chooser.
        clipData = ClipData.newRawUri(shareTitle, contentUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return PreparedTripShareIntent.Ready(sendIntent, contentUri)
}

/**
 * File work runs on Dispatchers.IO and the chooser launch on the main thread. The result tells
 * only whether the chooser could be started, and carries the shared URI on success.
 */
suspend fun launchTripShareSheet(
    context: Context,
    image: Bitmap,
    shareTitle: String,
    chooserTitle: String = "分享行程图片",
): TripShareSheetLaunchResult {
    val prepared = withContext(Dispatchers.IO) {
        prepareTripShareIntent(context, image, shareTitle)
    }
    return when (prepared) {
        is PreparedTripShareIntent.Failed -> TripShareSheetLaunchResult.Failed(prepared.message)
        is PreparedTripShareIntent.Ready -> withContext(Dispatchers.Main.immediate) {
            if (launchTripShareChooser(context, prepared.intent, chooserTitle)) {
                TripShareSheetLaunchResult.SheetOpened(prepared.contentUri)
            } else {
                TripShareSheetLaunchResult.Failed("无法打开系统分享面板")
            }
        }
    }
}

/**
 * Returns false instead of throwing when startActivity fails, for example when no activity can
 * handle the chooser.
 */
private fun launchTripShareChooser(
    context: Context,
    sendIntent: Intent,
    chooserTitle: String,
): Boolean = runCatching {
    val chooser = Intent.createChooser(sendIntent, chooserTitle).apply {
        // The chooser carries the read grant as well, so the target app can open the content URI
        // it receives.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Starting an activity from a non-Activity context requires a new task, otherwise
        // startActivity throws.
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(chooser)
}.isSuccess

/**
 * Blocking; must run off the main thread. On API 29 and above the row is inserted as pending under
 * Pictures, written, then published by clearing IS_PENDING. On older versions the row is inserted
 * without a relative path. Any failure after insertion deletes the row so no empty entry is left
 * in the gallery.
 */
fun saveTripShareImageToGallery(
    context: Context,
    image: Bitmap,
): TripShareSaveResult {
    if (needsLegacyGalleryPermission(context)) return TripShareSaveResult.PermissionRequired

    val resolver = context.contentResolver
    // The millisecond timestamp keeps file names distinct across repeated saves.
    val fileName = "maodou-trip-${System.currentTimeMillis()}.png"
    val pendingItem = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/毛豆仪表盘")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    val uri = runCatching {
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pendingItem)
    }.getOrNull() ?: return TripShareSaveResult.Failed("保存失败")

    val encoded = runCatching {
        resolver.openOutputStream(uri)?.buffered()?.use { out ->
            check(image.compress(Bitmap.CompressFormat.PNG, 100, out))
        } ?: error("gallery_output_unavailable")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val publishedItem = ContentValues().apply {
                put(MediaStore.Images.Media.IS_PENDING, 0)
            }
            // Publishing must update at least one row; otherwise the item would stay hidden, so it
            // is treated as failed and deleted.
            if (resolver.update(uri, publishedItem, null, null) <= 0) {
                error("gallery_publish_failed")
            }
        }
    }
    if (encoded.isFailure) {
        runCatching { resolver.delete(uri, null, null) }
        return TripShareSaveResult.Failed("保存失败")
    }
    return TripShareSaveResult.Saved(uri)
}

/**
 * True only on API 28 or lower when WRITE_EXTERNAL_STORAGE is not granted; newer versions write
 * through MediaStore without it.
 */
private fun needsLegacyGalleryPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ) != PackageManager.PERMISSION_GRANTED

/**
 * Scales a tall bitmap so its height is exactly the preview cap, keeping the aspect ratio; e.g.
 * 1200 x 8800 becomes 600 x 4400. Bitmaps within the cap, bitmaps with no width, or any failed
 * scale return the original.
 */
private fun Bitmap.downsampledForTripSharePreview(): Bitmap {
    if (height <= TRIP_SHARE_PREVIEW_MAX_HEIGHT_PIXELS || width <= 0) return this
    val ratio = TRIP_SHARE_PREVIEW_MAX_HEIGHT_PIXELS.toFloat() / height.toFloat()
    val targetWidth = (width * ratio).toInt().coerceAtLeast(1)
    return runCatching {
        Bitmap.createScaledBitmap(
            this,
            targetWidth,
            TRIP_SHARE_PREVIEW_MAX_HEIGHT_PIXELS,
            true,
        )
    }.getOrDefault(this)
}
