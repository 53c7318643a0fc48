package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

// Unit-price editor dialog for the charging screen.
@Composable
fun ChargingUnitPriceEditor(
    session: ChargingEvent,
    saveState: ChargingPriceSaveState,
    saveError: String?,
    onDismiss: () -> Unit,
    onSave: (Double) -> Unit,
) {
    // Keyed on the event id, so opening the editor for another session starts from that session's
    // price instead of the old text. The saver keeps text and cursor across recreation.
    var priceState by rememberSaveable(session.eventId, stateSaver = TextFieldValue.Saver) {
        // The cursor starts at the end of the prefilled price so typing appends.
        val initialText = formatDetailPriceInput(session.electricityUnitPrice)
        mutableStateOf(
            TextFieldValue(
                text = initialText,
                selection = TextRange(initialText.length),
            ),
        )
    }
    var submitError by rememberSaveable(session.eventId) { mutableStateOf<String?>(null) }
    // Guards both the auto-dismiss and the save-error text, so a SAVED or ERROR state left over
    // from an earlier save neither closes this dialog nor shows an error before the user saves
    // here.
    var submitted by rememberSaveable(session.eventId) { mutableStateOf(false) }
    val isSaving = saveState == ChargingPriceSaveState.SAVING
    val focusRequester = remember { FocusRequester() }
    // A local validation error wins; the save error is only shown after this dialog submitted.
    val message = submitError
        ?: if (submitted && saveState == ChargingPriceSaveState.ERROR) saveError ?: "保存电费失败" else null
    val priceTextStyle = TextStyle(
        color = MaodouColors.lightBackground,
        fontSize = 17.sp,
        fontFamily = MaodouFonts.numeric,
        lineHeight = 22.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )

    // Keyed on both values so it reruns whenever either changes; the dialog closes only once this
    // dialog's own submit reaches SAVED.
    androidx.compose.runtime.LaunchedEffect(saveState, submitted) {
        if (submitted && saveState == ChargingPriceSaveState.SAVED) onDismiss()
    }

    // Outside taps and cancel are ignored while saving, so the dialog stays open until the save
    // settles.
    IosAlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !isSaving,
                onClick = {
                    val price = priceState.text.toDoubleOrNull()
                    if (price == null) {
                        // Empty or non-numeric text fails to parse and is reported here without
                        // calling onSave.
                        submitError = "请输入有效的电费"
                    } else {
                        // Clearing the local error lets a later save failure show through the
                        // message.
                        submitError = null
                        submitted = true
                        onSave(price)
                    }
                },
            ) {
                Text(
                    text = if (isSaving) "保存中" else "保存",
                    color = if (isSaving) Color.White.copy(alpha = 0.62f) else Color.White,
                    fontWeight = FontWeight.W700,
                )
            }
        },
        dismissButton = {
            TextButton(
                enabled = !isSaving,
                onClick = { if (!isSaving) onDismiss() },
            ) {
                Text(
                    text = "取消",
                    color = MaodouColors.dimText,
                    fontWeight = FontWeight.W600,
                )
            }
        },
        title = {
            Text(
                text = "修改电费",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.W700,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        text = {},
    ) {
        androidx.compose.foundation.layout.Column {
            // Every edit clears the validation error, and the field is locked while a save is
            // running.
            OutlinedTextField(
                value = priceState,
                onValueChange = {
                    priceState = it
                    submitError = null
                },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                singleLine = true,
                enabled = !isSaving,
                isError = submitError != null,
                prefix = { Text(text = "￥", color = Color.White.copy(alpha = 0.42f)) },
                textStyle = priceTextStyle,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White.copy(alpha = 0.032f),
                    unfocusedContainerColor = Color.White.copy(alpha = 0.032f),
                    disabledContainerColor = Color.White.copy(alpha = 0.032f),
                    focusedBorderColor = Color.White.copy(alpha = 0.18f),
                    unfocusedBorderColor = Color.White.copy(alpha = 0.16f),
                    errorBorderColor = Color(0xFFFF5A5A),
                    cursorColor = Color.White,
                ),
            )
            if (message != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = message,
                    color = MaodouColors.danger,
                    fontSize = 13.sp,
                )
            }
            // Runs once when the content enters composition, focusing the field as the dialog
            // opens.
            androidx.compose.runtime.LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }
        }
    }
}
