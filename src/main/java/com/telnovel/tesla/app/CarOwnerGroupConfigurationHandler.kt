/*
 * Turns one remote configuration into visible QR state. It publishes the contributor image URLs,
 * then does one of three things: reports a missing URL, reuses a URL already marked ready, or
 * downloads the QR image into a temporary file. The readyUrl reference is the success marker
 * shared across calls on the same handler. Download results are applied only if the screen,
 * lifecycle, environment and current repository configuration still match.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Validates one configuration snapshot and publishes the QR URL and bitmap.
 */
internal class CarOwnerGroupConfigurationHandler(
    private val readyUrl: AtomicReference<String?>,
    private val cacheFile: File,
    private val lifecycle: Lifecycle,
    private val environment: String,
    private val applicationContext: Context,
    private val appConfigRepository: AppConfigRepository,
    private val contributorImageUrls: MutableState<List<String>>,
    private val loadPhase: MutableState<CarOwnerGroupLoadPhase>,
    private val qrOrigin: MutableState<CarOwnerGroupQrOrigin>,
    private val statusMessage: MutableState<String?>,
    private val stillActive: State<Boolean>,
    private val qrBitmap: MutableState<Bitmap?>,
) {
    /**
     * Contributor URLs are published before any check, so they update even when the QR URL is
     * missing.
     */
    suspend operator fun invoke(configuration: CarOwnerGroupRemoteConfiguration) {
        contributorImageUrls.value = configuration.contributorImageUrls
        val qrCodeUrl = configuration.qrCodeUrl
        if (qrCodeUrl == null) {
            // Clear the in-memory success marker so a later valid URL still downloads.
            readyUrl.set(null)
            loadPhase.value = CarOwnerGroupLoadPhase.CONFIGURATION_UNAVAILABLE
            statusMessage.value = if (qrOrigin.value == CarOwnerGroupQrOrigin.LAST_SUCCESSFUL_CACHE) {
                "远程配置未提供有效二维码地址，当前显示上次成功缓存"
            } else {
                "远程配置未提供有效的车友群二维码地址"
            }
            return
        }
        // Skips the download when this URL already succeeded; for example, a second emission
        // carrying the same URL goes straight to READY with no message.
        if (readyUrl.get() == qrCodeUrl) {
            loadPhase.value = CarOwnerGroupLoadPhase.READY
            statusMessage.value = null
            return
        }

        loadPhase.value = CarOwnerGroupLoadPhase.DOWNLOADING_QR_CODE
        // A random suffix gives each attempt its own file beside the cache file, so separate
        // attempts never write to the same temporary path.
        val temporaryFile = File(cacheFile.parentFile, "${cacheFile.name}.${UUID.randomUUID()}.tmp")
        try {
            val downloadedBitmap = downloadFreshGroupQr(qrCodeUrl, temporaryFile)
            currentCoroutineContext().ensureActive()
            // Any mismatch means the result is stale, so the call returns with the phase still at
            // DOWNLOADING_QR_CODE and readyUrl unchanged, which lets a later emission of this URL
            // try again.
            if (
                !stillActive.value ||
                !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
                environment != ApiServerSelection.environmentName(applicationContext) ||
                qrCodeUrl != carOwnerGroupConfiguration(appConfigRepository.config.value).qrCodeUrl
            ) return

            if (downloadedBitmap.isSuccess) {
                val bitmap = downloadedBitmap.getOrThrow()
                // After a successful rename, the temporary path no longer exists, so the delete in
                // the finally block has nothing to remove.
                temporaryFile.renameTo(cacheFile)
                qrBitmap.value = bitmap
                qrOrigin.value = CarOwnerGroupQrOrigin.REMOTE
                readyUrl.set(qrCodeUrl)
                loadPhase.value = CarOwnerGroupLoadPhase.READY
                statusMessage.value = null
            } else {
                loadPhase.value = CarOwnerGroupLoadPhase.DOWNLOAD_FAILED
                statusMessage.value = if (qrBitmap.value != null) {
                    "二维码更新失败，当前显示已有图片"
                } else {
                    downloadedBitmap.exceptionOrNull()?.localizedMessage ?: "二维码加载失败"
                }
            }
        } finally {
            // Failed or abandoned downloads never alter the currently displayed image.
            temporaryFile.delete()
        }
    }
}
