/*
 * Fetches the public page-background catalog and individual background images through the injected
 * transport, and converts each raw response with toPageBackgroundResult. The catalog request
 * builds a sorted, RFC 3986-encoded query and can send a conditional etag. Asset fetches first
 * reject any URL that is not plain HTTPS with a host.
 */
package com.telnovel.tesla.network

import java.net.URI
import java.util.Locale

internal class PublicPageBackgroundRemoteClient(
    private val environment: ApiEnvironment,
    private val transport: HttpTransport
) : PageBackgroundRemoteClient {
    override suspend fun fetchCatalog(
        appVersion: String,
        buildNumber: String,
        etag: String?
    ): PageBackgroundHttpResult {
        val endpoint = ApiEndpoint(HttpMethod.GET, "speed/page-backgrounds/public")
        // Sorting fixes the order as app_version, build_number, platform whatever the map's
        // insertion order, and each name and value is encoded before joining with &.
        val query = linkedMapOf(
            "platform" to "android",
            "app_version" to appVersion,
            "build_number" to buildNumber
        ).entries.sortedBy { it.key }.joinToString("&") { (name, value) ->
            "${DeviceAuthCanonicalizer.rfc3986Encode(name)}=${DeviceAuthCanonicalizer.rfc3986Encode(value)}"
        }
        val headers = mutableMapOf("Accept" to "application/json")
        // No conditional header is sent when the etag is null, empty or only whitespace.
        if (!etag.isNullOrBlank()) headers["If-None-Match"] = etag
        val response = transport.execute(
            HttpRequest(
                method = endpoint.method,
                url = "${environment.coreUrl(endpoint)}?$query",
                headers = headers
            )
        )
        return response.toPageBackgroundResult()
    }

    override suspend fun fetchAsset(url: String): PageBackgroundHttpResult {
        // A malformed URL becomes null here instead of throwing URISyntaxException, so it then
        // fails the require below.
        val uri = runCatching { URI(url) }.getOrNull()
        // Throws IllegalArgumentException before any network call unless the scheme is https in
        // any letter case, a host is present and no user-info part such as user@ is embedded.
        require(
            uri != null &&
                uri.scheme?.lowercase(Locale.ROOT) == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null
        ) { "Page background asset URL must be HTTPS" }
        val response = transport.execute(
            HttpRequest(
                method = HttpMethod.GET,
                url = url,
                headers = mapOf("Accept" to "image/png, image/jpeg")
            )
        )
        return response.toPageBackgroundResult()
    }
}
