/*
 * Name, version text and a Long build number, kept internal to this module.
 */
package com.telnovel.tesla.app

internal data class AboutPackageMetadata(
    val appName: String,
    val version: String,
    val buildNumber: Long,
)
