/*
 * Carries one raw HTTP response: status code, multi-valued headers and undecoded body bytes.
 */
package com.telnovel.tesla.network

data class PageBackgroundHttpResult(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val body: ByteArray,
) {
    /**
     * Header names match without regard to case; gives the first value of the first matching key,
     * or null.
     */
    fun firstHeader(name: String): String? {
        return headers.entries.firstOrNull { (key, _) ->
            key.equals(name, ignoreCase = true)
        }?.value?.firstOrNull()
    }
}
