package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.TextFieldValue
import com.telnovel.tesla.ui.components.FrostedBackdropSource
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import java.util.concurrent.CancellationException

@Composable
internal fun GenericVehicleLicensePlateScreen(
    repository: GenericVehicleLicensePlateRepository,
    onBack: () -> Unit,
    preview: @Composable (
        configuration: GenericVehiclePlateConfiguration,
        modifier: Modifier,
    ) -> Unit,
    modifier: Modifier = Modifier,
    previewStatus: String? = null,
    previewLoading: Boolean = false,
    previewCanRetry: Boolean = false,
    onRetryPreview: () -> Unit = {},
    onDraftChanged: (GenericVehiclePlateConfiguration?) -> Unit = {},
    background: @Composable () -> Unit = {},
    initialEditorStyle: String? = null,
    initialConfiguration: GenericVehiclePlateConfiguration? = null,
) {
    // An explicit initial configuration wins over the repository's current state, which is read
    // once and not observed.
    val savedConfiguration = remember(initialConfiguration, repository) {
        initialConfiguration ?: repository.state.value.configuration
    }
    // A changed initial configuration does not reset the draft.
    val draftState = remember(repository) {
        mutableStateOf(savedConfiguration)
    }
    val draft = draftState.value
    // Preset plates and a missing configuration both start on "custom".
    val selectedStyleState = remember(repository) {
        mutableStateOf(
            savedConfiguration
                ?.takeIf { plate -> plate.presetIdentifier == null }
                ?.style
                ?: "custom",
        )
    }
    val welcomePresented = remember { mutableStateOf(false) }
    val creditPresented = remember { mutableStateOf(false) }
    // Keyed on the repository only, so the previous image stays visible while a new draft loads.
    val flatImageState = remember(repository) { mutableStateOf<Bitmap?>(null) }
    // Keyed on the draft, so each new draft starts as loading and not failed on its first frame,
    // before the effect runs.
    val artworkFailedState = remember(draft) { mutableStateOf(false) }
    val artworkLoadingState = remember(draft) { mutableStateOf(true) }
    val presetRefreshTrigger = remember { mutableIntStateOf(0) }
    val editorStyleState = remember { mutableStateOf<String?>(null) }
    val textFieldValueState = remember {
        mutableStateOf(
            TextFieldValue(
                text = (savedConfiguration
                    ?.takeIf { plate ->
                        plate.presetIdentifier == null &&
                            plate.style == editorStyleState.value
                    }
                    ?.number)
                    .orEmpty(),
            ),
        )
    }
    val pickerScope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val backdropLayer = rememberGraphicsLayer()
    val backdropSource = remember(backdropLayer) { FrostedBackdropSource(backdropLayer) }

    // Keyed on the draft and the refresh counter, so bumping the counter reloads the same draft,
    // and any change cancels the load still running.
    LaunchedEffect(draftState.value, presetRefreshTrigger.intValue) {
        onDraftChanged(draftState.value)
        artworkFailedState.value = false
        artworkLoadingState.value = true
        try {
            // The returned bitmap always replaces whatever the callback set; the callback only
            // gives an early image when nothing is shown yet.
            flatImageState.value = repository.previewImage(draftState.value) { bitmap ->
                // Only fill in an image while none is shown yet.
                if (flatImageState.value == null) {
                    flatImageState.value = bitmap
                }
            }
        } catch (cancellation: CancellationException) {
            // Rethrow cancellation so a load superseded by a newer draft or trigger ends quietly;
            // the generic catch below would otherwise flag the artwork as failed.
            throw cancellation
        } catch (error: Exception) {
            artworkFailedState.value = true
        } finally {
            artworkLoadingState.value = false
        }
    }

    // Exactly one of these two handlers is enabled at a time.
    BackHandler(enabled = !creditPresented.value, onBack = onBack)

    // Swallow back presses while this state is set.
    BackHandler(enabled = creditPresented.value) {}

    val editorOverlay: @Composable BoxScope.() -> Unit =
        {
            screenOverlay(
                editorStyleState,
                textFieldValueState,
                draftState,
                selectedStyleState,
                welcomePresented,
            )
        }

    FrostedOverlayHost(
        modifier = modifier,
        overlayVisible = editorStyleState.value != null,
        overlay = editorOverlay,
    ) {
        previewBody(
            backdropSource,
            backdropLayer,
            background,
            onBack,
            creditPresented,
            previewStatus,
            preview,
            previewLoading,
            draftState,
            flatImageState,
            artworkLoadingState,
            artworkFailedState,
            previewCanRetry,
            onRetryPreview,
            presetRefreshTrigger,
            repository,
            selectedStyleState,
            haptics,
            pickerScope,
            textFieldValueState,
            editorStyleState,
            welcomePresented,
        )
    }
}
