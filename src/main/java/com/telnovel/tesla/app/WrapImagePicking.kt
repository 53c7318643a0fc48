/*
 * Reads a wrap image from a content Uri, shows its size and dimensions, then immediately uploads
 * it, writing progress into shared Compose states. Reading and decoding run on the IO dispatcher.
 * upload launches the submission in the caller's scope, so pickWrapImage returns before the upload
 * ends.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.telnovel.tesla.data.VehicleWrapSubmissionRepository
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Any read or decode failure sets FAILURE with the exception message as the hint, while
 * cancellation is rethrown.
 */
internal suspend fun pickWrapImage(
    context: Context,
    uri: Uri,
    selectedImage: MutableState<SelectedWrapImage?>,
    phase: MutableState<WrapSubmissionPhase>,
    hint: MutableState<String>,
    scope: CoroutineScope,
    repository: VehicleWrapSubmissionRepository,
    haptics: HapticFeedback,
) {
    try {
        val loaded = withContext(Dispatchers.IO) { loadSelectedWrapImage(context, uri) }
        selectedImage.value = loaded
        phase.value = WrapSubmissionPhase.READY
        // Size rounds up to whole kilobytes, so 1,025 bytes shows as 2 KB.
        hint.value = "已选择 ${ceil(loaded.bytes.size / 1024.0).toInt()} KB · ${loaded.width}×${loaded.height}"
        upload(scope, phase, hint, repository, haptics, selectedImage, loaded)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        phase.value = WrapSubmissionPhase.FAILURE
        hint.value = error.message ?: "读取图片失败，请重新选择"
    }
}

private fun loadSelectedWrapImage(context: Context, uri: Uri): SelectedWrapImage {
    // A null stream or undecodable bytes both throw the same message, which becomes the hint.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("读取图片失败，请重新选择")
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("读取图片失败，请重新选择")
    // Name falls back to wrap.png without a last path segment, and dimensions come from the
    // decoded bitmap.
    return SelectedWrapImage(uri.lastPathSegment?.substringAfterLast('/') ?: "wrap.png", bytes, bitmap.asImageBitmap(), bitmap.width, bitmap.height)
}

/** Submits the picked image; a newer pick replaces selectedImage, so an older upload's result is dropped. */
private fun upload(
    scope: CoroutineScope,
    phase: MutableState<WrapSubmissionPhase>,
    hint: MutableState<String>,
    repository: VehicleWrapSubmissionRepository,
    haptics: HapticFeedback,
    selectedImage: MutableState<SelectedWrapImage?>,
    image: SelectedWrapImage,
) {
    phase.value = WrapSubmissionPhase.UPLOADING
    scope.launch {
        val result = runCatching { repository.submitPng(image.bytes, image.fileName) }
        // Reference comparison: even an equal re-pick is a new object, so only the latest result
        // applies.
        if (selectedImage.value !== image) return@launch
        // runCatching also catches cancellation, and rethrowing here keeps a cancelled current
        // upload from showing FAILURE.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        result.onSuccess { receipt ->
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            phase.value = WrapSubmissionPhase.SUCCESS
            hint.value = "${receipt.templateId} · ${receipt.status}"
        }.onFailure { error ->
            phase.value = WrapSubmissionPhase.FAILURE
            hint.value = error.message ?: "上传失败，请重试"
        }
    }
}
