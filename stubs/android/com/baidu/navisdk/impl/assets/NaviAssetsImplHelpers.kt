// Stand-in for the Baidu navigation SDK's assets URL helper and empty result callback: no service host is configured.
package com.baidu.navisdk.impl.assets

import com.baidu.navisdk.util.http.center.ResultCallback

object AssetsUrlHelper {
    var host = ""
    fun buildUrl(path: String) = if (host.isEmpty()) "" else host + path
}

class EmptyResultCallback : ResultCallback { override fun onResult(success: Boolean) {} }
