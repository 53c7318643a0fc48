package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTypography
import com.telnovel.tesla.ui.theme.maodouNumberVisualTransformation

@Immutable
internal data class AddressSearchUiState(
    val query: String = "",
    val results: List<MapSearchResult> = emptyList(),
    val recents: List<MapSearchResult> = emptyList(),
    val favorites: List<MapSearchResult> = emptyList(),
    val message: String = "",
    val isConfigured: Boolean = true,
    val isLoading: Boolean = false,
)

// Search field row: a focusable query field with its keyboard actions, and an optional favorites button.
@Composable
private fun AddressSearchHeader(
    state: AddressSearchUiState,
    backdrop: GraphicsLayer,
    backdropPosition: Offset,
    onFocused: (Boolean) -> Unit,
    onAction: (AddressSearchAction) -> Unit,
    onSubmit: () -> Unit,
    showsFavorites: Boolean = true,
    initiallyFocused: Boolean = false,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val placeholder = stringResource(R.string.address_search_placeholder)
    val clearDescription = stringResource(R.string.address_search_clear)
    val favoritesDescription = stringResource(R.string.address_search_favorites)
    /**
     * Keyed on Unit, so this runs once when the header enters composition; a later change to
     * initiallyFocused does not move focus. The keyboard controller may be null, so showing the
     * keyboard is skipped then.
     */
    LaunchedEffect(Unit) {
        if (initiallyFocused) {
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BasicTextField(
            value = state.query,
            onValueChange = { value -> onAction(AddressSearchAction.QueryChanged(value)) },
            modifier = Modifier
                .weight(weight = 1f)
                .height(height = 48.dp)
                .maodouGlassCard(shape = RoundedCornerShape(24.dp), backdrop = backdrop, backdropPosition = backdropPosition)
                .focusRequester(focusRequester)
                .onFocusChanged { focusState -> onFocused(focusState.isFocused) }
                .padding(horizontal = 16.dp)
                .semantics { contentDescription = placeholder },
            enabled = true,
            readOnly = false,
            textStyle = TextStyle(
                color = MaodouColors.primaryText,
                fontSize = 16.sp,
                fontFamily = MaodouFonts.text,
                lineHeight = 20.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
            singleLine = true,
            visualTransformation = maodouNumberVisualTransformation,
            cursorBrush = SolidColor(MaodouColors.primaryText),
            decorationBox = { innerTextField ->
                AddressSearchDecoration(
                    query = state.query,
                    searching = state.isLoading,
                    showsFavorites = showsFavorites,
                    onClear = { clearQuery(onAction) },
                    clearDescription = clearDescription,
                    placeholder = placeholder,
                    textField = innerTextField,
                )
            },
        )
        if (showsFavorites) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .maodouGlassCard(shape = CircleShape, backdrop = backdrop, backdropPosition = backdropPosition)
                    .clickable(role = Role.Button) { clearQuery(onAction) }
                    .semantics { favoritesSemantics(favoritesDescription) },
                contentAlignment = Alignment.Center,
            ) {
                AddressFavoriteStar()
            }
        }
    }
}

private fun SemanticsPropertyReceiver.favoritesSemantics(description: String) {
    contentDescription = description
}

@Composable
private fun AddressSearchDecoration(
    query: String,
    searching: Boolean,
    showsFavorites: Boolean,
    onClear: () -> Unit,
    clearDescription: String,
    placeholder: String,
    textField: @Composable () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With favorites shown, the glyph and the clear button are mutually exclusive: the glyph
        // shows only while the query is empty. Without favorites, the glyph always shows and no
        // clear button appears.
        if (!showsFavorites || query.isEmpty()) SearchGlyph()
        Box(modifier = Modifier.weight(weight = 1f)) {
            // The placeholder is drawn in the same Box as the inner field, under it, and only
            // while the query is empty.
            if (query.isEmpty()) {
                Text(
                    text = placeholder,
                    style = MaodouTypography.Body14,
                    color = MaodouColors.secondaryText,
                )
            }
            textField()
        }
        if (searching) {
            CircularProgressIndicator(
                modifier = Modifier.size(size = 20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        }
        if (showsFavorites && query.isNotEmpty()) {
            ClearSearchButton(
                onClick = onClear,
                description = clearDescription,
            )
        }
    }
}

@Composable
private fun SearchGlyph() {
    Canvas(modifier = Modifier.size(size = 22.dp)) {
        val stroke = 2.dp.toPx()
        // With a 13 dp lens point, the circle is centred at (9, 9) dp with a 6 dp radius. The line
        // runs from 0.7 × 6 = 4.2 dp before the lens point, at (8.8, 8.8) dp, to (4, 4) dp.
        val lens = Offset(x = 13.dp.toPx(), y = 13.dp.toPx())
        val radius = 6.dp.toPx()
        drawCircle(
            color = Color.White,
            radius = radius,
            center = Offset(x = lens.x - 4.dp.toPx(), y = lens.y - 4.dp.toPx()),
            style = Stroke(width = stroke),
        )
        drawLine(
            color = Color.White,
            start = Offset(x = lens.x - 0.7f * radius, y = lens.y - 0.7f * radius),
            end = Offset(x = 4.dp.toPx(), y = 4.dp.toPx()),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
private fun ClearSearchButton(onClick: () -> Unit, description: String) {
    // The 24 dp box is the touch target; the cross inside is drawn on a smaller 16 dp canvas.
    Box(
        modifier = Modifier
            .size(24.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(size = 16.dp)) {
            // A 4 dp inset on the 16 dp canvas gives two 8 dp diagonals, from (4, 4) to (12, 12)
            // dp and from (12, 4) to (4, 12) dp.
            val inset = 4.dp.toPx()
            // This Stroke only carries the width and cap into drawLine; it is never passed as a
            // draw style.
            val stroke = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round)
            drawLine(
                color = Color.White,
                start = Offset(x = inset, y = inset),
                end = Offset(x = size.width - inset, y = size.height - inset),
                strokeWidth = stroke.width,
                cap = stroke.cap,
            )
            drawLine(
                color = Color.White,
                start = Offset(x = size.width - inset, y = inset),
                end = Offset(x = inset, y = size.height - inset),
                strokeWidth = stroke.width,
                cap = stroke.cap,
            )
        }
    }
}

@Composable
private fun AddressFavoriteStar() {
    Canvas(modifier = Modifier.size(size = 20.dp)) {
        val path = Path().apply {
            val outerRadius = 8.dp.toPx()
            val innerRadius = 3.5.dp.toPx()
            // Ten vertices alternate between the outer and inner radius, 36° (π/5) apart. Starting
            // at −90° puts the first outer point straight up. For example, index 1 is an inner
            // point at −54°.
            for (index in 0..9) {
                val radius = if (index % 2 == 0) outerRadius else innerRadius
                val angle = -Math.PI / 2 + index * Math.PI / 5
                val x = center.x + kotlin.math.cos(angle).toFloat() * radius
                val y = center.y + kotlin.math.sin(angle).toFloat() * radius
                if (index == 0) moveTo(x, y) else lineTo(x, y)
            }
            // Closing the path joins the last inner point, index 9, back to the top point, so the
            // outline has no gap.
            close()
        }
        drawPath(
            path = path,
            color = Color.White,
            style = Stroke(width = 1.8.dp.toPx(), join = StrokeJoin.Round),
        )
    }
}

/**
 * Clearing goes through the same QueryChanged action as typing, so the state holder sees an empty
 * query the same way it sees any other edit.
 */
private fun clearQuery(onAction: (AddressSearchAction) -> Unit) {
    onAction(AddressSearchAction.QueryChanged(""))
}
