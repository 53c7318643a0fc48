/*
 * Immutable state for the wrap submission screen: phase, user-facing hint and optional preview
 * image.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.graphics.ImageBitmap

internal data class VehicleWrapSubmissionUiState(
    val phase: WrapSubmissionPhase = WrapSubmissionPhase.EMPTY,
    val hint: String = "上传一张车衣 PNG，自动识别车型。正方形 512–1024 像素，文件不超过 1 MB",
    val selectedImage: ImageBitmap? = null,
)
