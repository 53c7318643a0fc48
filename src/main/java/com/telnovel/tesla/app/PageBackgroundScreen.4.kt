package com.telnovel.tesla.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.PageBackgroundPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handles the result of the custom image picker and the page background actions.

private fun getSelectionValue(state: MutableState<String>): String {
    return state.value
}

private fun getPendingValue(state: MutableState<String?>): String? {
    return state.value
}

internal fun onCustomImagePicked(
    scope: CoroutineScope,
    selectedId: MutableState<String>,
    pendingId: MutableState<String?>,
    customImageStore: PageBackgroundCustomImageStore,
    onSave: (LocalSettingsSnapshot) -> Unit,
    settingsSnapshot: LocalSettingsSnapshot,
    uri: Uri?,
) {
    // A null uri means no image was picked, so the current selection is kept.
    if (uri == null) {
        return
    }
    // The selection shows "custom" at once, before the image is saved, and is reverted only if
    // saving fails.
    setSelectionValue(selectedId, "custom")
    setPendingValue(pendingId, null)
    scope.launch {
        runCatching {
            // A null saved uri is stored as a custom preference with no image uri.
            customImageStore.saveUserImage(uri)
        }.onSuccess { savedUri ->
            onSave(
                settingsSnapshot.copy(
                    pagePreference = PageBackgroundPreference("custom", savedUri?.toString())
                )
            )
        }.onFailure {
            // A failed save puts the selection back to the id still stored in the snapshot, so the
            // screen matches the saved preference.
            setSelectionValue(selectedId, settingsSnapshot.pageBackground.optionId)
        }
        // Pending is cleared after success and failure alike.
        setPendingValue(pendingId, null)
    }
}

internal fun onAction(
    scope: CoroutineScope,
    customPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    customImageStore: PageBackgroundCustomImageStore,
    onSave: (LocalSettingsSnapshot) -> Unit,
    settingsSnapshot: LocalSettingsSnapshot,
    repository: PageBackgroundRepository,
    routeBaseUrl: String,
    action: PageBackgroundAction,
) {
    when (action) {
        PageBackgroundAction.Retry -> {
            scope.launch {
                repository.retry(routeBaseUrl)
            }
        }
        PageBackgroundAction.PickCustom -> {
            customPickerLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }
        is PageBackgroundAction.Select -> {
            // Any choice other than the custom image drops the stored custom image.
            if (action.option.id != "custom") {
                customImageStore.clear()
            }
            onSave(
                settingsSnapshot.copy(
                    pagePreference = PageBackgroundPreference(
                        action.option.id,
                        action.option.localImageUri
                    )
                )
            )
            // The preference is saved first. Only "asset-" options start a download.
            if (action.option.id.startsWith("asset-")) {
                scope.launch {
                    repository.download(action.option)
                }
            }
        }
    }
}
