package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.theme.MaodouColors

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
    // The 4.dp covers the 2.dp padding on top and bottom, so the image area is 0.3125 of the cell
    // width: a 320.dp cell is 104.dp tall with 100.dp for the image.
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
                    // This lets accessibility services announce which cell is selected.
                    this.selected = isSelected
                    contentDescription = description
                }.padding(2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A null bitmap leaves an empty cell that can still be clicked.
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

/**
 * This takes a non-null Bitmap, so it cannot clear the state back to null.
 */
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
