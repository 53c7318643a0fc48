/*
 * Shows a contact screen with a chat ID and a QR code, and lets the user copy the ID to the
 * clipboard or save the QR image to the shared photo library. When a remote QR URL is given, it is
 * validated and downloaded on the IO dispatcher with a size cap. The download is cached on disk
 * under a SHA-256 key and shown in place of the bundled drawable, which is used otherwise. Saving
 * moves through savePhase: a LaunchedEffect turns results into toasts and resets them to IDLE,
 * while PERMISSION_DENIED opens a settings dialog that blocks other input. On Android 9 and lower,
 * write permission is requested first and the bitmap waits in pendingPermissionBitmap for the
 * result.
 */
package com.telnovel.tesla.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.telnovel.tesla.R
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.parity.IosToastCenter
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The same value is shown on screen and copied to the clipboard.
 */
private const val ContactDeveloperWechatId = "ExampleContactId"

/**
 * Stateful wrapper that owns load and save state and wires the permission launcher and settings
 * dialog. It hands a plain ContactDeveloperUiState and callbacks to ContactDeveloperFeatureScreen.
 * With activeRoute false, back and every action do nothing and the dialog stays hidden.
 */
@Composable
fun ContactDeveloperSettingsScreen(
    settings: LocalSettingsSnapshot,
    onBack: () -> Unit,
    remoteQrUrl: String? = null,
    modifier: Modifier = Modifier,
    activeRoute: Boolean = true,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This phase drives the toasts, the settings dialog and the input blocking all at once.
    var savePhase by remember { mutableStateOf(ContactQrSavePhase.IDLE) }
    // The launcher callback receives only the grant flag, so the bitmap to save is parked here
    // across the request.
    var pendingPermissionBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Keyed on context so it is decoded once per context. It can be null if decoding fails, and
    // the save path then reports FAILURE.
    val localQrCode = remember(context) { BitmapFactory.decodeResource(context.resources, R.drawable.contact_qrcode) }
    // Restarts whenever remoteQrUrl changes. The value is null until the load finishes, and for a
    // blank URL it stays null. contactQrLoadPhase reads that case as LOCAL_FALLBACK rather than
    // loading, because it checks hasRemoteUrl first.
    val remoteLoadResult = produceState<Result<Bitmap>?>(initialValue = null, remoteQrUrl) {
        value = remoteQrUrl.takeIf { !it.isNullOrBlank() }?.let { loadContactQrCode(context, it) }
    }

    // A failed Result becomes null here, so display and saving fall back to the bundled image.
    val remoteQrCode = remoteLoadResult.value?.getOrNull()
    val loadPhase =
        contactQrLoadPhase(
            hasRemoteUrl = !remoteQrUrl.isNullOrBlank(),
            requestCompleted = remoteLoadResult.value != null,
            requestSucceeded = remoteQrCode != null,
        )

    // SAVING is set before saveQrToPhotoLibrary switches to IO, so it is visible while the write
    // runs. Then true maps to SUCCESS and false to FAILURE.
    fun saveBitmap(bitmap: Bitmap) {
        scope.launch {
            savePhase = ContactQrSavePhase.SAVING
            savePhase = if (saveQrToPhotoLibrary(context, bitmap)) ContactQrSavePhase.SUCCESS else ContactQrSavePhase.FAILURE
        }
    }
    // The pending bitmap is cleared before branching so a later grant cannot reuse a stale one. A
    // denial, or a missing bitmap, moves to PERMISSION_DENIED and shows the settings dialog.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val bitmap = pendingPermissionBitmap
            pendingPermissionBitmap = null
            if (granted && bitmap != null) saveBitmap(bitmap) else savePhase = ContactQrSavePhase.PERMISSION_DENIED
        }
    // Keyed on savePhase, so each SUCCESS or FAILURE toasts once. The reset to IDLE restarts the
    // effect, which then falls into the no-op branch.
    LaunchedEffect(savePhase) {
        when (savePhase) {
            ContactQrSavePhase.SUCCESS -> {
                IosToastCenter.showSuccess("已保存到相册")
                savePhase = ContactQrSavePhase.IDLE
            }
            ContactQrSavePhase.FAILURE -> {
                IosToastCenter.show("保存失败")
                savePhase = ContactQrSavePhase.IDLE
            }
            else -> Unit
        }
    }
    // The dialog shows only while this route is active, even if the phase stays PERMISSION_DENIED.
    val isPermissionPromptActive = activeRoute && savePhase == ContactQrSavePhase.PERMISSION_DENIED
    QrPhotoPermissionHost(
        visible = isPermissionPromptActive,
        onCancel = { savePhase = ContactQrSavePhase.IDLE },
        onOpenSettings = {
            savePhase = ContactQrSavePhase.IDLE
            runCatching {
                // The phase is reset before this call so the dialog closes even when the activity
                // cannot start. runCatching keeps that failure from crashing the screen.
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ),
                )
            }
        },
        modifier = modifier,
    ) {
    // Passed as the host's content, so the dialog draws above it. The guard inside onAction drops
    // every action on an inactive route or while the dialog is open.
    ContactDeveloperFeatureScreen(
        state = ContactDeveloperUiState(
            wechatId = ContactDeveloperWechatId,
            remoteQrBitmap = remoteQrCode,
            qrLoadPhase = loadPhase,
            savePhase = savePhase,
        ),
        onBack = {
            if (activeRoute && savePhase != ContactQrSavePhase.PERMISSION_DENIED) onBack()
        },
        onAction = { action ->
            if (!activeRoute || savePhase == ContactQrSavePhase.PERMISSION_DENIED) return@ContactDeveloperFeatureScreen
            when (action) {
                // The label given to newPlainText is only the clip's description; the copied text
                // is the ID.
                ContactDeveloperAction.CopyWechatId -> {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("微信号", ContactDeveloperWechatId))
                    IosToastCenter.showSuccess("已复制")
                }
                // The remote bitmap is preferred over the bundled one, matching what the card
                // displays.
                ContactDeveloperAction.SaveQrCode -> {
                    val bitmap = remoteQrCode ?: localQrCode
                    // Both sources are null only if there is no remote bitmap and the drawable
                    // failed to decode; this ends in the FAILURE toast.
                    if (bitmap == null) {
                        savePhase = ContactQrSavePhase.FAILURE
                    } else if (contactQrRequiresLegacyWritePermission(Build.VERSION.SDK_INT) &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // Parked before launching, because the result callback reads it.
                        pendingPermissionBitmap = bitmap
                        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    } else {
                        // Reached on Android 10+ or when permission is already granted; the write
                        // goes straight through MediaStore.
                        saveBitmap(bitmap)
                    }
                }
            }
        },
    )
    }
}

/**
 * Stateless layout that renders from state and reports taps as actions. Of the state it reads only
 * wechatId and remoteQrBitmap, and the image shown depends only on whether the bitmap is non-null.
 */
@Composable
fun ContactDeveloperFeatureScreen(
    state: ContactDeveloperUiState,
    onBack: () -> Unit,
    onAction: (ContactDeveloperAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
    ) {
        // The top bar lives in its own full-size column under the status bar. The card column is a
        // separate child of the Box, so the bar's height does not move the centered content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ContactDeveloperTopBar(onBack = onBack)
        }
        // Centered in the whole Box and then lifted 50dp above center.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = (-50).dp)
                .width(295.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A fixed 295 by 297 white card with the QR image scaled to fit inside it.
            Box(
                modifier = Modifier
                    .width(295.dp)
                    .height(297.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                val remoteQrCode = state.remoteQrBitmap
                if (remoteQrCode != null) {
                    Image(
                        bitmap = remoteQrCode.asImageBitmap(),
                        contentDescription = "开发者微信二维码",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // This fallback loads the drawable through painterResource and does not use
                    // the wrapper's localQrCode bitmap.
                    Image(
                        painter = painterResource(R.drawable.contact_qrcode),
                        contentDescription = "开发者微信二维码",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            MaodouText(
                text = "微信号： ${state.wechatId}",
                color = MaodouColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
            Spacer(Modifier.height(32.dp))
            // The primary button uses a white background with black text.
            ContactDeveloperButton("复制去微信添加", primary = true) { onAction(ContactDeveloperAction.CopyWechatId) }
            Spacer(Modifier.height(12.dp))
            ContactDeveloperButton("保存二维码", primary = false) { onAction(ContactDeveloperAction.SaveQrCode) }
        }
    }
}

@Composable
private fun ContactDeveloperTopBar(onBack: () -> Unit) {
    // The 52dp leading box and the 52dp trailing spacer balance each other, so the weighted title
    // is centered on the full row width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.width(52.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            MaodouBackButton(onClick = onBack)
        }
        MaodouText(
            text = "联系开发者",
            modifier = Modifier.weight(1f),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        Spacer(Modifier.width(52.dp))
    }
}

@Composable
private fun ContactDeveloperButton(
    title: String,
    primary: Boolean,
    onClick: () -> Unit,
) {
    // Primary buttons are white with black text; secondary buttons use the theme background with
    // white text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (primary) Color.White else MaodouColors.contactSecondaryButtonBackground,
            )
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(
            text = title,
            color = if (primary) Color.Black else Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

/**
 * Shows the bundled-image case with idle saving.
 */
@Preview
@Composable
private fun ContactDeveloperPreview() {
    MaodouTheme {
        ContactDeveloperFeatureScreen(
            state = ContactDeveloperUiState(
                remoteQrBitmap = null,
                qrLoadPhase = ContactQrLoadPhase.LOCAL_FALLBACK,
                savePhase = ContactQrSavePhase.IDLE,
            ),
            onBack = {},
            onAction = {},
        )
    }
}

/**
 * The branches are checked in order. For example, hasRemoteUrl true with requestCompleted false
 * gives LOADING_REMOTE whatever requestSucceeded says. Without a URL, LOCAL_FALLBACK wins over
 * everything else.
 */
internal fun contactQrLoadPhase(
    hasRemoteUrl: Boolean,
    requestCompleted: Boolean,
    requestSucceeded: Boolean,
): ContactQrLoadPhase = when {
    !hasRemoteUrl -> ContactQrLoadPhase.LOCAL_FALLBACK
    !requestCompleted -> ContactQrLoadPhase.LOADING_REMOTE
    requestSucceeded -> ContactQrLoadPhase.REMOTE_READY
    else -> ContactQrLoadPhase.REMOTE_FAILED
}

/**
 * Returns null instead of throwing, because runCatching catches both URI syntax errors and failed
 * require calls. Only https with a non-blank host, no user info and no fragment passes, so an http
 * URL or a URL carrying user info yields null.
 */
internal fun validatedContactQrUrl(rawUrl: String): URL? = runCatching {
    val uri = URI(rawUrl)
    require(uri.scheme.equals("https", ignoreCase = true))
    require(!uri.host.isNullOrBlank())
    require(uri.rawUserInfo.isNullOrBlank())
    require(uri.fragment.isNullOrBlank())
    uri.toURL()
}.getOrNull()

/**
 * The result is 64 lowercase hex characters, since each of the 32 digest bytes becomes two. The
 * same URL string always maps to the same cache file name.
 */
internal fun contactQrCacheKey(rawUrl: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(rawUrl.toByteArray())
        .joinToString(separator = "") { byte -> "%02x".format(byte) }

/**
 * Wraps every failure in Result except cancellation. Cancellation is rethrown so produceState can
 * stop the coroutine when the URL changes or the screen leaves composition.
 */
private suspend fun loadContactQrCode(context: Context, rawUrl: String): Result<Bitmap> = withContext(Dispatchers.IO) {
    try {
        // An invalid URL throws here and comes back as a failed Result.
        val endpoint = requireNotNull(validatedContactQrUrl(rawUrl))
        // check fails the load if the cache directory neither exists nor can be created.
        val cacheDir = File(context.cacheDir, "contact-developer-qr").also { directory ->
            check(directory.isDirectory || directory.mkdirs())
        }
        val cacheKey = contactQrCacheKey(rawUrl)
        val cacheFile = File(cacheDir, "$cacheKey.png")
        // A usable cached file is returned without any network request or check against the
        // server.
        if (cacheFile.isFile) {
            val cached = BitmapFactory.decodeFile(cacheFile.absolutePath)
            if (cached != null && cached.width > 0 && cached.height > 0) return@withContext Result.success(cached)
            // An undecodable or empty cached file is removed so that the download below replaces
            // it.
            cached?.recycle()
            cacheFile.delete()
        }
        // Stops before opening a connection if the caller has already been cancelled.
        currentCoroutineContext().ensureActive()
        val connection = endpoint.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            connection.instanceFollowRedirects = true
            connection.useCaches = true
            connection.connect()
            // Any non-2xx status turns into a failed Result.
            require(connection.responseCode in 200..299)
            // contentLengthLong is -1 when the length is unknown, which passes here. The byte
            // count in the read loop then enforces the cap.
            require(connection.contentLengthLong <= ContactQrDownloadLimitBytes)
            // The final URL after redirects must still pass validation.
            require(validatedContactQrUrl(connection.url.toString()) != null)
            // Each read is counted before it is written. With the 8 MiB cap of 8,388,608 bytes, a
            // body one byte longer fails the require and the load. Cancellation is checked on
            // every pass.
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var totalBytes = 0
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    totalBytes += read
                    require(totalBytes <= ContactQrDownloadLimitBytes)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            currentCoroutineContext().ensureActive()
            // decodeByteArray returns null for data that is not an image, which fails the load.
            val bitmap = requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            require(bitmap.width > 0 && bitmap.height > 0)
            // Written to a uniquely named temp file and then renamed, so the cache path only ever
            // receives a fully written file. Caching errors are swallowed, and the decoded bitmap
            // is still returned.
            val partialFile = File(cacheDir, "$cacheKey.${System.nanoTime()}.tmp")
            try {
                partialFile.outputStream().use { output -> output.write(bytes) }
                if (!partialFile.renameTo(cacheFile)) partialFile.delete()
            } catch (e: Exception) {
                partialFile.delete()
            }
            Result.success(bitmap)
        } finally {
            // The connection is released after both success and failure.
            connection.disconnect()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

/**
 * 8 * 1024 * 1024 = 8,388,608 bytes, used for both the header check and the streamed count.
 */
private const val ContactQrDownloadLimitBytes = 8 * 1024 * 1024

/**
 * Returns true only if the whole insert, write and publish succeeded. On failure, a row that was
 * already inserted is deleted.
 */
private suspend fun saveQrToPhotoLibrary(context: Context, source: Bitmap): Boolean = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    // On Android 10+, RELATIVE_PATH puts the file in a Pictures subfolder, and IS_PENDING hides
    // the entry until it is cleared at the end.
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "maodou-contact-qrcode-${System.currentTimeMillis()}.png")
        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/毛豆仪表盘")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    var uri: Uri? = null
    runCatching {
        // The source is drawn onto a fresh ARGB_8888 copy, and only that copy is recycled in
        // finally. The source bitmap stays usable for display and later saves.
        val bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        try {
            Canvas(bitmap).drawBitmap(source, 0f, 0f, null)
            // A null insert result fails the save before anything is written.
            val inserted = requireNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
            uri = inserted
            // A null stream becomes an error, and a false return from compress fails the check.
            resolver.openOutputStream(inserted)?.use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
            } ?: error("photo_output_unavailable")
            // Clearing IS_PENDING publishes the finished image to other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(inserted, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }
        } finally {
            bitmap.recycle()
        }
    }.onFailure {
        // The cleanup delete has its own runCatching so a failure there cannot change the false
        // result.
        uri?.let { failedUri -> runCatching { resolver.delete(failedUri, null, null) } }
    }.isSuccess
}

/**
 * True for API 28 and below. From Android 10 on, an app can add its own images through MediaStore
 * without this permission.
 */
internal fun contactQrRequiresLegacyWritePermission(sdkInt: Int): Boolean = sdkInt <= Build.VERSION_CODES.P

/**
 * Draws the content first and then the dialog on top. Dismissing outside the dialog and the cancel
 * button both call onCancel.
 */
@Composable
private fun QrPhotoPermissionHost(
    visible: Boolean,
    onCancel: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier) {
        content()
        if (visible) {
            IosAlertDialog(
                onDismissRequest = onCancel,
                confirmButton = { MaodouText("去设置", Modifier.clickable(onClick = onOpenSettings)) },
                dismissButton = { MaodouText("取消", Modifier.clickable(onClick = onCancel)) },
                title = { MaodouText("需要相册权限") },
                text = { MaodouText("请在系统设置中允许毛豆访问相册，以便保存二维码。") },
            )
        }
    }
}
