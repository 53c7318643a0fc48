/*
 * Lays out one row of a lazy plate-style gallery, drawing a tile for each identifier in
 * items[rowIndex]. Identifiers found in the first four places of the policy style list are
 * regional styles and get a preview rendered on the spot with a sample number. Every other
 * identifier is treated as a preset whose thumbnail loads from the repository off the main thread.
 * Each tile's selection is read from the shared draft and manual-style states, and all tiles are
 * disabled while saving. Clicks are handed to a form action that receives the same shared states.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.input.TextFieldValue
import com.telnovel.tesla.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun LazyItemScope.GenericVehicleLicensePlateRowContent(
  rowIndex: Int,
  items: List<List<String>>,
  repository: GenericVehicleLicensePlateRepository,
  haptics: HapticFeedback,
  draftState: MutableState<GenericVehiclePlateConfiguration?>,
  manualStyleState: MutableState<String>,
  savingState: MutableState<Boolean>,
  editorValueState: MutableState<TextFieldValue>,
  editorStyleState: MutableState<String?>,
  saveFailedState: MutableState<Boolean>,
) {
  val row = items[rowIndex]
  Row(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
  ) {
    row.forEach { identifier ->
      val regionStyleIndex = GenericVehicleLicensePlatePolicy.styles.indexOf(identifier)
      // The first four styles are regional styles with a sample number each.
      val regionalStyle = regionStyleIndex in 0 until 4
      val preset = repository.presets.firstOrNull { it.id == identifier }
      val image = if (regionalStyle) {
        // Keyed on identifier, so the synchronous render runs once per style and is kept across
        // recompositions.
        remember(identifier) {
          GenericVehicleLicensePlateTexture.render(
            GenericVehiclePlateConfiguration(
              identifier,
              listOf("京A12345", "京AD12345", "AB 1234", "MA-12-34")[regionStyleIndex],
            ),
            false,
            GenericVehiclePlateGeometry(),
          )
        }
      } else {
        // Starts as null, so the tile shows no bitmap until the IO load finishes.
        val state = remember(identifier) { mutableStateOf<Bitmap?>(null) }
        LaunchedEffect(identifier) {
          state.value = withContext(Dispatchers.IO) { repository.thumbnail(identifier) }
        }
        state.value
      }
      PlateGalleryItem(
        bitmap = image,
        title = if (regionalStyle) {
          stringResource(GenericVehicleLicensePlatePolicy.styleTitleResources[regionStyleIndex])
        } else {
          stringResource(R.string.generic_plate_preset, preset?.title ?: "")
        },
        selected = if (regionalStyle) {
          // A regional style counts as selected only when the draft has no preset and the manual
          // style matches. A null draft also passes the preset check.
          draftState.value?.presetIdentifier == null && manualStyleState.value == identifier
        } else {
          // A null draft yields null, which never equals the identifier, so no preset is selected.
          draftState.value?.presetIdentifier == identifier
        },
        modifier = Modifier.weight(1f).testTag(
          if (regionalStyle) {
            "plateRegionalStyle${regionStyleIndex}"
          } else {
            "platePreset${rowIndex * 2 + row.indexOf(identifier) - 4}"
          },
        ),
        enabled = !savingState.value,
        onClick = GenericVehicleLicensePlateFormAction(
          regionalStyle, identifier, haptics, savingState, draftState,
          editorValueState, editorStyleState, saveFailedState,
        ),
      )
    }
    // Fills the empty half of a one-tile row so the lone tile keeps the same width as tiles in
    // full rows.
    if (row.size == 1) Spacer(Modifier.weight(1f))
  }
}
