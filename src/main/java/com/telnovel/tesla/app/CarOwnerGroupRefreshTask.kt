/*
 * Runs one refresh. It resets the phase and message, shows the last successful cached QR for this
 * environment and then, if a repository is present, builds a CarOwnerGroupConfigurationHandler and
 * passes its invoke to refreshAndObserveCarOwnerGroup. The handler writes to the same phase,
 * message, bitmap, origin and contributor states this task received.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import java.util.concurrent.atomic.AtomicReference

/**
 * Paints local fallback data, performs a refresh attempt, and starts configuration
 * observation that reports the resulting state.
 */
internal class CarOwnerGroupRefreshTask(
    private val applicationContext: Context,
    private val environment: String,
    private val appConfigRepository: AppConfigRepository?,
    private val loadPhase: MutableState<CarOwnerGroupLoadPhase>,
    private val statusMessage: MutableState<String?>,
    private val qrBitmap: MutableState<Bitmap?>,
    private val qrOrigin: MutableState<CarOwnerGroupQrOrigin>,
    private val lifecycle: Lifecycle,
    private val contributorImageUrls: MutableState<List<String>>,
    private val stillActive: State<Boolean>,
) {
    suspend operator fun invoke() {
        loadPhase.value = CarOwnerGroupLoadPhase.REFRESHING_CONFIGURATION
        statusMessage.value = null
        val cacheFile = groupQrCacheFile(applicationContext, environment)
        // A null result leaves the current bitmap and origin untouched; otherwise the cached image
        // is shown before any remote configuration is handled.
        loadLastSuccessfulGroupQr(cacheFile)?.let {
            qrBitmap.value = it
            qrOrigin.value = CarOwnerGroupQrOrigin.LAST_SUCCESSFUL_CACHE
        }

        // Without a repository the cached image stays visible but no updates arrive.
        val repository = appConfigRepository ?: run {
            loadPhase.value = CarOwnerGroupLoadPhase.CONFIGURATION_UNAVAILABLE
            statusMessage.value = "远程配置暂不可用"
            return
        }
        // A fresh marker for each invocation means the first valid URL handled in this run is
        // downloaded, even if an earlier run already succeeded with it.
        val readyUrl = AtomicReference<String?>()
        val onConfiguration = CarOwnerGroupConfigurationHandler(
            readyUrl = readyUrl,
            cacheFile = cacheFile,
            lifecycle = lifecycle,
            environment = environment,
            applicationContext = applicationContext,
            appConfigRepository = repository,
            contributorImageUrls = contributorImageUrls,
            loadPhase = loadPhase,
            qrOrigin = qrOrigin,
            statusMessage = statusMessage,
            stillActive = stillActive,
            qrBitmap = qrBitmap,
        )

        // Each emitted configuration is handed to the handler.
        refreshAndObserveCarOwnerGroup(repository, onConfiguration::invoke)
    }
}
