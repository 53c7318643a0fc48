/*
 * A closed set of states an asset download can be in, so a `when` over them can cover every case.
 */
package com.telnovel.tesla.app

sealed interface AssetDownloadState {
    data object NotDownloaded : AssetDownloadState
    data class Downloading(val progress: Float?) : AssetDownloadState
    data class Failed(val message: String) : AssetDownloadState
    data object Cached : AssetDownloadState
}
