// Stand-in for Umeng's vendor push channels (Xiaomi, OPPO, vivo, Meizu, Honor): no vendor credentials are configured, so registration is refused.
package org.android.agoo

import android.content.Context

object VendorChannels {
    /** Channels that accepted a registration; blank credentials never do. */
    val registered = LinkedHashSet<String>()
    fun register(channel: String, vararg credentials: String?) {
        check(credentials.isNotEmpty() && credentials.none { it.isNullOrBlank() }) { "$channel push channel not configured" }
        registered += channel
    }
    /** A channel that reads its credentials from the manifest, where none are declared. */
    fun registerFromManifest(context: Context, channel: String, key: String) =
        register(channel, context.packageManager.getApplicationInfo(context.packageName, 128).metaData?.getString(key))
}
