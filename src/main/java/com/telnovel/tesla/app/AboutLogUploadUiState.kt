/*
 * States of a log upload: idle, in progress, or one of three outcomes that each carry a message to
 * show.
 */
package com.telnovel.tesla.app

sealed interface AboutLogUploadUiState {
    data object Idle : AboutLogUploadUiState
    data object Uploading : AboutLogUploadUiState
    data class Success(val message: String) : AboutLogUploadUiState
    data class Failure(val message: String) : AboutLogUploadUiState
    data class Unavailable(val message: String) : AboutLogUploadUiState
}
