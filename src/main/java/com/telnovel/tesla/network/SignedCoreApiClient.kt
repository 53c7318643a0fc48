/*
 * Sends core API requests signed by the installation signer. The body is UTF-8 encoded and signed
 * together with the method, endpoint and query, and the signer's parameters become the URL query.
 * Two endpoints also get app-authenticated parameters. Headers join the fixed extra fields with a
 * JSON content type when there is a body.
 */
package com.telnovel.tesla.network

import java.nio.charset.StandardCharsets

internal class SignedCoreApiClient(
    private val environment: ApiEnvironment,
    private val signer: InstallationRequestSigner,
    private val transport: HttpTransport,
    private val extraFields: Map<String, String> = emptyMap(),
    private val appSigningSecret: String? = null
) : TeslaApiExecutor {
    override suspend fun execute(
        endpoint: ApiEndpoint,
        query: Map<String, String>,
        body: String?
    ): HttpResponse {
        // A null body stays null, so no bytes are signed or sent and no Content-Type is added.
        val bytes = body?.toByteArray(StandardCharsets.UTF_8)
        val signed = signer.sign(
            UnsignedRequest(
                method = endpoint.method,
                endpoint = endpoint,
                query = query,
                jsonBody = bytes
            )
        )
        // Only these two endpoints use appSigningSecret, and requireNotNull throws
        // IllegalArgumentException before sending if it was not supplied.
        val finalQuery = if (endpoint == CoreEndpoints.appleMusicDeveloperToken || endpoint == CoreEndpoints.teslaBleStrategy) {
            appAuthenticatedParameters(signed.parameters, requireNotNull(appSigningSecret))
        } else {
            signed.parameters
        }
        // The query is sorted by key and each part is encoded, and an empty map gives a URL with
        // no question mark.
        val queryString = finalQuery.entries
            .sortedBy { it.key }
            .joinToString("&") { (key, value) -> "${DeviceAuthCanonicalizer.rfc3986Encode(key)}=${DeviceAuthCanonicalizer.rfc3986Encode(value)}" }
        val url = environment.coreUrl(endpoint) + if (queryString.isEmpty()) "" else "?$queryString"
        // On a key clash the right-hand map wins, so this Content-Type replaces one from
        // extraFields.
        val headers = extraFields + if (bytes == null) emptyMap() else mapOf("Content-Type" to "application/json")
        val requestHeaders = if (endpoint == CoreEndpoints.appleMusicDeveloperToken) {
            // The same rule applies here: these values replace any Cache-Control or Accept taken
            // from extraFields.
            headers + mapOf("Cache-Control" to "no-store", "Accept" to "application/json")
        } else headers
        return transport.execute(HttpRequest(endpoint.method, url, requestHeaders, bytes))
    }
}
