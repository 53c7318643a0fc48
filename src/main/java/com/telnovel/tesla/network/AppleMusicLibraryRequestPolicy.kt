package com.telnovel.tesla.network

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object AppleMusicLibraryRequestPolicy {
    const val Origin = "https://api.music.apple.com"
    const val LibraryPath = "/v1/me/library/songs"
    const val InitialPath = "/v1/me/library/songs?limit=100&extend=inFavorites"

    fun normalizePath(path: String): String = try {
        require(path.length in 1..16_384 && path.none { it <= ' ' || it == '\\' })
        val uri = URI(path)
        require(uri.rawFragment == null && uri.rawUserInfo == null && uri.port == -1)
        require(uri.rawPath == LibraryPath)
        if (uri.isAbsolute) {
            require(uri.scheme.equals("https", ignoreCase = true))
            require(uri.host.equals("api.music.apple.com", ignoreCase = true))
            require(uri.rawAuthority.equals("api.music.apple.com", ignoreCase = true))
        } else {
            require(uri.rawAuthority == null && path.startsWith('/'))
        }
        val pairs = uri.rawQuery?.takeIf(String::isNotEmpty)?.split('&')?.map { item ->
            require(item.isNotEmpty())
            val parts = item.split('=', limit = 2)
            val key = decodeQuery(parts[0])
            val value = decodeQuery(parts.getOrElse(1) { "" })
            require(key.isNotBlank())
            key to value
        }.orEmpty()
        val preserved = pairs.filterNot { it.first == "limit" || it.first == "extend" }
        require(preserved.map { it.first }.distinct().size == preserved.size)
        val extend = (pairs.filter { it.first == "extend" }
            .flatMap { it.second.split(',') } + "inFavorites")
            .filter(String::isNotEmpty).distinct().sorted().joinToString(",")
        val finalPairs = preserved + ("limit" to "100") + ("extend" to extend)
        val encoded = finalPairs.sortedWith(compareBy({ it.first }, { it.second }))
            .joinToString("&") { (k, v) -> "${encodeQuery(k)}=${encodeQuery(v)}" }
        "$LibraryPath?$encoded"
    } catch (e: Exception) {
        throw AppleMusicLibraryException(AppleMusicLibraryErrorKind.INVALID_REQUEST)
    }

    private fun decodeQuery(value: String): String {
        val decoded = URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        require(decoded.none { it.code < 0x20 || it.code == 0x7f || it.code == 0xfffd })
        return decoded
    }

    private fun encodeQuery(value: String): String = value.toByteArray(StandardCharsets.UTF_8)
        .joinToString("") { byte ->
            val unsigned = byte.toInt() and 0xff
            when {
                unsigned in 'A'.code..'Z'.code || unsigned in 'a'.code..'z'.code ||
                    unsigned in '0'.code..'9'.code || unsigned in listOf('-', '.', '_', '~').map { it.code } ->
                    unsigned.toChar().toString()
                else -> "%%%02X".format(unsigned)
            }
        }
}
