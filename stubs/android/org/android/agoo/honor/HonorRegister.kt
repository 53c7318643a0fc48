// Stand-in for Umeng's Honor push channel registrar (credentials come from the manifest's com.hihonor.push.app_id).
package org.android.agoo.honor

import android.content.Context
import org.android.agoo.VendorChannels

object HonorRegister {
    @JvmStatic fun register(context: Context) = VendorChannels.registerFromManifest(context, "honor", "com.hihonor.push.app_id")
}
