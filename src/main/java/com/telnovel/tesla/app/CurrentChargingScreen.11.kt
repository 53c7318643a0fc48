package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.maodouNumberVisualTransformation

@Composable
fun ChargingUnitPriceEditorField(
    focusRequester: FocusRequester,
    error: String?,
    readOnly: Boolean,
    unitPrice: MutableState<TextFieldValue>,
    unitPriceError: MutableState<String?>,
    numberStyle: TextStyle,
) {
    // Keyed on Unit, this asks for focus once when the field enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        // Any edit clears unitPriceError, so an old message does not stay after the text changes.
        BasicTextField(
            value = unitPrice.value,
            onValueChange = { value ->
                unitPrice.value = value
                unitPriceError.value = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .clip(RoundedCornerShape(50))
                .then(Modifier.background(MaodouColors.overlayBackground))
                .focusRequester(focusRequester)
                .semantics {
                    contentDescription = "电价，元/千瓦时"
                    // The error semantic is set only when error is non-null, matching the visible
                    // message below.
                    error?.let { this.error(it) }
                },
            enabled = !readOnly,
            textStyle = numberStyle,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            visualTransformation = maodouNumberVisualTransformation,
            cursorBrush = SolidColor(MaodouColors.lightBackground),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .heightIn(min = 46.dp)
                        .then(
                            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        ),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The hint shows only while the text is empty. It is drawn before
                    // innerTextField so the text and cursor sit on top of it.
                    if (unitPrice.value.text.isEmpty()) {
                        MaodouText("元/千瓦时", style = numberStyle)
                    }
                    innerTextField()
                }
            },
        )
        if (error != null) {
            MaodouText(error, color = MaodouColors.danger, fontSize = 12.sp)
        }
    }
}

/**
 * Parses the price, then either commits it or sets an error message.
 */
@Composable
fun ChargingUnitPriceEditorButton(
    readOnly: Boolean,
    unitPrice: MutableState<TextFieldValue>,
    unitPriceError: MutableState<String?>,
    unitPriceEditing: MutableState<Boolean>,
    onCommit: (Double) -> Unit,
) {
    TextButton(
        onClick = {
            val value = parseDetailPrice(unitPrice.value.text)
            if (value != null && kotlin.math.abs(value) <= Double.MAX_VALUE && value > 0.0 && value <= 100.0) {
                unitPriceError.value = null
                // Editing is set before onCommit runs, so the flag is already true inside the
                // callback.
                unitPriceEditing.value = true
                onCommit(value)
            } else {
                // Only the state is written here. The field shows whatever its caller passes as
                // error.
                unitPriceError.value = "请输入有效电价"
            }
        },
        Modifier.fillMaxSize(),
        enabled = !readOnly,
        colors = ButtonDefaults.textButtonColors(
            containerColor = MaodouColors.lightBackground,
            contentColor = MaodouColors.darkText,
        ),
    ) {
        UnitPriceButtonLabel(readOnly)
    }
}

@Composable
private fun RowScope.UnitPriceButtonLabel(readOnly: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot shows only while read-only. That is also when the button is disabled.
        if (readOnly) {
            LoadingDot()
        }
        MaodouText("修改电价", style = Kanit10Numeric, color = MaodouColors.darkText)
    }
}
