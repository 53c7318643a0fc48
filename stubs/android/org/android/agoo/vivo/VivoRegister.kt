// Stand-in for Umeng's vivo push channel registrar (credentials come from the manifest's com.vivo.push.app_id).
package org.android.agoo.vivo

import android.content.Context
import org.android.agoo.VendorChannels

object VivoRegister {
    @JvmStatic fun register(context: Context) = VendorChannels.registerFromManifest(context, "vivo", "com.vivo.push.app_id")
}
