package com.telnovel.tesla.app

import android.content.Context

/**
 * Binds the context once so callers only supply the URL.
 */
fun cloudKeyOpener(context: Context): (String) -> Unit = { url -> openTeslaCloudKey(context, url) }
