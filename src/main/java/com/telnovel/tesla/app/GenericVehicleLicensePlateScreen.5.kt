package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.CoroutineScope

// Builds the plate form card, its preset gallery and the save button, and sets a content description.
// Declared elsewhere:
//   private fun isSaveFailed(state: MutableState<Boolean>): Boolean
//   fun isSaving(state: MutableState<Boolean>): Boolean
//   private fun clickCount(state: MutableIntState): Int
//   private fun setClickCount(state: MutableIntState, i: Int)
//   fun saveStatusSemantics(semantics: SemanticsPropertyReceiver)
//   presetGalleryItems
//   savePlate

fun applyContentDescription(
    text: String,
    semantics: androidx.compose.ui.semantics.SemanticsPropertyReceiver,
) {
    semantics.contentDescription = text
}

/**
 * The count is raised before onClick runs, so the callback already sees the new value.
 */
fun incrementAndClick(onClick: () -> Unit, clickCountState: MutableIntState) {
    setClickCount(clickCountState, clickCount(clickCountState) + 1)
    onClick()
}

/**
 * Takes the form's state holders from the caller, so the gallery and the save action read and
 * write the same values.
 */
@Composable
fun plateFormCard(
    plateRepository: GenericVehicleLicensePlateRepository,
    galleryRowHeight: Dp,
    selectedPreset: MutableState<String>,
    plateNumber: MutableState<String>,
    hapticFeedback: HapticFeedback,
    scope: CoroutineScope,
    onApplied: () -> Unit,
    saving: MutableState<Boolean>,
    province: MutableState<String>,
    plateInput: MutableState<String>,
    saveFailed: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    MaodouGlassCard(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Four built-in ids plus the repository's presets, chunked in pairs; with 3 presets
            // that is 7 ids in 4 rows, the last row holding one. The rows are rebuilt only when a
            // different repository is passed in.
            val rowSize = 2
            // Built-in plate styles first, then the repository's presets, two per gallery row.
            val presetRows = remember(plateRepository) {
                (listOf("cn-blue", "cn-green", "hk", "mo") + plateRepository.presets.map { it.id })
                    .chunked(rowSize)
            }
            // The fixed height gives the lazy list a bounded viewport; rows past it scroll inside
            // the gallery, not the card.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(galleryRowHeight)
                    .testTag("platePresetGallery"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The list scope is passed on so the helper can add the gallery rows itself.
                presetGalleryItems(
                    presetRows,
                    plateRepository,
                    hapticFeedback,
                    selectedPreset,
                    plateNumber,
                    saving,
                    province,
                    plateInput,
                    saveFailed,
                    this,
                )
            }

            // The failure line appears only while the saveFailed flag is set, and it is tagged for
            // lookup by its test tag.
            if (isSaveFailed(saveFailed)) {
                MaodouText(
                    text = androidx.compose.ui.res.stringResource(R.string.generic_plate_save_failed),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("plateSaveStatus")
                        .semantics { saveStatusSemantics(this) },
                    color = MaodouColors.danger,
                    fontSize = 13.sp,
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSaving(saving)) MaodouColors.overlayBackground else MaodouColors.lightBackground)
                    .clickable(enabled = !isSaving(saving), role = Role.Button) {
                        savePlate(
                            scope,
                            saving,
                            saveFailed,
                            plateRepository,
                            hapticFeedback,
                            onApplied,
                            selectedPreset,
                            plateNumber,
                        )
                    }
                    .testTag("plateSaveButton"),
                contentAlignment = Alignment.Center,
            ) {
                MaodouText(
                    text = androidx.compose.ui.res.stringResource(
                        if (isSaving(saving)) R.string.generic_plate_saving else R.string.generic_plate_save
                    ),
                    color = if (isSaving(saving)) MaodouColors.sectionHeaderText else MaodouColors.darkText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

        }
    }
}

fun plateBitmap(state: MutableState<Bitmap>): Bitmap {
    return state.value
}
