/*
 * Downloads a URL to a file on a background LiteWorkerCenter task, and unpacks zip archives into
 * one flat directory. downloadingUrls is shared between the calling thread and the worker. A URL
 * is added before the task starts, checked while bytes are read, and removed when the task ends,
 * which blocks a second download of the same URL while one runs. From the task, the listener gets
 * progress as a 0–100 percentage, then onSuccess or onFailure, all on the worker thread. A
 * transfer stopped early deletes the partial file and reports neither.
 */
package com.baidu.navisdk.impl.download

import android.text.TextUtils
import com.baidu.navisdk.api.download.FileDownloader
import com.baidu.navisdk.api.download.interfaces.FileDownloadListener
import com.baidu.navisdk.util.common.LogUtil
import com.baidu.navisdk.util.common.ZipUtils
import com.baidu.navisdk.util.worker.lite.LiteTask
import com.baidu.navisdk.util.worker.lite.LiteWorkerCenter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class FileDownloadImpl : FileDownloader {

    /**
     * Each URL appears at most once, because downloadFile checks and adds it while holding the
     * list's lock.
     */
    private val downloadingUrls = Collections.synchronizedList(ArrayList<String?>(6))

    override fun register() {
        FileDownloader.manager.register(this)
    }

    override fun unregister() {
        FileDownloader.manager.unregister(this)
    }

    // url 不在下载列表中表示下载已被取消
    private fun isNotDownloading(url: String): Boolean {
        return !downloadingUrls.contains(url)
    }

    override fun downloadFile(url: String?, saveFile: File, listener: FileDownloadListener?) {
        if (TextUtils.isEmpty(url)) {
            listener?.onFailure(url, saveFile, "url is empty")
            return
        }
        // Check and add run in one block under the list's lock, so two calls with the same URL
        // cannot both start. The later call returns without telling its listener. add on a list
        // always succeeds, so only contains decides.
        if (synchronized(downloadingUrls) { downloadingUrls.contains(url) || !downloadingUrls.add(url) }) {
            LogUtil.FILE_DOWNLOAD.e("BNFileDownloadImpl", "return, $url is downloading!!! ")
            return
        }
        if (LogUtil.FILE_DOWNLOAD.isEnabled()) {
            LogUtil.FILE_DOWNLOAD.e(
                "BNFileDownloadImpl", "downloadFile: $url, savePath:${saveFile.absolutePath}"
            )
        }
        LiteWorkerCenter.execute(object : LiteTask("BNWorkerCenter") {
            override fun run() {
                var isSuccess = false
                var msg: String? = null
                var ins: InputStream? = null
                var fos: FileOutputStream? = null
                var conn: HttpURLConnection? = null
                try {
                    // Any old file is removed and an empty one created before connecting, so a
                    // failed download leaves an empty or partial file rather than stale content.
                    deleteFile(saveFile)
                    saveFile.createNewFile()
                    listener?.onProgress(url, 0)
                    val urlObj = URL(url)
                    conn = urlObj.openConnection() as HttpURLConnection
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    conn.connect()
                    // First stop check, after connecting but before reading the status. Returning
                    // here still runs the finally block, which disconnects.
                    if (isNotDownloading(url!!)) {
                        deleteFile(saveFile)
                        if (LogUtil.FILE_DOWNLOAD.isEnabled()) {
                            LogUtil.FILE_DOWNLOAD.e("BNWorkerCenter", "downloadFile: cancel 1：$url")
                        }
                        return
                    }
                    val statusCode = conn.responseCode
                    // Any status other than 200 fails, including other 2xx codes. The later
                    // removal in finally then finds nothing.
                    if (statusCode != 200) {
                        downloadingUrls.remove(url)
                        listener?.onFailure(url, saveFile, "responseCode:$statusCode")
                        return
                    }

                    ins = conn.inputStream
                    // contentLength is -1 when no length is sent, and then no percentage is
                    // reported until the final 100.
                    val totalSize = conn.contentLength
                    if (ins == null) {
                        throw RuntimeException("stream is null")
                    }

                    fos = FileOutputStream(saveFile)
                    val buf = ByteArray(4096)
                    var currentReadLen = 0
                    var totalReadLen = 0
                    while (true) {
                        if (isNotDownloading(url!!)) {
                            deleteFile(saveFile)
                            if (LogUtil.FILE_DOWNLOAD.isEnabled()) {
                                LogUtil.FILE_DOWNLOAD.e("BNWorkerCenter", "downloadFile: cancel 2：$url")
                            }
                            return
                        }
                        currentReadLen = ins.read(buf)
                        if (currentReadLen != -1) {
                            totalReadLen += currentReadLen
                            fos.write(buf, 0, currentReadLen)
                            // Example: 2048 of 8192 bytes gives 2048 * 1.0 / 8192 * 100 = 25. The
                            // float math keeps integer division from truncating it to 0.
                            if (totalSize > 0) listener?.onProgress(url, (totalReadLen * 1.0f / totalSize * 100).toInt())
                        } else {
                            // The last stop check comes after flushing, so a URL removed at the
                            // very end still discards the file.
                            fos.flush()
                            if (isNotDownloading(url)) {
                                deleteFile(saveFile)
                                if (LogUtil.FILE_DOWNLOAD.isEnabled()) {
                                    LogUtil.FILE_DOWNLOAD.e("BNWorkerCenter", "downloadFile: cancel 3：$url")
                                }
                                return
                            } else {
                                isSuccess = true
                                break
                            }
                        }
                    }
                } catch (e: Throwable) {
                    msg = e.message
                    if (LogUtil.FILE_DOWNLOAD.isEnabled()) {
                        LogUtil.FILE_DOWNLOAD.e("BNWorkerCenter", "downloadFile exception: $msg")
                    }
                } finally {
                    // Runs on every exit, including the early returns, so the URL can be requested
                    // again and the streams and connection are closed.
                    downloadingUrls.remove(url)
                    try {
                        ins?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    try {
                        fos?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    conn?.disconnect()
                }
                // Reached only after a full read or an exception, so the listener hears once at
                // most. msg may be null when the exception carries no message.
                if (isSuccess) {
                    listener?.onProgress(url, 100)
                    listener?.onSuccess(url, saveFile)
                } else {
                    listener?.onFailure(url, saveFile, msg)
                }
            }
        }, 20001)
    }

    /**
     * Extracts each regular entry into unzipPath under its bare file name, then deletes the
     * archive. Entries whose paths contain ../, __MACOSX or .DS_Store are skipped. Example:
     * res/icons/a.png becomes unzipPath/a.png, so two a.png entries in different folders target
     * the same file. If reading or writing throws, the archive is closed but not deleted.
     */
    override fun unzipFile(filePath: String, unzipPath: String) {
        if (LogUtil.FILE_DOWNLOAD.isEnabled()) {
            LogUtil.FILE_DOWNLOAD.e("BNFileDownloadImpl", "unzip $filePath $unzipPath")
        }
        val zipFile = ZipFile(filePath)
        try {
        val entries = zipFile.entries()
        while (entries.hasMoreElements()) {
            val entry = entries.nextElement() as ZipEntry
            if (!entry.isDirectory) {
                val startBackup = entry.name
                if (startBackup.contains("../")) {
                    continue
                }
                // 直接使用路径中的文件名作为真正的文件名
                var zeName: String = entry.name
                if (zeName.contains("__MACOSX")) {
                    continue
                }
                if (zeName.contains(".DS_Store")) {
                    continue
                }
                if (zeName.contains("/")) {
                    val names: List<String> = zeName.split("/").dropLastWhile { it.isEmpty() }
                    zeName = names[names.size - 1]
                }
                //以.开头的文件，不需要拷贝出来
                if (zeName.startsWith(".")) {
                    continue;
                }
                val df = File(unzipPath, zeName)
                ZipUtils.writeToFile(df, zipFile.getInputStream(entry))
            }
        }
        } finally {
            zipFile.close()
        }
        deleteFile(File(filePath))
    }

    /**
     * Does nothing for a null or missing file, and ignores whether delete succeeded.
     */
    private fun deleteFile(file: File?) {
        if (file != null && file.exists()) {
            file.delete()
        }
    }
}
