// Stand-in for the Baidu navigation SDK's download manager: hands downloads to the registered FileDownloader.
package com.baidu.navisdk.api.download

import com.baidu.navisdk.api.download.interfaces.FileDownloadListener
import com.baidu.navisdk.framework.ProviderManager
import java.io.File

interface FileDownloader {
    fun register()
    fun unregister()
    fun downloadFile(url: String?, saveFile: File, listener: FileDownloadListener?)
    fun unzipFile(filePath: String, unzipPath: String)
    companion object { val manager = ProviderManager<FileDownloader>() }
}

object DownloadManager {
    @JvmStatic fun getInstance() = this
    fun download(url: String?, saveFile: File, listener: FileDownloadListener?) {
        val downloader = FileDownloader.manager.provider
        if (downloader == null) listener?.onFailure(url, saveFile, "no downloader registered")
        else downloader.downloadFile(url, saveFile, listener)
    }
    fun unzip(filePath: String, unzipPath: String) { FileDownloader.manager.provider?.unzipFile(filePath, unzipPath) }
}
