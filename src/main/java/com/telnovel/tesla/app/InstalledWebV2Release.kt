/*
 * Pairs a WebV2Dashboard descriptor with the directory where that release is installed.
 */
package com.telnovel.tesla.app

import java.io.File

internal data class InstalledWebV2Release(
    val descriptor: WebV2Dashboard,
    val directory: File
)
