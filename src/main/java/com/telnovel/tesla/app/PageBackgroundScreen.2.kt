package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.telnovel.tesla.R
import com.telnovel.tesla.model.PageBackgroundPreference

@Composable
fun SelectedPageBackground(
    preference: PageBackgroundPreference,
    modifier: Modifier = Modifier,
    dimAlpha: Float = 0f,
    onImage: ((ImageBitmap) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Keyed on the application context so recompositions reuse one repository.
    val repository = remember(context.applicationContext) {
        PageBackgroundRuntime.repository(context.applicationContext)
    }
    // 先观察仓库状态；之后传入的 ID 变化也会立刻重新准备背景。
    val repositoryState by repository.state.collectAsState()
    val changeGeneration by PageBackgroundChangeBus.generation.collectAsState()
    // Either generation bumping changes this sum and so invalidates cached images under the same
    // ID, e.g. repository 3 plus bus 2 gives 5, and one bus bump makes it 6.
    val assetGeneration = repositoryState.assetGeneration + changeGeneration
    // Keyed on the repository only, so refresh runs once per repository with the ID current at
    // launch, not on every ID change.
    LaunchedEffect(repository) { repository.refresh(preference.optionId) }
    LaunchedEffect(preference.optionId) { repository.prepare(preference.optionId) }
    // 有 catalog 时按 ID 定位 contract；否则回退到第一张内置背景。
    val option = when (preference.optionId) {
        "custom" -> preference.customUri?.let {
            // 自定义背景拥有稳定逻辑 ID；generation 只让同 ID 的新内容失效旧缓存。
            PageBackgroundOption(
                id = "custom",
                name = "自定义",
                customUri = it,
                assetGeneration = assetGeneration,
            )
        } ?: builtInPageBackgroundOptions()[0]
        "asset-01" -> builtInPageBackgroundOptions()[0]
        "asset-02" -> builtInPageBackgroundOptions()[1]
        else -> (
            repositoryState.catalog?.backgrounds
                ?.firstOrNull { it.id == preference.optionId }
                ?.let { descriptor ->
                    PageBackgroundOption(
                        id = descriptor.id,
                        name = descriptor.name,
                        imageRes = R.drawable.page_background01,
                        thumbnailRes = R.drawable.page_background_thumbnail01,
                        fullImagePath = repository.imagePath(descriptor.id, false),
                        thumbnailImagePath = repository.imagePath(descriptor.id, true),
                        assetGeneration = assetGeneration,
                    )
                }
        ) ?: builtInPageBackgroundOptions()[0]
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Drawn first so the dim overlay below sits on top of it.
        PageBackgroundImage(option, Modifier.fillMaxSize(), false, onImage)
        // Zero or negative alpha skips the overlay; values above 1 are clamped to 1.
        if (dimAlpha > 0f) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = dimAlpha.coerceIn(0f, 1f))))
        }
    }
}
