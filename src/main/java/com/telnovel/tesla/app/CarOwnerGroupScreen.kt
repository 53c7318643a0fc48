/*
 * Shows the screen for joining the car-owner group by QR code. The helpers here turn remote config
 * into a QR URL and a list of contributor images, keep the QR as a per-environment PNG under
 * filesDir, and decode a saved copy on request. CarOwnerGroupScreen holds the screen state in
 * remembered mutable states and passes them to CarOwnerGroupRefreshTask, which runs in a
 * LaunchedEffect keyed on a retry counter. CarOwnerGroupContent only renders a
 * CarOwnerGroupScreenState snapshot and reports back and retry taps.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal fun carOwnerGroupConfiguration(snapshot: AppConfigSnapshot): CarOwnerGroupRemoteConfiguration {
    val group = snapshot.objectValue("car_owner_group").orEmpty()
    return CarOwnerGroupRemoteConfiguration(
        qrCodeUrl = (group["qr_code_url"] as? String)?.trim()?.takeIf { it.startsWith("https://") || it.startsWith("http://") },
        contributorImageUrls = (group["contributor_image_urls"] as? List<*>).orEmpty().filterIsInstance<String>(),
    )
}

/**
 * The file name carries the environment, e.g. "test" gives car-owner-group/test-qr.png. The parent
 * directory is created on every call, and the result of mkdirs is ignored.
 */
internal fun groupQrCacheFile(context: Context, environment: String): File =
    File(context.filesDir, "car-owner-group/$environment-qr.png").also { it.parentFile?.mkdirs() }

/**
 * Returns null when no file exists, and also when decodeFile cannot decode the file.
 */
internal fun loadLastSuccessfulGroupQr(cacheFile: File): Bitmap? =
    if (cacheFile.isFile) BitmapFactory.decodeFile(cacheFile.path) else null

/**
 * Runs on the IO dispatcher, and runCatching turns every exception into a failed Result, including
 * the status check. The body is written to destination before decoding, so the file is replaced
 * even when the new bytes then fail to decode.
 */
internal suspend fun downloadFreshGroupQr(url: String, destination: File): Result<Bitmap> = withContext(Dispatchers.IO) {
    runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Only exactly 200 passes, so other 2xx codes such as 204 also end as failures.
            check(connection.responseCode == 200) { "二维码下载失败: HTTP ${connection.responseCode}" }
            connection.inputStream.use { input -> destination.outputStream().use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
        BitmapFactory.decodeFile(destination.path) ?: error("二维码图片无法识别")
    }
}

internal suspend fun refreshAndObserveCarOwnerGroup(
    repository: AppConfigRepository,
    onConfiguration: suspend (CarOwnerGroupRemoteConfiguration) -> Unit,
) {
    // A forced refresh is requested before collecting starts. Each value the config flow emits
    // then goes through CarOwnerGroupConfigMapCollector on its way to onConfiguration.
    repository.refreshIfNeeded(force = true)
    repository.config.collect(CarOwnerGroupConfigMapCollector(FlowCollector { onConfiguration(it) }))
}

@Composable
internal fun CarOwnerGroupScreen(appConfigRepository: AppConfigRepository?, onBack: () -> Unit) {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val loadPhase = remember { mutableStateOf(CarOwnerGroupLoadPhase.REFRESHING_CONFIGURATION) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val qrOrigin = remember { mutableStateOf(CarOwnerGroupQrOrigin.PROJECT_FALLBACK) }
    val contributorImageUrls = remember { mutableStateOf(emptyList<String>()) }
    // Is set to false when the screen leaves composition, and is handed to the refresh task so the
    // task can see that the screen is gone.
    val stillActive = remember { mutableStateOf(true) }
    // Each retry increments this key, which cancels the running LaunchedEffect block and starts a
    // fresh CarOwnerGroupRefreshTask.
    var attempt by remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) { onDispose { stillActive.value = false } }
    LaunchedEffect(attempt) {
        CarOwnerGroupRefreshTask(
            context, ApiServerSelection.environmentName(context), appConfigRepository, loadPhase, statusMessage,
            qrBitmap, qrOrigin, lifecycle, contributorImageUrls, stillActive,
        )()
    }
    CarOwnerGroupContent(
        state = CarOwnerGroupScreenState(qrBitmap.value, loadPhase.value, statusMessage.value, contributorImageUrls.value),
        onNavigateBack = onBack,
        onRetry = { attempt++ },
    )
}

@Composable
internal fun CarOwnerGroupContent(state: CarOwnerGroupScreenState, onNavigateBack: () -> Unit, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(MaodouColors.primaryBackground).statusBarsPadding().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        MaodouBackButton(Modifier.align(Alignment.Start), onClick = onNavigateBack)
        MaodouText("扫码加入毛豆仪表盘车友群", color = MaodouColors.primaryText, fontSize = 20.sp)
        // The image depends only on whether a bitmap exists, not on the phase, so a QR can stay
        // visible beside a loading or error message.
        state.qrBitmap?.let { Image(it.asImageBitmap(), "车友群二维码", Modifier.size(240.dp)) }
        // The loading text appears in the two in-progress phases and the retry control only in the
        // two failure phases. Any other phase shows neither.
        if (state.loadPhase == CarOwnerGroupLoadPhase.REFRESHING_CONFIGURATION || state.loadPhase == CarOwnerGroupLoadPhase.DOWNLOADING_QR_CODE) {
            MaodouText("正在加载二维码...", color = MaodouColors.primaryText)
        }
        state.statusMessage?.let { MaodouText(it, color = MaodouColors.primaryText) }
        if (state.loadPhase == CarOwnerGroupLoadPhase.CONFIGURATION_UNAVAILABLE || state.loadPhase == CarOwnerGroupLoadPhase.DOWNLOAD_FAILED) {
            MaodouText("重试", Modifier.clickable(onClick = onRetry).padding(12.dp), color = MaodouColors.primaryText)
        }
    }
}

@Preview
@Composable
private fun CarOwnerGroupUnavailablePreview() {
    // Fixed configuration-unavailable state with no-op callbacks, so back and retry do nothing here.
    CarOwnerGroupContent(
        state = CarOwnerGroupScreenState(
            qrBitmap = null,
            loadPhase = CarOwnerGroupLoadPhase.CONFIGURATION_UNAVAILABLE,
            statusMessage = "远程配置未提供有效的车友群二维码地址",
            contributorImageUrls = emptyList(),
        ),
        onNavigateBack = {},
        onRetry = {},
    )
}
