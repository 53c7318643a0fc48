/*
 * Four phases of getting the contact QR image; ContactDeveloperUiState defaults to LOCAL_FALLBACK.
 */
package com.telnovel.tesla.app

enum class ContactQrLoadPhase {
    LOCAL_FALLBACK,
    LOADING_REMOTE,
    REMOTE_READY,
    REMOTE_FAILED
}
