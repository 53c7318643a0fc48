/*
 * Holds one validated update offer; forced is true only for mode "force".
 */
package com.telnovel.tesla.app

data class AppUpdateDecision(
    val mode: String,
    val title: String,
    val subtitle: String,
    val method: String,
    val url: String,
    val apk: UpdateAPK?,
    val storePackage: String? = null,
) {
    val forced: Boolean get() = mode == "force"
}
