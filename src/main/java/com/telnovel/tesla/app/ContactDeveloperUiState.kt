/*
 * Immutable state for a contact screen, holding a WeChat ID, an optional QR bitmap, and its load
 * and save phases; it starts with no bitmap, LOCAL_FALLBACK and IDLE.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap

data class ContactDeveloperUiState(
    val wechatId: String = "ExampleWechatUser",
    val remoteQrBitmap: Bitmap? = null,
    val qrLoadPhase: ContactQrLoadPhase = ContactQrLoadPhase.LOCAL_FALLBACK,
    val savePhase: ContactQrSavePhase = ContactQrSavePhase.IDLE
)
