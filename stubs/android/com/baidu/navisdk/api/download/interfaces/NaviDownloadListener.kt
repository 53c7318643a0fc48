// Stand-in for the Baidu navigation SDK's download listener.
package com.baidu.navisdk.api.download.interfaces

import java.io.File

interface FileDownloadListener {
    fun onProgress(url: String?, progress: Int)
    fun onSuccess(url: String?, destination: File)
    fun onFailure(url: String?, destination: File, msg: String?)
}
