/*
 * Holds the metadata for one downloadable package.
 */
package com.telnovel.tesla.app

data class UpdateAPK(
    val url: String,
    val sha256: String,
    val bytes: Long,
    val versionCode: Long,
    val packageName: String,
) {
    /**
     * Joins hash and version code, e.g. sha256 "ab" with versionCode 3 gives "ab:3".
     */
    val identity: String
        get() = "$sha256:$versionCode"
}
