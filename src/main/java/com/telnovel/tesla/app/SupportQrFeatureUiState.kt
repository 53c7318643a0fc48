/*
 * Holds the support QR screen's state for one kind. The defaults describe a screen that is not
 * loaded yet: no image, no refresh or save in progress, no WeChat ID and no helper, error,
 * saved-location or copy messages.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.graphics.ImageBitmap

internal data class SupportQrFeatureUiState(
    val kind: SupportQrKind,
    val loadState: SupportQrLoadState = SupportQrLoadState.NOT_LOADED,
    val image: ImageBitmap? = null,
    val loadedFromCache: Boolean = false,
    val isRefreshing: Boolean = false,
    val isSaving: Boolean = false,
    val weChatId: String? = null,
    val helperText: String? = null,
    val errorMessage: String? = null,
    val lastSavedLocation: String? = null,
    val copyConfirmationMessage: String? = null
)
