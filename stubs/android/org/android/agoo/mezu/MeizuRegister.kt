// Stand-in for Umeng's Meizu push channel registrar.
package org.android.agoo.mezu

import android.content.Context
import org.android.agoo.VendorChannels

object MeizuRegister {
    @JvmStatic fun register(context: Context, appId: String, appKey: String) = VendorChannels.register("meizu", appId, appKey)
}
