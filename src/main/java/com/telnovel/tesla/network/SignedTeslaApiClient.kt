/*
 * Builds signed HTTP requests and signed WebSocket URLs for service endpoints. Both paths first
 * call the authorizeEndpoint hook, which defaults to a no-op. The installation signer then signs
 * an unsigned request. For selected endpoints, app-authenticated parameters are added on top. The
 * parameters are key-sorted and RFC 3986 encoded into the query string appended to the
 * environment's URL. execute hands the resulting request to the transport.
 */
package com.telnovel.tesla.network

internal class SignedTeslaApiClient(
    private val environment: ApiEnvironment,
    private val signer: InstallationRequestSigner,
    private val transport: HttpTransport,
    private val appSigningSecret: String? = null,
    private val authorizeEndpoint: (ApiEndpoint, Map<String, String>) -> Unit = { _, _ -> },
) : TeslaApiExecutor {
    // Every call goes through buildSignedRequest, so authorization, signing, app parameters and
    // timeouts apply the same way here.
    override suspend fun execute(endpoint: ApiEndpoint, query: Map<String, String>, body: String?): HttpResponse =
        transport.execute(buildSignedRequest(endpoint, query, body))

    fun buildSignedUrl(endpoint: ApiEndpoint, query: Map<String, String> = emptyMap()): String {
        // Only the URL is kept, so the body, headers and read timeout are dropped; with no body,
        // the signature covers only the endpoint and query.
        return buildSignedRequest(endpoint, query).url
    }

    fun buildRealtimeWebSocketUrl(vin: String, appSecret: String): String {
        // The hook runs before the blank-secret check, so a rejecting hook fails first; a blank
        // appSecret then throws IllegalArgumentException.
        authorizeEndpoint(TeslaEndpoints.realtime, mapOf("vin" to vin))
        require(appSecret.isNotBlank())
        val endpoint = TeslaEndpoints.realtime
        val signed = signer.sign(
            UnsignedRequest(
                method = endpoint.method,
                endpoint = endpoint,
                query = mapOf("vin" to vin, "channels" to "vehicle,charging"),
                jsonBody = null,
            ),
        )
        val parameters = appAuthenticatedParameters(signed.parameters, appSecret)
        // Sorting by key keeps the output deterministic: vin and channels always come out as
        // channels=…&vin=…, in that order.
        val query = parameters.entries
            .sortedBy { it.key }
            .joinToString("&") { (key, value) ->
                DeviceAuthCanonicalizer.rfc3986Encode(key) + "=" + DeviceAuthCanonicalizer.rfc3986Encode(value)
            }
        val baseUrl = environment.teslaUrl(endpoint)
        // Map the HTTP(S) service URL onto the matching WebSocket scheme.
        val scheme = when {
            baseUrl.startsWith("https://") -> "wss://" + baseUrl.removePrefix("https://")
            baseUrl.startsWith("http://") -> "ws://" + baseUrl.removePrefix("http://")
            else -> error("Unsupported Tesla service scheme")
        }
        return "$scheme?$query"
    }

    fun buildSignedRequest(
        endpoint: ApiEndpoint,
        query: Map<String, String> = emptyMap(),
        jsonBody: String? = null,
    ): HttpRequest {
        // The hook sees the caller's query before any signing parameters are added.
        authorizeEndpoint(endpoint, query)
        // The same UTF-8 bytes are signed and sent, so the signature matches the transmitted body.
        val body = jsonBody?.toByteArray(Charsets.UTF_8)
        val signed = signer.sign(
            UnsignedRequest(
                method = endpoint.method,
                endpoint = endpoint,
                query = query,
                jsonBody = body,
            ),
        )
        // These endpoints additionally require the app signature.
        val requestParameters = if (
            endpoint == TeslaEndpoints.navigationSnapshot ||
            endpoint == TeslaEndpoints.tripCurrent ||
            endpoint == TeslaEndpoints.telemetryConfigure ||
            endpoint == TeslaEndpoints.accountRestore ||
            endpoint == TeslaEndpoints.weChatMembershipProducts ||
            endpoint.relativePath.startsWith("speed/tesla/ai-wrap/")
        ) {
            // A null secret throws only for these endpoints; all other endpoints work without it.
            val secret = requireNotNull(appSigningSecret) { "App signature is required" }
            appAuthenticatedParameters(signed.parameters, secret)
        } else {
            signed.parameters
        }
        val orderedQuery = requestParameters.entries
            .sortedBy { it.key }
            .joinToString("&") { (key, value) ->
                DeviceAuthCanonicalizer.rfc3986Encode(key) + "=" + DeviceAuthCanonicalizer.rfc3986Encode(value)
            }
        val baseUrl = environment.teslaUrl(endpoint)
        return HttpRequest(
            method = endpoint.method,
            url = baseUrl + if (orderedQuery.isEmpty()) "" else "?$orderedQuery",
            headers = if (body == null) emptyMap() else mapOf("Content-Type" to "application/json"),
            body = body,
            readTimeoutMilliseconds = when (endpoint) {
                // These three endpoints get a 75-second read timeout; every other endpoint passes
                // null.
                TeslaEndpoints.navigationSend,
                TeslaEndpoints.vehicleCommand,
                TeslaEndpoints.accountDelete,
                -> 75_000
                else -> null
            },
        )
    }
}
