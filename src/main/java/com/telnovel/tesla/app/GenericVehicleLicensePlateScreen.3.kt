package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Lays out the input panel and the query panel: side by side on wide screens,
// stacked in a scrolling column otherwise.
@Composable
private fun BoxWithConstraintsScope.LicensePlateScreenLayout(
    plate: String,
    infoBuilder: (String, String, String, String) -> String,
    enabled: Boolean,
    plateText: MutableState<String>,
    selectedRegion: MutableState<String>,
    showDialog: MutableState<Boolean>,
    showError: MutableState<Boolean>,
    isSubmitting: Boolean,
    onSubmit: () -> Unit,
    isValid: MutableState<Boolean>,
    focusStep: MutableIntState,
    repository: GenericVehicleLicensePlateRepository,
    isLoading: MutableState<Boolean>,
    feedback: HapticFeedback,
    scope: CoroutineScope,
    onBack: () -> Unit,
    message: MutableState<String>,
    dialogOpen: MutableState<Boolean>,
    errorMessage: MutableState<String>,
) {
    val availableHeight = maxHeight
    // Wide needs both at least 700dp of width and a landscape shape, so a tall tablet in portrait
    // still gets the stacked layout.
    val isWide = maxWidth >= 700.dp && maxWidth > availableHeight
    val bottomPadding = if (isWide) 16.dp else 20.dp
    val horizontalPadding = 20.dp
    // The plate is 70% of the padded width, capped at 360dp: a 400dp-wide screen gives (400 - 40)
    // * 0.7 = 252dp.
    val plateHeight = ((maxWidth - horizontalPadding * 2f) * 0.7f).coerceIn(0.dp, 360.dp)
    val reservedHeight = 214.dp + bottomPadding
    val slotHeight = if (isWide) {
        280.dp
    } else {
        (availableHeight - plateHeight - reservedHeight).coerceIn(140.dp, 280.dp)
    }
    val inputPanel = @Composable { modifier: Modifier ->
        LicensePlateInputPanel(
            plate = plate, infoBuilder = infoBuilder, enabled = enabled, plateText = plateText,
            selectedRegion = selectedRegion, showDialog = showDialog, showError = showError,
            isSubmitting = isSubmitting, onSubmit = onSubmit, isValid = isValid, focusStep = focusStep,
            modifier = modifier
        )
    }
    val queryPanel = @Composable { modifier: Modifier ->
        LicensePlateQueryPanel(
            repository = repository, slotHeight = slotHeight, plateText = plateText, isLoading = isLoading,
            feedback = feedback, scope = scope, onBack = onBack, isValid = isValid, message = message,
            dialogOpen = dialogOpen, errorMessage = errorMessage, modifier = modifier
        )
    }
    if (isWide) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 1080.dp)
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .padding(start = horizontalPadding, top = 12.dp, end = horizontalPadding, bottom = bottomPadding),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Equal weights split the row width evenly between the two panels.
            inputPanel(Modifier.weight(1f))
            queryPanel(Modifier.weight(1f))
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 1080.dp)
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .heightIn(min = availableHeight)
                .padding(start = horizontalPadding, top = 12.dp, end = horizontalPadding, bottom = bottomPadding),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            inputPanel(Modifier.fillMaxWidth())
            // SpaceBetween leaves no gap once the content overflows, so this spacer keeps a
            // minimum gap.
            Spacer(Modifier.height(14.dp))
            queryPanel(Modifier.fillMaxWidth())
        }
    }
}
