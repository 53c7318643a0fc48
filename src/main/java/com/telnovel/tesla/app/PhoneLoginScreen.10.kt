package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

@Composable
private fun PhoneInputField(
    value: String,
    hint: String,
    tag: String,
    limit: Int,
    enabled: Boolean,
    keyboardType: KeyboardType,
    autofillType: ContentType,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit,
) {
    val contentDescription = hint
    // Clip comes before background so the fill is rounded. Padding comes after it, so the inset
    // stays inside the coloured pill.
    val fieldModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .clip(RoundedCornerShape(24.dp))
        .background(MaodouColors.popupSecondaryButton)
        .padding(horizontal = 12.dp)
        .testTag(tag)
        .semantics {
            // `this.` targets the semantics property. The bare name refers to the local copy of
            // hint, which avoids the name clash inside this lambda.
            this.contentDescription = contentDescription
            contentType = autofillType
        }

    BasicTextField(
        value = value,
        // Only digit-only input up to the length limit is accepted.
        onValueChange = { candidate ->
            if (candidate.length <= limit && candidate.all { it in '0'..'9' }) {
                // A rejected edit is dropped whole rather than filtered. Pasting "138 0013" with a
                // space leaves the field unchanged. An empty candidate passes whenever limit is
                // non-negative, so clearing works.
                onValueChange(candidate)
            }
        },
        modifier = fieldModifier,
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(
            color = MaodouColors.lightBackground,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 20.sp,
            fontFamily = MaodouFonts.text,
        ),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(MaodouColors.lightBackground),
        decorationBox = { field ->
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only while value is empty.
                if (value.isEmpty()) {
                    MaodouText(
                        text = hint,
                        color = MaodouColors.lightBackground.copy(alpha = 0.5f),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 20.sp,
                    )
                }
                // The inner field is emitted after the hint. The Box stacks later children on top,
                // so text and cursor draw over the placeholder.
                field()
            }
        },
    )
}

@Composable
private fun PhoneActionButton(
    title: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    // A primary button inverts the colours of the secondary one.
    val backgroundColor = if (primary) MaodouColors.lightBackground else MaodouColors.popupSecondaryButton
    val textColor = if (primary) MaodouColors.darkText else MaodouColors.lightBackground
    // Clip precedes clickable, so the ripple follows the rounded shape. A disabled button keeps
    // its size, dims to 45%, and ignores taps.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(24.dp))
            .background(backgroundColor)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 8.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(
            text = title,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center,
        )
    }
}
