/*
 * Five outcomes of saving the contact QR image; ContactDeveloperUiState defaults to IDLE.
 */
package com.telnovel.tesla.app

enum class ContactQrSavePhase {
    IDLE,
    SAVING,
    SUCCESS,
    FAILURE,
    PERMISSION_DENIED
}
