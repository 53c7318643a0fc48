/*
 * Builds a Compose screen for editing a vehicle plate configuration: a scrollable page with a
 * caller-supplied vehicle render, a flat plate image fetched from the repository, rows of styles
 * and presets, and a save button. GenericVehicleLicensePlateScreen creates the state holders and
 * passes them to previewBody and screenOverlay, so the page and the number editor overlay share
 * one draft, selected style, editor style and text field value. A non-null editorStyleState
 * enables the overlay, and confirming there replaces the draft. Each new draft restarts the effect
 * that reports it to the caller and reloads the flat image. Saving runs saveDraft in a coroutine,
 * which persists the draft through the repository and navigates back on success.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.FrostedBackdropSource
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Resolves the starting configuration, creates every holder the page and the overlay share, runs
 * the preview-loading effect and wires back handling, then hosts previewBody with screenOverlay as
 * a frosted overlay. Draft-related holders are keyed on repository, so a new repository resets
 * them, but a new initialConfiguration alone does not reset the draft.
 */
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
    // initialConfiguration takes priority, and the repository's current state is read only when it
    // is null. The value is computed once per key change rather than followed afterwards.
    val savedConfiguration = remember(initialConfiguration, repository) {
        initialConfiguration ?: repository.state.value.configuration
    }
    // The draft may be null when no configuration exists. Later code then falls back to a
    // configuration built from selectedStyleState.
    val draftState = remember(repository) {
        mutableStateOf(savedConfiguration)
    }
    val draft = draftState.value
    // A saved plate with a presetIdentifier starts the selection on "custom", while a saved plate
    // without one starts on its own style.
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
    val flatImageState = remember(repository) { mutableStateOf<Bitmap?>(null) }
    // Keyed on draft, so each new draft gets fresh failed and loading holders. Loading starts as
    // true, so the spinner can show before the effect runs.
    val artworkFailedState = remember(draft) { mutableStateOf(false) }
    val artworkLoadingState = remember(draft) { mutableStateOf(true) }
    // Incrementing this reruns the loading effect for the same draft, which is how previewBody
    // retries a failed flat render.
    val presetRefreshTrigger = remember { mutableIntStateOf(0) }
    // A non-null value names the style being edited and enables the overlay; null means no editor
    // is shown.
    val editorStyleState = remember { mutableStateOf<String?>(null) }
    // Not keyed, so the typed text survives recomposition and stays in place between editor
    // openings. The overlay reads and writes this holder.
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
    // The save coroutine launched in previewBody runs in this scope, so it is tied to this
    // composition and cancelled when the screen leaves it.
    val pickerScope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // previewBody records the page background into this layer. The FrostedBackdropSource is
    // rebuilt only if the layer instance changes.
    val backdropLayer = rememberGraphicsLayer()
    val backdropSource = remember(backdropLayer) { FrostedBackdropSource(backdropLayer) }

    // Restarts whenever the draft or the refresh counter changes, which cancels the previous load.
    // It reports the draft to the caller first, then resets both flags before fetching.
    LaunchedEffect(draftState.value, presetRefreshTrigger.intValue) {
        onDraftChanged(draftState.value)
        artworkFailedState.value = false
        artworkLoadingState.value = true
        // The returned image replaces whatever the callback showed, so the final result always
        // wins. An interim bitmap appears only while no image exists, and the previous draft's
        // image stays visible until a new one arrives.
        try {
            flatImageState.value = repository.previewImage(draftState.value) { bitmap ->
                // Only fill in an image while none is shown yet.
                if (flatImageState.value == null) {
                    flatImageState.value = bitmap
                }
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that a restart is not recorded as a failed render.
            throw cancellation
        } catch (error: Exception) {
            // Any other exception marks the render as failed. previewBody turns this into a retry
            // that bumps presetRefreshTrigger.
            artworkFailedState.value = true
        } finally {
            // Runs on success, failure and cancellation alike, so the loading flag is cleared in
            // every case.
            artworkLoadingState.value = false
        }
    }

    // The two handlers have opposite enabled flags, so exactly one of them takes back presses at a
    // time. Normally back calls onBack; while creditPresented is true, the press is consumed with
    // no action.
    BackHandler(enabled = !creditPresented.value, onBack = onBack)

    // Swallow back presses while this state is set.
    BackHandler(enabled = creditPresented.value) {}

    // Hands the shared holders to screenOverlay, which draws nothing while editorStyleState is
    // null.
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

    // The overlay is enabled only while a style is being edited, and the page body is the host's
    // main content.
    FrostedOverlayHost(
        modifier = modifier,
        enabled = editorStyleState.value != null,
        overlay = editorOverlay,
    ) {
        // All mutable holders are passed by reference, so writes made in previewBody and its rows
        // are seen here and by the overlay.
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

/**
 * Shows the caller-supplied plate render at a height derived from the available width, with a
 * centred spinner on top while the model loads.
 */
@Composable
private fun PlateVehiclePreview(
    plateConfiguration: GenericVehiclePlateConfiguration,
    isPlateModelLoading: Boolean,
    renderPlate: @Composable (GenericVehiclePlateConfiguration, Modifier) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Preview height follows 70% of the available width, capped at 360dp.
        val previewHeight = (maxWidth * 0.7f).coerceAtMost(360.dp)
        // For a 400dp width the preview is 280dp tall; at 600dp the 420dp result is capped to
        // 360dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(previewHeight)
                .testTag("plateVehiclePreview"),
            contentAlignment = Alignment.TopStart,
        ) {
            renderPlate(plateConfiguration, Modifier.fillMaxSize())
            // The spinner is drawn over the render rather than replacing it, so the render stays
            // visible underneath.
            if (isPlateModelLoading) {
                val loadingText = stringResource(R.string.generic_plate_model_loading)
                // Remembered per text so the semantics lambda is reused across recompositions. It
                // gives the spinner its accessibility description.
                val onLoading = remember(loadingText) {
                    { semanticsReceiver: SemanticsPropertyReceiver -> loadingDescription(loadingText, semanticsReceiver) }
                }
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(24.dp)
                        .semantics(properties = onLoading),
                    color = MaodouColors.primaryText,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

/**
 * Stacks the vehicle preview, a fixed strip for the flat plate bitmap, and an optional status line
 * with a retry button.
 */
@Composable
private fun PlatePreviewColumn(
    statusText: String?,
    isPlateModelLoading: Boolean,
    plateConfiguration: GenericVehiclePlateConfiguration,
    previewBitmap: Bitmap?,
    isPreviewRenderLoading: Boolean,
    isPreviewRenderFailed: Boolean,
    isRenderStatus: Boolean,
    onRetryRender: () -> Unit,
    isRetryLocked: Boolean,
    renderRetryCount: MutableIntState,
    renderPlate: @Composable (GenericVehiclePlateConfiguration, Modifier) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(top = 8.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PlateVehiclePreview(
            plateConfiguration = plateConfiguration,
            isPlateModelLoading = isPlateModelLoading,
            renderPlate = renderPlate,
        )
        // The fixed 56dp height keeps the layout steady whether a bitmap, a spinner or nothing is
        // shown.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            contentAlignment = Alignment.Center,
        ) {
            previewBitmap?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // The spinner shows only when there is no bitmap to display. During a reload the
            // previous bitmap stays on screen without a spinner.
            if (previewBitmap == null && isPreviewRenderLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaodouColors.primaryText,
                    strokeWidth = 2.dp,
                )
            }
        }
        // A failed flat render overrides the caller's status: with isPreviewRenderFailed true, the
        // localized failure text is shown even if statusText is non-null.
        val renderStatusText = if (isPreviewRenderFailed) {
            stringResource(R.string.generic_plate_preview_failed)
        } else {
            statusText
        }
        // With no failure and a null statusText, nothing below is shown, including the retry
        // button.
        if (renderStatusText != null) {
            MaodouText(
                renderStatusText,
                color = MaodouColors.secondaryText,
                fontSize = 13.sp,
            )
            // The button appears for a failed flat render or when the caller reports a retryable
            // status. It is disabled while isRetryLocked is true, which previewBody sets during a
            // save.
            if (isPreviewRenderFailed || isRenderStatus) {
                TextButton(
                    onClick = remember(onRetryRender) {
                        {
                            // The shared counter is bumped before the callback runs, so it also
                            // counts retries whose callback throws.
                            renderRetryCount.intValue += 1
                            onRetryRender()
                        }
                    },
                    enabled = !isRetryLocked,
                ) {
                    Text(stringResource(R.string.game_settings_edit_cancel))
                }
            }
        }
    }
}

/**
 * Sets the content description on the receiver; it serves as the semantics block for the loading
 * spinner.
 */
private fun loadingDescription(text: String, properties: SemanticsPropertyReceiver) {
    properties.contentDescription = text
}

fun plateBitmap(state: MutableState<Bitmap>): Bitmap {
    return state.value
}

/**
 * Single-line editor field for the plate number. Its hint and keyboard capitalization depend on
 * whether plateType is "custom".
 */
@Composable
private fun PlateNumberInput(
    plateType: String,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    // Tracks focus so that the clear icon appears only while the field is focused.
    var focused by remember { mutableStateOf(false) }
    val hint =
        stringResource(
            if (plateType == "custom") {
                R.string.generic_plate_enter_custom
            } else {
                R.string.generic_plate_enter_number
            },
        )
    val clearLabel = stringResource(R.string.generic_plate_clear)
    // Focus the field as soon as it is shown.
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
    // The hint is also set as the content description, so screen readers announce it even when
    // text is present. Focus is requested once when the field first appears.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaodouColors.popupSecondaryButton)
                .padding(start = 12.dp, top = 0.dp, end = 4.dp, bottom = 0.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { focused = it.isFocused }
                .semantics { contentDescription = hint }
                .testTag("plateNumberField"),
        singleLine = true,
        textStyle = TextStyle(color = MaodouColors.primaryText, fontSize = 16.sp, fontFamily = MaodouFonts.text),
        keyboardOptions =
            KeyboardOptions(
                capitalization =
                    if (plateType == "custom") {
                        // Custom text keeps the user's casing, while every other type asks the
                        // keyboard for capitals. Autocorrect is off for both.
                        KeyboardCapitalization.None
                    } else {
                        KeyboardCapitalization.Characters
                    },
                autoCorrectEnabled = false,
            ),
        cursorBrush = SolidColor(MaodouColors.primaryText),
        decorationBox = { innerTextField ->
            Column(
                modifier =
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(vertical = 2.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The placeholder and the inner field share one box, so the hint sits at the
                    // cursor position while the text is empty.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        if (value.text.isEmpty()) {
                            Text(
                                text = hint,
                                color = MaodouColors.secondaryText,
                                fontSize = 16.sp,
                                fontFamily = MaodouFonts.text,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        innerTextField()
                    }
                    // Clearing replaces the value with an empty TextFieldValue, which also resets
                    // the selection. The icon then hides because the text is empty.
                    if (value.text.isNotEmpty() && focused) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = clearLabel,
                            tint = MaodouColors.secondaryText,
                            modifier =
                                Modifier
                                    .padding(vertical = 12.dp)
                                    .size(20.dp)
                                    .clickable { onValueChange(TextFieldValue("")) },
                        )
                    }
                }
            }
        },
    )
}

// Plate number input row: the text field with its placeholder, plus a clear button
// shown while the field is active and holds text.
@Composable
private fun PlateNumberInputRow(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    clearDescription: String,
    placeholder: String,
    focused: MutableState<Boolean>,
    field: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            if (value.text.isEmpty()) {
                // The placeholder is hidden from accessibility services.
                MaodouText(
                    text = placeholder,
                    modifier = Modifier.clearAndSetSemantics { },
                    color = MaodouColors.settingsSecondaryText,
                    fontSize = 16.sp,
                )
            }
            field()
        }

        // The clear control is a 44dp touch target around a smaller drawn icon. It carries
        // clearDescription as its accessibility label.
        if (focused.value && value.text.isNotEmpty()) {
            Canvas(
                modifier = Modifier
                    .size(44.dp)
                    .clickable(role = Role.Button) {
                        onValueChange(TextFieldValue(""))
                    }
                    .semantics { contentDescription = clearDescription },
            ) {
                drawClearIcon()
            }
        }
    }
}

// Filled circle with an "x" drawn across it in the background colour.
private fun DrawScope.drawClearIcon() {
    // A 7dp-radius circle at the canvas centre; inside the 44dp Canvas this gives a 14dp icon with
    // a larger touch area around it.
    drawCircle(
        color = MaodouColors.secondaryIcon,
        radius = 7.dp.toPx(),
    )
    // Each stroke reaches 2.5dp from the centre along both axes, so its end is about 3.5dp away.
    // Adding half of the 1.5dp round cap gives about 4.3dp, which keeps the cross inside the 7dp
    // circle.
    val arm = 2.5.dp.toPx()
    val stroke = 1.5.dp.toPx()
    val background = MaodouColors.primaryBackground
    drawLine(
        color = background,
        start = center + Offset(-arm, -arm),
        end = center + Offset(arm, arm),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = background,
        start = center + Offset(arm, -arm),
        end = center + Offset(-arm, arm),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
}

/**
 * Wraps the cell in BoxWithConstraints so that its height can be derived from the width it is
 * given.
 */
@Composable
internal fun PlateGalleryItem(
    bitmap: Bitmap?,
    title: String,
    selected: Boolean,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    BoxWithConstraints(modifier = modifier) {
        plateGalleryItemContent(selected, enabled, onClick, title, bitmap)
    }
}

// It holds the content of one plate gallery cell and a few small helpers that
// write new values into Compose state holders.

@Composable
private fun BoxWithConstraintsScope.plateGalleryItemContent(
    isSelected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    description: String,
    bitmap: Bitmap?,
) {
    // Height example: a cell 160dp wide is 50 + 4 = 54dp tall, and the 2dp padding on each side
    // leaves a 50dp-tall image area.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(maxWidth * 0.3125f + 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (isSelected) MaodouColors.lightBackground.copy(alpha = 0.16f) else Color.Transparent)
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ).semantics(mergeDescendants = false) {
                    // The selection state and title are exposed on the cell itself. The image has
                    // no description, so the title is what accessibility services read.
                    this.selected = isSelected
                    contentDescription = description
                }.padding(2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // With a null bitmap the cell is an empty clickable area that still shows the selection
        // background.
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(8.dp)),
            )
        }
    }
}

private fun MutableState<GenericVehiclePlateConfiguration>.setConfiguration(
    value: GenericVehiclePlateConfiguration,
) {
    this.value = value
}

private fun MutableState<String>.setRegion(value: String) {
    this.value = value
}

private fun MutableState<Bitmap?>.setPreviewBitmap(value: Bitmap) {
    this.value = value
}

private fun MutableIntState.setCounter(value: Int) {
    intValue = value
}

private fun MutableState<String?>.setPlateNumber(value: String?) {
    this.value = value
}

private fun MutableState<TextFieldValue>.setFieldValue(value: TextFieldValue) {
    this.value = value
}

private fun MutableState<Bitmap?>.setSelectedBitmap(
    value: Bitmap,
) {
    this.value = value
}

/**
 * Persists the draft, then plays haptic feedback and navigates back. Only a successful save
 * reaches onBack.
 */
private suspend fun saveDraft(
    repository: GenericVehicleLicensePlateRepository,
    haptics: HapticFeedback,
    onBack: () -> Unit,
    draft: MutableState<GenericVehiclePlateConfiguration?>,
    manualStyle: MutableState<String>,
    saveFailed: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        // A null draft falls back to a configuration of the selected style with an empty number.
        val configuration = draft.value ?: GenericVehiclePlateConfiguration(manualStyle.value, "")
        repository.save(configuration)
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        onBack()
    } catch (error: Exception) {
        // Cancellation propagates, so leaving the screen in the middle of a save is not reported
        // as a failed save.
        if (error is CancellationException) throw error
        saveFailed.value = true
    } finally {
        // Clears saving in every outcome, which re-enables the save button, the back button and
        // the retry button.
        saving.value = false
    }
}

/**
 * Draws the page: the captured background layer, a header with the back button and title, then a
 * lazy list with the preview, the style rows and the save controls.
 */
@Composable
private fun BoxScope.previewBody(
    backdropSource: FrostedBackdropSource,
    backdropLayer: GraphicsLayer,
    background: @Composable () -> Unit,
    onBack: () -> Unit,
    creditPresented: MutableState<Boolean>,
    previewStatus: String?,
    preview: @Composable (GenericVehiclePlateConfiguration, Modifier) -> Unit,
    previewLoading: Boolean,
    draftState: MutableState<GenericVehiclePlateConfiguration?>,
    flatImageState: MutableState<Bitmap?>,
    artworkLoadingState: MutableState<Boolean>,
    artworkFailedState: MutableState<Boolean>,
    previewCanRetry: Boolean,
    onRetryPreview: () -> Unit,
    presetRefreshTrigger: MutableIntState,
    repository: GenericVehicleLicensePlateRepository,
    selectedStyleState: MutableState<String>,
    haptics: HapticFeedback,
    pickerScope: CoroutineScope,
    textFieldValueState: MutableState<TextFieldValue>,
    editorStyleState: MutableState<String?>,
    welcomePresented: MutableState<Boolean>,
) {
    // Keyed on repository, so these flags reset when the repository changes; retryCount has no key
    // and survives that change.
    val saving = remember(repository) { mutableStateOf(false) }
    val saveFailed = remember(repository) { mutableStateOf(false) }
    val retryCount = remember { mutableIntStateOf(0) }
    // Lists the first four policy styles, then the preset ids, grouped in pairs. For example, four
    // styles plus three presets form rows of 2, 2, 2 and 1. The list is computed once per
    // repository.
    val rows = remember(repository) {
        (GenericVehicleLicensePlatePolicy.styles.take(4) + repository.presets.map { it.id }).chunked(2)
    }
    // Drawn first, so the content column below is stacked above the background. The screen
    // position is stored on the backdrop source next to the layer.
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { backdropSource.position = it.positionOnScreen() }
            .drawWithContent {
                // The content is recorded into the layer and the layer is then drawn. The
                // background appears once on screen, and the layer also holds a copy for
                // backdropSource.
                backdropLayer.record { this@drawWithContent.drawContent() }
                drawLayer(backdropLayer)
            },
    ) { background() }
    // Descendants that read LocalPageWallpaperBackdrop receive this source.
    CompositionLocalProvider(LocalPageWallpaperBackdrop provides backdropSource) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Box(Modifier.fillMaxWidth().height(64.dp)) {
                // Back is blocked while a save is in progress and while creditPresented is set.
                MaodouBackButton(
                    modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp),
                    enabled = !saving.value && !creditPresented.value,
                    onClick = onBack,
                )
                MaodouText(
                    text = stringResource(R.string.owner_license_plate),
                    color = MaodouColors.primaryText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    // With a null draft, the preview shows a configuration built from the selected
                    // style alone.
                    PlatePreviewColumn(
                        statusText = previewStatus,
                        isPlateModelLoading = previewLoading,
                        plateConfiguration = draftState.value ?: GenericVehiclePlateConfiguration(selectedStyleState.value),
                        previewBitmap = flatImageState.value,
                        isPreviewRenderLoading = artworkLoadingState.value,
                        isPreviewRenderFailed = artworkFailedState.value,
                        isRenderStatus = previewCanRetry,
                        onRetryRender = {
                            if (artworkFailedState.value) presetRefreshTrigger.intValue += 1 else onRetryPreview()
                        },
                        isRetryLocked = saving.value,
                        renderRetryCount = retryCount,
                        renderPlate = preview,
                    )
                }
                // Each row gets the full row list, its index and the shared holders, so selecting
                // or editing from any row updates the same draft.
                items(rows.size) { index ->
                    GenericVehicleLicensePlateRowContent(
                        index, rows, repository, haptics, draftState, selectedStyleState,
                        saving, textFieldValueState, editorStyleState, saveFailed,
                    )
                }
                item {
                    // The message from a failed save stays until the next save attempt clears it.
                    if (saveFailed.value) {
                        MaodouText(
                            stringResource(R.string.generic_plate_save_failed),
                            Modifier.testTag("plateSaveStatus"),
                            MaodouColors.danger,
                            fontSize = 13.sp,
                        )
                    }
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp)
                            .height(48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (saving.value) MaodouColors.overlayBackground else MaodouColors.lightBackground)
                            .clickable(enabled = !saving.value, role = Role.Button) {
                                // Both flags are set before the coroutine starts, so the button is
                                // disabled at once and a second tap cannot start a parallel save.
                                saving.value = true
                                saveFailed.value = false
                                pickerScope.launch {
                                    saveDraft(repository, haptics, onBack, draftState, selectedStyleState, saveFailed, saving)
                                }
                            }
                            .testTag("plateSaveButton"),
                        contentAlignment = Alignment.Center,
                    ) {
                        MaodouText(
                            stringResource(if (saving.value) R.string.generic_plate_saving else R.string.generic_plate_save),
                            color = if (saving.value) MaodouColors.sectionHeaderText else MaodouColors.darkText,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Number editor dialog: it normalizes the typed text for the edited style, validates it, and on
 * confirm replaces the draft.
 */
@Composable
private fun BoxScope.screenOverlay(
    editorStyleState: MutableState<String?>,
    textFieldValueState: MutableState<TextFieldValue>,
    draftState: MutableState<GenericVehiclePlateConfiguration?>,
    selectedStyleState: MutableState<String>,
    welcomePresented: MutableState<Boolean>,
) {
    // Draws nothing when no style is being edited.
    val style = editorStyleState.value ?: return
    // Validation runs on the normalized number rather than the raw text, so the value that is
    // checked is the value that gets saved.
    val number = GenericVehicleLicensePlatePolicy.normalizedNumber(textFieldValueState.value.text, style)
    val invalid = GenericVehicleLicensePlatePolicy.validationMessage(number, style)
    // Tapping the dimmed backdrop closes the editor without changing the draft.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable { editorStyleState.value = null },
        contentAlignment = Alignment.Center,
    ) {
        MaodouGlassCard(Modifier.fillMaxWidth().padding(24.dp).clickable(enabled = false) {}, RoundedCornerShape(24.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                PlateNumberInput(style, textFieldValueState.value) { textFieldValueState.value = it }
                // An empty field shows no message, but confirm stays disabled while
                // validationMessage returns non-null.
                if (invalid != null && number.isNotEmpty()) {
                    MaodouText(stringResource(invalid), color = MaodouColors.danger, fontSize = 13.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { editorStyleState.value = null }) {
                        MaodouText(stringResource(R.string.game_settings_edit_cancel), color = MaodouColors.primaryText)
                    }
                    // Confirm stores the normalized number with the style, makes that style the
                    // selection and closes the editor. The draft change restarts the preview
                    // effect in GenericVehicleLicensePlateScreen.
                    TextButton(
                        enabled = invalid == null,
                        onClick = {
                            draftState.value = GenericVehiclePlateConfiguration(style, number)
                            selectedStyleState.value = style
                            welcomePresented.value = true
                            editorStyleState.value = null
                        },
                    ) {
                        MaodouText(stringResource(R.string.generic_plate_save), color = MaodouColors.primaryText)
                    }
                }
            }
        }
    }
}
