// Stand-in for the Baidu navigation SDK's URL table: no service URL is configured.
package com.baidu.navisdk.util.http

class HttpUrlConfig private constructor() {
    private val urls = HashMap<String, String>()
    fun getUrl(key: String): String = urls[key].orEmpty()
    companion object { private val instance = HttpUrlConfig(); @JvmStatic fun getInstance() = instance }
}
