package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

private val SearchMuted = MaodouColors.primaryText.copy(alpha = 0.5f)

/**
 * Search field row for the address search screen. Edits go out as QueryChanged, clearing as
 * ClearQuery, and onSearch fires only from the keyboard's search action.
 */
@Composable
private fun AddressSearchHeader(
    uiState: AddressSearchUiState,
    showClearText: Boolean,
    onAction: (AddressSearchAction) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onSearch: () -> Unit,
) {
    // The field's accessibility label is this fixed string whatever the query holds, so the typed
    // text is not what gets announced as its name.
    val empty = stringResource(R.string.search_address_query_empty)
    val clear = stringResource(R.string.search_address_clear_query)
    val nearbyPointType = stringResource(R.string.search_address_nearby_point_type)

    // The selection handle and highlight colors are overridden only for this field, not for the
    // rest of the screen.
    CompositionLocalProvider(
        LocalTextSelectionColors provides TextSelectionColors(
            handleColor = MaodouColors.primaryText,
            backgroundColor = MaodouColors.primaryText.copy(alpha = 0.24f)
        )
    ) {
        // The text shown always comes from uiState.query, so a typed change appears only once the
        // new state flows back.
        BasicTextField(
            value = uiState.query,
            onValueChange = { onAction(AddressSearchAction.QueryChanged(it)) },
            singleLine = true,
            textStyle = TextStyle(
                color = MaodouColors.primaryText,
                fontFamily = MaodouFonts.text,
                fontSize = 16.sp,
                lineHeight = 20.sp
            ),
            cursorBrush = SolidColor(MaodouColors.primaryText),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search, capitalization = KeyboardCapitalization.None),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { onFocusChange(it.isFocused) }
                .semantics { contentDescription = empty },
            // The placeholder sits under the input; the clear control only shows once there is a query.
            decorationBox = { inner ->
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AddressSearchMagnifier()
                    Box(modifier = Modifier.weight(1f)) {
                        if (uiState.query.isEmpty()) {
                            MaodouText(
                                text = nearbyPointType,
                                color = MaodouColors.primaryText.copy(alpha = 0.46f),
                                fontSize = 16.sp,
                                lineHeight = 20.sp,
                                style = TextStyle(
                                    fontFamily = MaodouFonts.text,
                                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                                ),
                            )
                        }
                        // Drawn after the placeholder inside the same Box, so the input and cursor
                        // sit on top and share its width.
                        inner()
                    }
                    if (uiState.query.isNotEmpty()) {
                        // The caller picks the clear control's form: a drawn icon when false, a
                        // text label when true. Both send the same action.
                        if (!showClearText) {
                            // The 26dp canvas is larger than the 14dp circle, giving a bigger tap
                            // target than the visible icon.
                            Canvas(
                                modifier = Modifier
                                    .size(26.dp)
                                    .clickable(
                                        role = Role.Button,
                                        onClick = { onAction(AddressSearchAction.ClearQuery) },
                                    )
                                    .semantics { contentDescription = clear },
                            ) {
                                // The circle is drawn first so the lines in the background color
                                // read as a cross cut out of it.
                                drawCircle(
                                    color = MaodouColors.secondaryIcon,
                                    radius = 7.dp.toPx(),
                                )
                                // Half the arm length: each stroke spans 5dp by 5dp around the
                                // center, inside the circle's 7dp radius.
                                val markerSize = 2.5.dp.toPx()
                                drawLine(
                                    color = MaodouColors.primaryBackground,
                                    start = center + Offset(-markerSize, -markerSize),
                                    end = center + Offset(markerSize, markerSize),
                                    strokeWidth = 1.5.dp.toPx(),
                                    cap = StrokeCap.Round,
                                )
                                drawLine(
                                    color = MaodouColors.primaryBackground,
                                    start = center + Offset(markerSize, -markerSize),
                                    end = center + Offset(-markerSize, markerSize),
                                    strokeWidth = 1.5.dp.toPx(),
                                    cap = StrokeCap.Round,
                                )
                            }
                        } else {
                            // clickable comes before padding, so the 8dp above and below also
                            // counts toward the tap area.
                            MaodouText(
                                text = clear,
                                modifier = Modifier
                                    .clickable { onAction(AddressSearchAction.ClearQuery) }
                                    .padding(vertical = 8.dp)
                                    .semantics { contentDescription = clear },
                                color = SearchMuted,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            },
        )
    }
}
