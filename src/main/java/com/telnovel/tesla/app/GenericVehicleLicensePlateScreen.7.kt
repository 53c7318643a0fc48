package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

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
            // The placeholder is composed before the field in the same Box, so the field draws
            // over it at the same top-start position.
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

        // Shown only while focused and non-empty, so there is never a clear action for an empty
        // field.
        if (focused.value && value.text.isNotEmpty()) {
            Canvas(
                modifier = Modifier
                    .size(44.dp)
                    .clickable(role = Role.Button) {
                        // This replaces the whole value, so the selection also resets. The text
                        // becomes empty, which removes this button on the next recomposition.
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
    drawCircle(
        color = MaodouColors.secondaryIcon,
        radius = 7.dp.toPx(),
    )
    // Each arm reaches 2.5dp from the centre, so the "x" spans 5dp inside the 14dp-wide circle.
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

@Composable
private fun PlateGalleryItem(
    bitmap: Bitmap,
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

@Composable
private fun BoxWithConstraintsScope.plateGalleryItemContent(
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    title: String,
    bitmap: Bitmap,
) {
    // The tile is square, and its side is the full width the parent allows.
    val height = maxWidth
    Box(
        modifier = Modifier
            .size(height)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = title },
    ) {
        // The image has no description of its own because the enclosing Box already announces the
        // title.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        Canvas(modifier = Modifier.fillMaxSize()) {
            val strokeWidth = if (selected) 3.dp.toPx() else 1.dp.toPx()
            val strokeColor = if (selected) {
                MaodouColors.blueAccent
            } else {
                MaodouColors.primaryText.copy(alpha = 0.12f)
            }
            // A stroke is centred on its path, so the rectangle is inset by half the stroke width
            // and shrunk by a full width to keep the border inside the tile. For a 3dp selected
            // border, it starts 1.5dp in and is 3dp narrower and shorter.
            drawRoundRect(
                color = strokeColor,
                topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
                size = Size(size.width - strokeWidth, size.height - strokeWidth),
                cornerRadius = CornerRadius(8.dp.toPx()),
                style = Stroke(width = strokeWidth),
            )
        }
    }
}
