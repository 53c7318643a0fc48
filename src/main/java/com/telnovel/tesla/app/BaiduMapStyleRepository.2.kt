package com.telnovel.tesla.app

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MaximumStyleBytes = 8_388_608L
private const val MinimumStyleBytes = 1024L

/**
 * 64 lowercase hex digits, as styleHex gives for 32 bytes.
 */
internal val StyleSHA = Regex("^[0-9a-f]{64}$")

/** Lowercase hexadecimal form of the bytes, two digits per byte. */
internal fun ByteArray.styleHex(): String =
    joinToString("") { "%02x".format(it.toInt() and 0xff) }

val LocalBaiduMapStyle = staticCompositionLocalOf {
    BaiduMapStyleSelection(path = null)
}

@Composable
fun BaiduMapStyleProvider(
    config: AppConfigSnapshot,
    content: @Composable () -> Unit,
) {
    val applicationContext = LocalContext.current.applicationContext
    val environment = ApiServerSelection.environmentName(applicationContext)
    val repository = remember(applicationContext, environment) {
        BaiduMapStyleRepository(applicationContext, environment)
    }
    val descriptor = remember(config) {
        BaiduMapStyleDescriptor.fromConfig(config)
    }
    // ready is false only until the first assignment to value; the default local reports ready
    // with no path.
    val initialSelection = BaiduMapStyleSelection(path = null, ready = false)
    val selection by produceState(
        initialValue = initialSelection,
        repository,
        descriptor,
        config.lastSuccessfulRefreshEpochMilliseconds,
    ) {
        val bundledPath = withContext(Dispatchers.IO) {
            runCatching {
                BaiduStandardNightStyle.localPath(applicationContext)
            }.onFailure { error ->
                Log.e("BaiduMapStyle", "Cannot load bundled night map style", error)
            }.getOrNull()
        }
        val cachedPath = withContext(Dispatchers.IO) {
            repository.cachedPath(descriptor)
        }
        // Show the cached style, else the bundled one, before refreshing, so the map need not wait
        // for the network.
        value = BaiduMapStyleSelection(cachedPath ?: bundledPath)
        val updatedPath = repository.refresh(descriptor)
        // When refresh yields null, the bundled path is used, even if a cached path was shown.
        value = BaiduMapStyleSelection(updatedPath ?: bundledPath)
    }
    CompositionLocalProvider(LocalBaiduMapStyle provides selection, content = content)
}
