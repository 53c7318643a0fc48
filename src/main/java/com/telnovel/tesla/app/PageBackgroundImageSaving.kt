/*
 * Copies a picked image through the custom image store and saves the returned path as the custom
 * page background in the settings. A failed copy shows an error message instead.
 */
package com.telnovel.tesla.app

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.PageBackgroundPreference

import java.util.concurrent.CancellationException

internal suspend fun savePageBackgroundImage(
    customImageStore: PageBackgroundCustomImageStore,
    uri: Uri,
    onUpdateSettings: (LocalSettingsSnapshot) -> Unit,
    settings: LocalSettingsSnapshot,
    saveErrorMessage: MutableState<String?>,
    savingOptionId: MutableState<String?>,
) {
    try {
        val path = customImageStore.save(uri)
        onUpdateSettings(settings.copy(pageBackground = PageBackgroundPreference(optionId = "custom", customUri = path)))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        saveErrorMessage.value = "背景图片保存失败"
    } finally {
        savingOptionId.value = null
    }
}
