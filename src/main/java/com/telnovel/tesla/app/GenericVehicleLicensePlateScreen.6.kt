package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

/**
 * Single-line plate number field. The hint and capitalization switch only when plateType is
 * exactly "custom"; every other value gets the standard number hint.
 */
@Composable
private fun PlateNumberInput(
    plateType: String,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
) {
    // Remembered so the LaunchedEffect keyed on it runs once, focusing the field on first show and
    // not on every recomposition.
    val focusRequester = remember { FocusRequester() }
    // Set by onFocusChanged below; it decides whether the clear icon shows.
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
                        // Custom text keeps the case the user types.
                        KeyboardCapitalization.None
                    } else {
                        // Other plate types force upper-case letters.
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
                    // weight(1f) lets the text area take the width left over after the clear icon.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The hint shows only while the text is empty.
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
                        // The inner field must be composed on every pass, even while the hint
                        // shows, or no text or cursor is drawn. It comes after the hint so it sits
                        // on top in the Box.
                        innerTextField()
                    }
                    // The clear icon appears only while the field has text and has focus.
                    // Unfocused or empty, the row holds just the text area.
                    if (value.text.isNotEmpty() && focused) {
                        // Clearing sends a fresh empty TextFieldValue, so the selection also
                        // resets to offset 0.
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
