package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun ColorEditor(
    state: VehicleAppearanceUiState,
    onAction: (VehicleAppearanceAction) -> Unit,
    modifier: Modifier,
    wheelScale: Float = 0.94f,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            state.factoryPaints.forEach { paint ->
                val selected = state.customPaintArgb == paint.argb
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(role = Role.Button) {
                            // Sends the paint id rather than its colour, leaving the resolution to
                            // the action handler.
                            onAction(VehicleAppearanceAction.SelectFactoryPaint(paint.id))
                        }
                        .semantics(mergeDescendants = false) {
                            contentDescription = paint.displayName
                            this.selected = selected
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The 44dp ring around the 36dp swatch leaves a 4dp gap on each side. The
                    // unselected branch keeps the same size, so selecting never shifts the row.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .then(
                                if (selected) {
                                    Modifier.border(2.dp, MaodouColors.primaryText, CircleShape)
                                } else {
                                    Modifier
                                }
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(Color(paint.argb.toInt()))
                                .border(1.dp, OptionBorder, CircleShape),
                        )
                    }
                }
            }
        }

        // Takes the height left after the 52dp row and the 8dp gap. With min constraints not
        // propagated, the editor can stay smaller and centred.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            colorEditorConstraints(state, onAction, wheelScale, this)
        }
    }
}

private val OptionBorder = MaodouColors.vehicleOptionBorder
