package com.telnovel.tesla.app

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.telnovel.tesla.R
import java.io.File
import java.io.FileOutputStream
import java.net.URI

internal const val ShareAppTitle = "毛豆仪表盘 · 把手机变成车载仪表盘"
internal const val ShareAppText = "开车时看速度和行程很清爽"
internal const val ShareAppDefaultWebsite = "https://share.example/"

/** Opens only the Android system sharing sheet. */
internal fun launchShareAppSystemShare(
    context: Context,
    officialWebsiteUrl: String? = null,
): Result<Unit> = runCatching {
    // An invalid website throws here, so the Result fails before any intent is built or launched.
    val payload = shareAppPayload(officialWebsiteUrl)
    // Null here means the image could not be prepared; the share goes out as text only.
    val imageUri = shareAppPreviewUri(context)
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, payload.title)
        putExtra(Intent.EXTRA_TITLE, payload.title)
        putExtra(Intent.EXTRA_TEXT, payload.combinedText)
        if (imageUri != null) {
            // The image travels as ClipData with a read grant so share targets can open it.
            clipData = ClipData.newUri(context.contentResolver, payload.title, imageUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    val chooser = Intent.createChooser(sendIntent, "分享毛豆仪表盘").apply {
        // Starting an activity from a non-Activity context needs a new task, or startActivity
        // throws.
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(chooser)
}

internal fun shareAppPayload(rawWebsite: String?): ShareAppPayload = ShareAppPayload(
    title = ShareAppTitle,
    text = ShareAppText,
    website = validatedShareWebsite(rawWebsite),
)

internal fun validatedShareWebsite(rawValue: String?): String {
    // Input is trimmed; null, empty or whitespace-only input falls back to the default site.
    val value = rawValue?.trim().orEmpty().ifBlank { ShareAppDefaultWebsite }
    val uri = runCatching { URI(value) }.getOrNull()
    // Only https with a non-blank host and no user info passes. Unparseable input gives a null URI
    // and is rejected too.
    if (uri?.scheme?.equals("https", ignoreCase = true) != true || uri.host.isNullOrBlank() || uri.userInfo != null) {
        throw IllegalArgumentException("分享链接不可用")
    }
    return value
}

/**
 * Share intents can only expose content URIs. Keep the product image as a private cache copy in a
 * dedicated path and expose it through the FileProvider.
 * Any failure degrades to a text-only share and keeps the sharing sheet available.
 */
private fun shareAppPreviewUri(context: Context): Uri? = runCatching {
    val directory = File(context.cacheDir, "share-app").apply {
        // mkdirs() returns false when the directory already exists, so isDirectory accepts that
        // case.
        check(mkdirs() || isDirectory)
    }
    // A fixed name means each share overwrites the previous copy.
    val output = File(directory, "share-app-image.png")
    context.resources.openRawResource(R.drawable.share_app_image).use { input ->
        FileOutputStream(output).use { target -> input.copyTo(target) }
    }
    FileProvider.getUriForFile(
        context,
        "${context.packageName}.acceleration-share",
        output,
    )
}.getOrNull()
