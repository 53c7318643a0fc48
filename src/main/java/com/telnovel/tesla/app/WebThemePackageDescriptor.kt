/*
 * Names a theme archive by id, download URL and the hex digest it must match.
 */
package com.telnovel.tesla.app

data class WebThemePackageDescriptor(
    val id: String,
    val archiveUrl: String,
    val expectedHash: String
)
