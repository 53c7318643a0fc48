// Stand-in for Umeng's Xiaomi push channel registrar.
package org.android.agoo.xiaomi

import android.content.Context
import org.android.agoo.VendorChannels

object MiPushRegistar {
    @JvmStatic fun register(context: Context, appId: String, appKey: String, international: Boolean) = VendorChannels.register("xiaomi", appId, appKey)
}
