package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.PageBackgroundPreference

// Home screen card for picking a page background. The options are the built-in default,
// the backgrounds from the repository catalog and, if set, the custom image; they are laid out in a grid.
@Composable
internal fun PageBackgroundHomeCard(
    preference: PageBackgroundPreference,
    width: Dp,
    onSelect: (PageBackgroundPreference) -> Unit,
    isolatedPreview: Boolean = false,
) {
    val appContext = LocalContext.current.applicationContext
    // Previews never create a repository, so every repository-driven step below is skipped for
    // them.
    val repository = remember(appContext, isolatedPreview) {
        if (isolatedPreview) null else PageBackgroundRuntime.repository(appContext)
    }
    val repositoryState = repository?.state?.collectAsState()?.value
    // Bumping the bus generation raises every option's assetVersion, which forces thumbnails to
    // reload. Previews stay at 0.
    val generation = if (isolatedPreview) 0 else PageBackgroundChangeBus.generation.collectAsState().value.toInt()
    LaunchedEffect(repository, preference.optionId) {
        // Refresh only from IDLE, so recompositions and option changes don't restart a load that
        // is running or finished. The key on optionId re-checks this whenever the selection
        // changes.
        if (repository != null && repository.state.value.phase == PageBackgroundRepositoryPhase.IDLE) {
            repository.refresh(preference.optionId)
        }
    }
    val options = buildList {
        // The built-in default is always the first tile, even before the catalog loads.
        add(builtInPageBackgroundOptions().first())
        // A catalog option's version is the repository's assetGeneration plus the bus generation,
        // e.g. 2 + 3 = 5.
        repositoryState?.catalog?.backgrounds.orEmpty().forEach { background ->
            add(
                PageBackgroundOption(
                    id = background.id,
                    name = background.name,
                    imagePath = repository?.imagePath(background.id, wide = false),
                    wideImagePath = repository?.imagePath(background.id, wide = true),
                    assetVersion = (repositoryState?.assetGeneration ?: 0) + generation,
                ),
            )
        }
        // A blank custom URI adds no tile at all.
        preference.customUri?.takeIf { it.isNotBlank() }?.let { uri ->
            add(PageBackgroundOption("custom", "自定义", customUri = uri, assetVersion = generation))
        }
    }
    HomeGlassCard(width, null) {
        HomeCardHeader(
            title = "自定义背景",
            subtitle = null,
        )
        Spacer(modifier = Modifier.height(12.dp))
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Option ids act as lazy-grid keys, so a catalog id repeating another id (including
            // "custom") would break the grid.
            items(options, key = { it.id }) { option ->
                val isCustomOption = option.id == CustomPageBackgroundOptionId
                val selected = when {
                    isCustomOption -> preference.optionId == CustomPageBackgroundOptionId
                    option.id == BuiltInPageBackgroundOptionId -> preference.optionId == BuiltInPageBackgroundOptionId
                    else -> preference.optionId == option.id
                }
                val optionCropBias = if (isolatedPreview) {
                    pageBackgroundCropBias("home_default_bg")
                } else {
                    pageBackgroundCropBias(option.id)
                }
                val customThumbnailUri = if (isCustomOption) {
                    // A saved preview URI wins. Otherwise a thumbnail is derived from the local
                    // copy of the custom file, or stays null.
                    preference.customPreviewUri ?: option.customUri?.let { uri ->
                        localCustomPageBackgroundFile(
                            context = appContext,
                            reference = uri,
                        )?.let(CustomPageBackgroundThumbnail::uriString)
                    }
                } else {
                    null
                }
                PageBackgroundThumbnail(
                    modifier = Modifier.aspectRatio(1f),
                    selected = selected,
                    isAdd = false,
                    assetResId = option.assetResId,
                    wideAssetResId = option.wideAssetResId,
                    label = option.name,
                    onClick = {
                        when {
                            // Tapping the custom option while custom is already active only
                            // requests a transition. onSelect is not called, so the stored
                            // preference stays as it is.
                            isCustomOption && preference.isCustom -> {
                                ThemeTransitionBus.request()
                            }
                            isCustomOption -> {
                                onSelect(
                                    PageBackgroundPreference(
                                        optionId = CustomPageBackgroundOptionId,
                                        customUri = option.customUri,
                                        customCropBias = option.customUri?.let(::customPageBackgroundCropBias)
                                            ?: preference.customCropBias,
                                        customPreviewUri = customThumbnailUri,
                                    ),
                                )
                            }
                            option.id == BuiltInPageBackgroundOptionId -> {
                                ThemeTransitionBus.request()
                                onSelect(PageBackgroundPreference(optionId = BuiltInPageBackgroundOptionId))
                            }
                            else -> {
                                onSelect(pageBackgroundPreference(option.id))
                            }
                        }
                    },
                    imagePath = option.wideImagePath ?: option.imagePath,
                    pageBackgroundVersion = option.assetVersion,
                    cropBias = option.customUri?.let(::customPageBackgroundCropBias) ?: optionCropBias,
                    imageUri = if (isCustomOption) customThumbnailUri ?: option.customUri else null,
                )
            }
        }
    }
}
