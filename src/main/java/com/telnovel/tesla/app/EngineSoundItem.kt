/*
 * Renders one engine sound card in a lazy list and wires its select and preview taps. Selecting
 * launches a coroutine that downloads through assets, refreshes the selected state and reloads the
 * drive sound. The Job is stored so that it can be cancelled elsewhere. downloadingState disables
 * every card while the download runs. Previewing stops drive playback first, so drive and preview
 * never play together.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.EngineSoundItem(
    items: List<EngineSoundDescriptor>,
    assets: EngineSoundAssets,
    visible: Boolean,
    preview: EngineSoundPlayback,
    downloadingState: MutableState<String?>,
    messageState: MutableState<String?>,
    downloadJobState: MutableState<Job?>,
    scope: CoroutineScope,
    selectedState: MutableState<EngineSoundDescriptor?>,
    drive: EngineSoundControl,
    previewedState: MutableState<EngineSoundDescriptor?>,
    previewState: State<EngineSoundPlaybackState>,
    index: Int,
) {
    val sound = items[index]
    // Cards are matched by cacheId, so a null selection matches no card.
    val isSelected = selectedState.value?.cacheId == sound.cacheId
    // A card counts as previewing only while playback is not OFF, so a finished preview turns back
    // into a start button.
    val isPreviewing = previewedState.value?.cacheId == sound.cacheId &&
        previewState.value != EngineSoundPlaybackState.OFF
    EngineSoundCard(
        sound = sound,
        assets = assets,
        selected = isSelected,
        previewing = isPreviewing,
        playbackState = previewState.value,
        enabled = visible && downloadingState.value == null,
        onSelect = {
            if (!isSelected) {
                preview.stop()
                downloadingState.value = sound.id
                messageState.value = null
                downloadJobState.value = scope.launch {
                    try {
                        assets.select(sound)
                        selectedState.value = assets.selected()
                        drive.reloadSelectedIfActive()
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so the job ends cancelled, and finally still
                        // clears downloadingState.
                        throw error
                    } catch (_: Exception) {
                        // selectedState changes only after select succeeds, so the earlier choice
                        // stays.
                        messageState.value = "下载失败，已保留原声浪，请重试"
                    } finally {
                        downloadingState.value = null
                    }
                }
            }
        },
        onPreview = {
            preview.stop()
            if (!isPreviewing) {
                // preview.stop already ran above, so tapping the card that is previewing just
                // stops it.
                drive.stop()
                previewedState.value = sound
                messageState.value = null
                preview.preview(assets, sound)
            }
        },
    )
}
