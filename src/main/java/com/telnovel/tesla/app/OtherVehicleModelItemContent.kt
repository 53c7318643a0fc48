/*
 * Renders one row of a lazy list of vehicle models: a fixed-ratio preview box above the centred
 * series name, and the whole row can be tapped to select that model. The preview bitmap lives in
 * composition state keyed by the item's previewSha256. That state is passed to loadModelPreview
 * inside a LaunchedEffect, so the box stays empty but keeps its size until a bitmap is set.
 * Selection is an identifier match against selectedModel, which sets both the text colour and the
 * accessibility state description.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
internal fun LazyItemScope.OtherVehicleModelItemContent(
    items: List<OtherVehicleModel>,
    index: Int,
    repository: VehicleBrandRepository,
    selectedModel: String,
    enabled: Boolean,
    haptics: HapticFeedback,
    onSelected: (String) -> Unit,
) {
    // Precondition: index must be within items, or this throws IndexOutOfBoundsException.
    val item = items[index]
    // Keying on the hash gives a new null holder when the row's preview changes, so a recycled row
    // never keeps showing the previous model's bitmap.
    val preview = remember(item.previewSha256) { mutableStateOf<Bitmap?>(null) }
    // The effect uses the same hash key as the state holder, so a restart cancels the old load and
    // the new load gets the fresh holder.
    LaunchedEffect(repository, item.previewSha256) {
        loadModelPreview(repository, item, preview)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // Exposes the selected or unselected label to accessibility services, since colour
                // alone does not convey selection.
                stateDescription = if (item.identifier == selectedModel) "已选" else "未选"
            }
            .testTag(item.identifier)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    onSelected(item.identifier)
                },
            )
            .padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 44.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Preview area keeps a fixed 100:43 width-to-height ratio
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(2.3255813f),
            contentAlignment = Alignment.Center,
        ) {
            // While the value is null nothing is drawn. Fit scales the bitmap to lie wholly inside
            // the box without changing its proportions.
            preview.value?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // The name is coloured cyanAccent when this row's identifier equals selectedModel, and
        // primaryText otherwise.
        MaodouText(
            text = item.seriesDisplayName,
            color = if (item.identifier == selectedModel) MaodouColors.cyanAccent else MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}
