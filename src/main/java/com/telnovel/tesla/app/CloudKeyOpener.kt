/*
 * Builds a URL opener that drops URLs failing validTeslaCloudKeyURL and opens the rest with
 * ACTION_VIEW.
 */
package com.telnovel.tesla.app

import android.content.Context

fun cloudKeyOpener(context: Context): (String) -> Unit = { url -> openTeslaCloudKey(context, url) }

private fun openTeslaCloudKey(context: Context, url: String) {
    if (!com.telnovel.tesla.data.validTeslaCloudKeyURL(url)) return
    // Any exception from startActivity is swallowed.
    runCatching {
        context.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
