package com.telnovel.tesla.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.telnovel.tesla.R
import com.telnovel.tesla.model.LocalSettingsSnapshot

// This file holds part of the PageBackgroundScreen.kt top-level declarations. This part
// defines the settings screen composable: it wires the repository, the custom image store,
// the picker launcher and the effects, then builds the option list and the UI state.
// Members used here but declared elsewhere in the file:
//   fun builtInPageBackgroundOptions(): List<PageBackgroundOption>
//   private fun stateStringFirst(state: MutableState<String?>): String?
//   private fun stateStringSecond(state: MutableState<String?>): String?
//   @Composable fun PageBackgroundFeatureScreen(state: PageBackgroundUiState, onBack: () -> Unit, onAction: (PageBackgroundAction) -> Unit, modifier: Modifier = Modifier)
//   private fun snapshotOf(state: State<PageBackgroundRepositorySnapshot>): PageBackgroundRepositorySnapshot
//   private fun generationOf(state: State<Int>): Int
//   private fun onPickedImage(scope: CoroutineScope, state2: MutableState<String?>, state3: MutableState<String?>, store: PageBackgroundCustomImageStore, onUpdateSettings: (LocalSettingsSnapshot) -> Unit, snapshot: LocalSettingsSnapshot, uri: Uri?)
//   private fun onFeatureAction(scope: CoroutineScope, launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, store: PageBackgroundCustomImageStore, onUpdateSettings: (LocalSettingsSnapshot) -> Unit, snapshot: LocalSettingsSnapshot, repository: PageBackgroundRepository, selectedId: String, action: PageBackgroundAction)
@Composable
fun PageBackgroundSettingsScreen(
    snapshot: LocalSettingsSnapshot,
    onUpdateSettings: (LocalSettingsSnapshot) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // Keyed on the application context so recomposition reuses the same repository and store.
    val repository = remember(applicationContext) {
        PageBackgroundRuntime.repository(applicationContext)
    }
    val customStore = remember(applicationContext) { PageBackgroundCustomImageStore(applicationContext) }
    val repositoryState = repository.state.collectAsState()
    val changeGeneration = PageBackgroundChangeBus.generation.collectAsState()
    val scope = rememberCoroutineScope()
    val customError = remember { mutableStateOf<String?>(null) }
    val processingError = remember { mutableStateOf<String?>(null) }
    // Any stored id that is neither "custom" nor "asset-" prefixed is shown as "asset-01", so the
    // screen never works with an unknown id.
    val selectedId = snapshot.pageBackground.optionId
        .takeIf { it == "custom" || it.startsWith("asset-") }
        ?: "asset-01"

    // Writes the same fallback back to settings and clears customUri, so an unknown stored id is
    // replaced rather than only masked; keyed on the id so it runs again after each change.
    LaunchedEffect(snapshot.pageBackground.optionId) {
        val current = snapshot.pageBackground.optionId
        if (current != "custom" && !current.startsWith("asset-")) {
            onUpdateSettings(
                snapshot.copy(pageBackground = snapshot.pageBackground.copy(optionId = "asset-01", customUri = null))
            )
        }
    }

    // Keyed on the repository, so refresh runs once per instance with the selection current at
    // that time.
    LaunchedEffect(repository) { repository.refresh(selectedId) }
    // Runs again on every selection change, unlike the refresh above.
    LaunchedEffect(selectedId) { repository.prepare(selectedId) }

    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            onPickedImage(
                scope = scope,
                state2 = customError,
                state3 = processingError,
                store = customStore,
                onUpdateSettings = onUpdateSettings,
                snapshot = snapshot,
                uri = uri
            )
        }
    )

    // Keyed on catalog and both generation counters so the list rebuilds when the catalog loads or
    // images change.
    val options = remember(
        selectedId,
        snapshot.pageBackground.customUri,
        snapshotOf(repositoryState).catalog,
        snapshotOf(repositoryState).assetGeneration,
        generationOf(changeGeneration)
    ) {
        buildList {
            addAll(builtInPageBackgroundOptions())
            snapshotOf(repositoryState).catalog?.backgrounds.orEmpty().forEach { background ->
                add(
                    PageBackgroundOption(
                        id = background.id,
                        label = background.name,
                        originalImageRes = R.drawable.page_background01,
                        thumbnailImageRes = R.drawable.page_background_thumbnail01,
                        originalImagePath = repository.imagePath(background.id, false),
                        thumbnailImagePath = repository.imagePath(background.id, true),
                        assetGeneration = snapshotOf(repositoryState).assetGeneration +
                            generationOf(changeGeneration)
                    )
                )
            }
            // Keeps a selected catalog id visible when the loaded catalog lacks it; "asset-01" and
            // "asset-02" are excluded, and the check covers options already added above.
            if (
                selectedId.startsWith("asset-") &&
                selectedId != "asset-01" &&
                selectedId != "asset-02" &&
                none { it.id == selectedId }
            ) {
                // The label reuses the id suffix, e.g. "asset-07" gives "背景 07".
                add(
                    PageBackgroundOption(
                        id = selectedId,
                        label = "背景 ${selectedId.removePrefix("asset-")}",
                        originalImageRes = R.drawable.page_background01,
                        thumbnailImageRes = R.drawable.page_background_thumbnail01
                    )
                )
            }
            // "custom" gets an option only with a stored URI; otherwise it is absent and the
            // selected id below falls back.
            if (selectedId == "custom" && snapshot.pageBackground.customUri != null) {
                add(
                    PageBackgroundOption(
                        id = "custom",
                        label = "自定义",
                        customUri = snapshot.pageBackground.customUri,
                        assetGeneration = generationOf(changeGeneration)
                    )
                )
            }
        }
    }

    // Any repository phase other than LOADING or ERROR is shown as READY.
    val uiState = PageBackgroundUiState(
        phase = when (snapshotOf(repositoryState).phase) {
            PageBackgroundRepositoryPhase.LOADING -> PageBackgroundCatalogPhase.LOADING
            PageBackgroundRepositoryPhase.ERROR -> PageBackgroundCatalogPhase.ERROR
            else -> PageBackgroundCatalogPhase.READY
        },
        options = options,
        selectedId = selectedId.takeIf { candidate -> options.any { it.id == candidate } } ?: "asset-01",
        message = stateStringFirst(customError),
        error = snapshotOf(repositoryState).message,
        processing = stateStringSecond(processingError)
    )

    PageBackgroundFeatureScreen(
        state = uiState,
        onBack = onBack,
        onAction = { action ->
            onFeatureAction(
                scope = scope,
                launcher = pickLauncher,
                store = customStore,
                onUpdateSettings = onUpdateSettings,
                snapshot = snapshot,
                repository = repository,
                selectedId = selectedId,
                action = action
            )
        },
        modifier = modifier
    )
}
