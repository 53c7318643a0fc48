// Stand-in for Umeng's OPPO push channel registrar.
package org.android.agoo.oppo

import android.content.Context
import org.android.agoo.VendorChannels

object OppoRegister {
    @JvmStatic fun register(context: Context, appKey: String, appSecret: String) = VendorChannels.register("oppo", appKey, appSecret)
}
