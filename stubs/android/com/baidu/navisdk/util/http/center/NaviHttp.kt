// Stand-in for the Baidu navigation SDK's HTTP center: runs GET requests on a worker thread; no URLs are configured.
package com.baidu.navisdk.util.http.center

import com.baidu.navisdk.util.worker.lite.LiteTask
import com.baidu.navisdk.util.worker.lite.LiteWorkerCenter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

abstract class HttpResponseHandler {
    abstract fun onSuccess(statusCode: Int, responseString: String?)
    abstract fun onFailure(statusCode: Int, responseString: String?, throwable: Throwable?)
}

interface ResultCallback { fun onResult(success: Boolean) }

class HttpRequest private constructor(val url: String, val params: Map<String, String>, val handler: HttpResponseHandler?, val callback: ResultCallback?) {
    class Builder(private val url: String) {
        private val params = LinkedHashMap<String, String>()
        private var handler: HttpResponseHandler? = null
        private var callback: ResultCallback? = null
        fun responseHandler(h: HttpResponseHandler) = apply { handler = h }
        fun param(key: String, value: String) = apply { params[key] = value }
        fun useCache(use: Boolean) = this
        fun resultCallback(cb: ResultCallback) = apply { callback = cb }
        fun build() = HttpRequest(url, params, handler, callback)
    }
}

class HttpCenter private constructor() {
    fun submit(request: HttpRequest) {
        LiteWorkerCenter.execute(object : LiteTask("HttpCenter") {
            override fun run() {
                try {
                    require(request.url.isNotEmpty()) { "url not configured" }
                    val query = request.params.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
                    val conn = URL(request.url + (if ('?' in request.url) "&" else "?") + query).openConnection() as HttpURLConnection
                    val code = conn.responseCode
                    val body = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }
                    if (code == 200) request.handler?.onSuccess(code, body) else request.handler?.onFailure(code, body, null)
                    request.callback?.onResult(code == 200)
                } catch (e: Exception) {
                    request.handler?.onFailure(-1, null, e)
                    request.callback?.onResult(false)
                }
            }
        }, 0)
    }
    companion object { private val instance = HttpCenter(); @JvmStatic fun getInstance() = instance }
}
