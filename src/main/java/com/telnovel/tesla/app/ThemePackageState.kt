/*
 * Lists the states a theme package can be in, some carrying download progress, a failure message
 * or a reason.
 */
package com.telnovel.tesla.app

sealed interface ThemePackageState {
    data object Bundled : ThemePackageState
    data object NotDownloaded : ThemePackageState
    data class Downloading(val progress: Float?) : ThemePackageState
    data object Cached : ThemePackageState
    data class Failed(val message: String) : ThemePackageState
    data class Unavailable(val reason: String) : ThemePackageState
}
