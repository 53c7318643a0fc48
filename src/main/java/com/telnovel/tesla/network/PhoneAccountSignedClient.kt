/*
 * Implements PhoneAccountRemoteClient by posting JSON bodies to account endpoints and checking
 * each reply field before turning it into domain objects. Most public calls build a JSONObject and
 * pass it through request or appleWebRequest to buildSignedRequest. That method signs with signer,
 * or with teslaSigner for binding calls, and then adds an HMAC "sign" parameter keyed by
 * appSigningSecret. execute sends the request through transport and turns failed replies into
 * PhoneAccountException. Binding calls go to teslaUrl under the tesla namespace and the rest go to
 * coreUrl. The now and selectedVehicleBrand lambdas are called afresh on each use.
 */
package com.telnovel.tesla.network

import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * teslaSigner defaults to signer, so unless another is passed, binding and non-binding requests
 * carry the same installation signature. When teslaBindingTarget is null, every path through
 * requireTeslaBindingTarget fails with a 401 reauthorization error, while sendCode and verifyCode
 * just leave the binding fields out.
 */
internal class PhoneAccountSignedClient(
    private val environment: ApiEnvironment,
    private val signer: InstallationRequestSigner,
    private val transport: HttpTransport,
    private val installationIdentity: InstallationPublicIdentity,
    private val appSigningSecret: String,
    private val now: () -> Instant = Instant::now,
    private val selectedVehicleBrand: () -> String? = { null },
    private val teslaSigner: InstallationRequestSigner = signer,
    private val teslaBindingTarget: TeslaBindingTarget? = null,
) : PhoneAccountRemoteClient {

    override suspend fun sendCode(phone: String, binding: Boolean): PhoneCodeChallenge {
        require(PhoneAccountInputPolicy.validPhone(phone)) { "invalid_phone" }
        val body = JSONObject().put("phone", phone).put("countryCode", "+86")
        // The binding fields are added only when binding is requested and a target exists;
        // otherwise the body holds just phone and the fixed country code.
        if (binding) teslaBindingTarget?.let { body.putTeslaBindingTarget(it) }
        val root = request("send", binding, body)
        // Each timer must be a JSON number and the challenge id a string; a timer sent as a string
        // such as "60" fails here.
        val challengeId = root.opt("challengeId") as? String ?: invalidResponse()
        val expiresInNumber = root.opt("expiresIn") as? Number ?: invalidResponse()
        val retryAfterNumber = root.opt("retryAfterSec") as? Number ?: invalidResponse()
        val expiresIn = expiresInNumber.toInt()
        val retryAfter = retryAfterNumber.toInt()
        // Example: expiresIn 300 with retryAfter 60 passes as bindingTimers, and 0 with 0 passes
        // only as speedTimers on a non-binding send; 0 with 60 matches neither and is rejected.
        val bindingTimers = expiresIn in 1..3600 && retryAfter in 1..3600
        // Non-binding sends may also report both timers as zero.
        val speedTimers = !binding && expiresIn == 0 && retryAfter == 0
        // The double comparisons reject fractional or overflowing numbers: 60.5 becomes 60 after
        // toInt, and because 60.0 differs from 60.5 the reply is invalid.
        if (!PhoneAccountInputPolicy.validChallenge(challengeId) ||
            (!bindingTimers && !speedTimers) ||
            expiresInNumber.toDouble() != expiresIn.toDouble() ||
            retryAfterNumber.toDouble() != retryAfter.toDouble()
        ) invalidResponse()
        return PhoneCodeChallenge(challengeId, expiresIn, retryAfter)
    }

    override suspend fun verifyCode(
        phone: String,
        code: String,
        challengeId: String,
        binding: Boolean,
    ): PhoneAccountVerification {
        require(PhoneAccountInputPolicy.validPhone(phone)) { "invalid_phone" }
        // validVerification receives binding, so the code and challenge rules may differ between
        // login and bind.
        require(PhoneAccountInputPolicy.validVerification(code, challengeId, binding)) { "sms_code_invalid" }
        val body = JSONObject()
            .put("phone", phone)
            .put("countryCode", "+86")
            .put("code", code)
            .put("challengeId", challengeId)
        if (binding) {
            // createTeslaBindingIntent sends its own request first, so a bind issues two network
            // calls, and any failure in the first aborts before the bind request.
            teslaBindingTarget?.let { target ->
                body.putTeslaBindingTarget(target)
                    .put("sessionBindingIntent", createTeslaBindingIntent(target, PhoneAccountProvider.SMS))
            }
        } else {
            // Login always sends vehicleBrand, falling back to an empty value when no brand is
            // selected.
            body.put("vehicleBrand", selectedVehicleBrand() ?: "")
        }
        val root = request(if (binding) "bind" else "login", binding, body)
        val status = decodeStatus(root)
        val sessionToken = root.opt("sessionToken") as? String ?: invalidResponse()
        // The returned session must come from the SMS provider, pass the token rule and still be
        // unexpired at the current now().
        if (status.provider != PhoneAccountProvider.SMS ||
            !PhoneAccountInputPolicy.validSessionToken(sessionToken) ||
            !status.expiresAt.isAfter(now())
        ) invalidResponse()
        // Membership comes from decodeStatus, whose userId has already been forced to match the
        // session user.
        return PhoneAccountVerification(
            PhoneAccountSession(
                userId = status.userId,
                sessionToken = sessionToken,
                maskedPhone = status.maskedPhone,
                expiresAt = status.expiresAt,
                usesPublishedDashboardDefault = status.usesPublishedDashboardDefault,
            ),
            status.membership,
        )
    }

    override suspend fun status(sessionToken: String): PhoneAccountStatus =
        decodeStatus(request("status", false, tokenBody(sessionToken)))

    override suspend fun logout(sessionToken: String) {
        // The reply is not read; only the success checks inside execute apply.
        request("logout", false, tokenBody(sessionToken))
    }

    override suspend fun deleteAccount(sessionToken: String) {
        // Only a Boolean true counts as deleted; a missing field or the string "true" is an
        // invalid response.
        if (request("delete", false, tokenBody(sessionToken)).opt("deleted") != true) invalidResponse()
    }

    override suspend fun appleWebAvailable(): Boolean =
        appleWebRequest("web-availability", JSONObject()).opt("available") as? Boolean
            ?: invalidResponse()

    override suspend fun startAppleWeb(binding: Boolean): AppleWebSignIn {
        val body = JSONObject().put("vehicleBrand", selectedVehicleBrand() ?: "")
        // Binding starts use the whitelisted apple-web-start action on the tesla namespace with
        // teslaSigner, while plain sign-in uses the account apple path; vehicleBrand is sent in
        // both.
        val root = if (binding) {
            val target = requireTeslaBindingTarget()
            body.putTeslaBindingTarget(target)
                .put("sessionBindingIntent", createTeslaBindingIntent(target, PhoneAccountProvider.APPLE))
            request("apple-web-start", true, body)
        } else appleWebRequest("web-start", body)
        val state = root.opt("state") as? String ?: invalidResponse()
        val url = root.opt("authorizationUrl") as? String ?: invalidResponse()
        val expiresAt = root.decodeExpiry()
        val observedAt = now()
        // observedAt is read once so both bounds use the same instant: with observedAt T, an
        // expiry of T+300s passes, while T or T+400s is rejected.
        if (!PhoneAccountInputPolicy.validSessionToken(state) ||
            !expiresAt.isAfter(observedAt) ||
            expiresAt.isAfter(observedAt.plusSeconds(360)) ||
            !validAppleAuthorizationUrl(url, state)
        ) invalidResponse()
        return AppleWebSignIn(state, url, expiresAt)
    }

    override suspend fun finishAppleWeb(state: String): PhoneAccountSession? {
        val root = appleWebRequest("web-finish", appleWebStateBody(state))
        // Only these exact status strings are accepted; pending and cancelled both mean no session
        // yet.
        return when (root.opt("status")) {
            "pending", "cancelled" -> null
            "complete" -> root.decodeAppleSession()
            else -> invalidResponse()
        }
    }

    override suspend fun verifyAppleWebBinding(state: String): Boolean {
        val root = request(
            "apple-web-finish",
            true,
            appleWebStateBody(state).putTeslaBindingTarget(requireTeslaBindingTarget()),
        )
        // Pending and cancelled both report false, so a caller cannot tell them apart from the
        // return value.
        return when (root.opt("status")) {
            "pending", "cancelled" -> false
            "ready" -> true
            else -> invalidResponse()
        }
    }

    override suspend fun commitAppleWebBinding(state: String): PhoneAccountSession {
        val target = requireTeslaBindingTarget()
        val root = request(
            "apple-web-commit",
            true,
            appleWebStateBody(state).putTeslaBindingTarget(target),
        )
        // The server must echo the target's Tesla user id, tying the committed session to the
        // identity that started the binding.
        if (root.opt("status") != "complete" || root.opt("teslaUserId") != target.userId) invalidResponse()
        return root.decodeAppleSession()
    }

    override suspend fun teslaBindingLinked(): Boolean {
        val target = requireTeslaBindingTarget()
        val root = request("binding-status", true, JSONObject().putTeslaBindingTarget(target))
        // Like the commit, the echoed user id must match before the linked flag is trusted.
        if (root.opt("teslaUserId") != target.userId) invalidResponse()
        return root.opt("linked") as? Boolean ?: invalidResponse()
    }

    // Sent as a non-binding request, so it goes to the account namespace and is signed by signer,
    // not teslaSigner.
    private suspend fun createTeslaBindingIntent(
        target: TeslaBindingTarget,
        provider: PhoneAccountProvider,
    ): String {
        val body = JSONObject().putTeslaBindingTarget(target).put("provider", provider.wireName)
        return (request("tesla-binding-intent", false, body).opt("bindingIntent") as? String)
            ?.takeIf(PhoneAccountInputPolicy::validSessionToken) ?: invalidResponse()
    }

    private fun requireTeslaBindingTarget(): TeslaBindingTarget =
        teslaBindingTarget ?: throw PhoneAccountException("tesla_identity_reauthorization_required", 401)

    // Mutates the receiver and returns the same object, so callers can keep chaining puts on one
    // body.
    private fun JSONObject.putTeslaBindingTarget(target: TeslaBindingTarget): JSONObject = also {
        it.put("expectedTeslaUserId", target.userId)
            .put("authorizationGeneration", target.authorizationGeneration)
    }

    private fun JSONObject.decodeAppleSession(): PhoneAccountSession {
        val userId = opt("userId") as? String ?: invalidResponse()
        val sessionToken = opt("sessionToken") as? String ?: invalidResponse()
        val expiresAt = decodeExpiry()
        // The provider field must match the APPLE wire name, and the session is always built with
        // APPLE as provider.
        if (opt("provider") != PhoneAccountProvider.APPLE.wireName ||
            opt("maskedPhone") != "" ||
            !PhoneAccountInputPolicy.validUserId(userId) ||
            !PhoneAccountInputPolicy.validSessionToken(sessionToken) ||
            !expiresAt.isAfter(now())
        ) invalidResponse()
        return PhoneAccountSession(
            userId = userId,
            sessionToken = sessionToken,
            maskedPhone = "",
            expiresAt = expiresAt,
            provider = PhoneAccountProvider.APPLE,
        )
    }

    override suspend fun cancelAppleWeb(state: String) {
        // The reply is ignored beyond execute's success checks.
        appleWebRequest("web-cancel", appleWebStateBody(state))
    }

    // Any exception, such as a malformed URI or a URL with no query, where rawQuery is null,
    // becomes false through runCatching.
    private fun validAppleAuthorizationUrl(url: String, state: String): Boolean = runCatching {
        val uri = URI(url)
        if (uri.scheme != "https" || uri.rawAuthority != "appleid.apple.com" ||
            uri.rawPath != "/auth/authorize" || uri.rawFragment != null
        ) {
            return@runCatching false
        }
        // Keys stay raw and values are URL-decoded; a parameter without a key-value pair, or a key
        // seen twice, where put returns the earlier value, rejects the URL.
        val query = buildMap {
            uri.rawQuery.split(*charArrayOf()).forEach { parameter ->
                val parts = parameter.split(*charArrayOf(), limit = 2)
                if (parts.size != 2 ||
                    put(parts[0], URLDecoder.decode(parts[1], Charsets.UTF_8.name())) != null
                ) {
                    return@runCatching false
                }
            }
        }
        // redirect_uri must equal exactly the core URL this environment builds for the
        // web-callback endpoint.
        val callback = environment.coreUrl(
            ApiEndpoint(HttpMethod.POST, "speed/account/apple/web-callback")
        )
        // The query must hold exactly these six keys; the nonce must meet the token rule and must
        // differ from state.
        query.keys == setOf("client_id", "redirect_uri", "response_type", "response_mode", "state", "nonce") &&
            query["state"] == state &&
            query["redirect_uri"] == callback &&
            query["response_mode"] == "form_post" &&
            query["response_type"] == "code id_token" &&
            query["nonce"]?.let(PhoneAccountInputPolicy::validSessionToken) == true &&
            query["nonce"] != state &&
            query["client_id"]?.let(Regex("")::matches) == true
    }.getOrDefault(false)

    private fun appleWebStateBody(state: String): JSONObject {
        // Rejected before any network call, so an invalid state never reaches the server.
        if (!PhoneAccountInputPolicy.validSessionToken(state)) throw IllegalArgumentException("apple_sign_in_invalid")
        return JSONObject().put("state", state)
    }

    private suspend fun appleWebRequest(action: String, body: JSONObject): JSONObject =
        execute(buildSignedRequest(ApiEndpoint(HttpMethod.POST, "speed/account/apple/$action"), false, body.toString()))

    override suspend fun teslaTicket(sessionToken: String, installationId: String): String {
        // The installation id is checked against a format pattern before the token body is built.
        require(Regex("").matches(installationId)) { "installation_required" }
        val ticket = tokenBody(sessionToken)
            .put("teslaInstallationId", installationId)
            .let { request("tesla-ticket", false, it).opt("ticket") as? String ?: invalidResponse() }
        if (!PhoneAccountInputPolicy.validSessionToken(ticket)) invalidResponse()
        return ticket
    }

    override suspend fun savedPlaces(session: PhoneAccountSession, parameters: JSONObject): JSONObject =
        JSONObject(parameters.toString())
            .put("sessionToken", session.sessionToken)
            .put("userId", session.userId)
            .let { request("saved-places", false, it).optJSONObject("places") ?: invalidResponse() }

    override suspend fun teslaProfiles(session: PhoneAccountSession): List<String> {
        val root = request("tesla-profiles", false, tokenBody(session.sessionToken))
        // The echoed userId must match the session, so profiles from another account are rejected.
        if (root.opt("userId") != session.userId) invalidResponse()
        val values = root.optJSONArray("profileIds") ?: invalidResponse()
        // An empty array yields an empty list, and any non-string or invalid entry fails the whole
        // call; distinct keeps the first occurrence of each id in order.
        return (0 until values.length()).map { index ->
            val user = values.opt(index) as? String ?: invalidResponse()
            if (!PhoneAccountInputPolicy.validUserId(user)) invalidResponse()
            user
        }.distinct()
    }

    override suspend fun teslaRestoreTicket(
        session: PhoneAccountSession,
        teslaUserId: String,
        installationId: String,
    ): String {
        // A bare require, so a bad id throws IllegalArgumentException with the default message
        // before any request.
        require(PhoneAccountInputPolicy.validUserId(teslaUserId) && Regex("").matches(installationId))
        return tokenBody(session.sessionToken)
            .put("teslaUserId", teslaUserId)
            .put("teslaInstallationId", installationId)
            .let { request("tesla-restore-ticket", false, it).opt("ticket") as? String ?: invalidResponse() }
            .also { if (!PhoneAccountInputPolicy.validSessionToken(it)) invalidResponse() }
    }

    override suspend fun dashboardLibrary(
        session: PhoneAccountSession,
        action: DashboardLibraryAction,
        parameters: JSONObject,
    ): JSONObject {
        // Copied like savedPlaces, with the store version forced to 1 over any caller value.
        val body = JSONObject(parameters.toString())
            .put("sessionToken", session.sessionToken)
            .put("userId", session.userId)
            .put("dashboard_store_version", 1)
        // Returns the whole reply unchecked beyond execute; the endpoint comes from action.route
        // rather than the whitelist.
        return execute(
            buildSignedRequest(
                ApiEndpoint(HttpMethod.POST, "speed/account/dashboards/${action.route}"),
                false,
                body.toString(),
            )
        )
    }

    private fun tokenBody(sessionToken: String): JSONObject {
        require(PhoneAccountInputPolicy.validSessionToken(sessionToken)) { "phone_session_required" }
        return JSONObject().put("sessionToken", sessionToken)
    }

    private fun decodeStatus(root: JSONObject): PhoneAccountStatus {
        val userId = root.opt("userId") as? String ?: invalidResponse()
        val maskedPhone = root.opt("maskedPhone") as? String ?: invalidResponse()
        val expiresAt = root.decodeExpiry()
        // The provider must decode, and it decides whether the masked phone format is acceptable.
        val provider = PhoneAccountProvider.decode(root.opt("provider")) ?: invalidResponse()
        if (!PhoneAccountInputPolicy.validUserId(userId) ||
            !provider.acceptsMaskedPhone(maskedPhone)
        ) invalidResponse()
        // Membership is decoded from the same reply text against the current clock; a decode
        // failure is an invalid response.
        val membership = when (val result = MembershipJsonCodec.decode(root.toString(), now())) {
            is JsonDecodeResult.Success -> result.value
            is JsonDecodeResult.Failure -> invalidResponse()
        }
        // A membership userId, when present, must match the account, and it is then forced onto
        // the copy.
        if (membership.userId != null && membership.userId != userId) invalidResponse()
        // usesPublishedDashboardDefault is true only when the reply holds Boolean true; anything
        // else means false.
        return PhoneAccountStatus(
            userId = userId,
            maskedPhone = maskedPhone,
            expiresAt = expiresAt,
            membership = membership.copy(userId = userId),
            usesPublishedDashboardDefault = root.opt("usesPublishedDashboardDefault") == true,
            provider = provider,
        )
    }

    private fun JSONObject.decodeExpiry(): Instant =
        (opt("expiresAt") as? String)?.let { raw ->
            runCatching { Instant.parse(raw) }.getOrNull()
        } ?: invalidResponse()

    private suspend fun request(
        action: String,
        binding: Boolean,
        body: JSONObject,
    ): JSONObject = execute(buildRequest(action, binding, body.toString()))

    private suspend fun execute(request: HttpRequest): JSONObject {
        val response = transport.execute(request)
        // An unparsable body becomes null rather than throwing, so it falls into the error branch
        // below.
        val payload = runCatching { JSONObject(response.bodyUtf8) }.getOrNull()
        // A non-2xx status, an unparsable body or a success flag that is not exactly true all
        // throw; the server error code is used only if it matches the pattern, and the HTTP status
        // is kept.
        if (response.statusCode !in 200..299 || payload?.opt("") != true) {
            val rawCode = payload?.opt("error") as? String
            throw PhoneAccountException(
                reasonCode = rawCode?.takeIf { it.matches(Regex("")) }
                    ?: "phone_login_unavailable",
                statusCode = response.statusCode,
            )
        }
        return payload
    }

    // Not private; an action outside the allowed set for the given binding mode throws before any
    // signing, and "send" is allowed in both modes.
    fun buildRequest(action: String, binding: Boolean, jsonBody: String): HttpRequest {
        require(
            if (binding) action in setOf(
                "send",
                "bind",
                "binding-status",
                "apple-web-start",
                "apple-web-finish",
                "apple-web-commit",
            )
            else action in setOf(
                "send",
                "login",
                "status",
                "logout",
                "delete",
                "tesla-ticket",
                "tesla-profiles",
                "tesla-restore-ticket",
                "tesla-binding-intent",
                "saved-places",
            )
        )
        val namespace = if (binding) "tesla" else "account"
        // Example: bind with binding true becomes speed/tesla/phone/bind, and status becomes
        // speed/account/phone/status.
        val endpoint = ApiEndpoint(HttpMethod.POST, "speed/$namespace/phone/$action")
        return buildSignedRequest(endpoint, binding, jsonBody)
    }

    private fun buildSignedRequest(
        endpoint: ApiEndpoint,
        binding: Boolean,
        jsonBody: String,
    ): HttpRequest {
        // A blank secret throws here, before the installation signer is called.
        require(appSigningSecret.isNotBlank())
        val body = jsonBody.toByteArray(Charsets.UTF_8)
        // Only non-binding requests add device_auth_public_key to the query that the installation
        // signer covers.
        val authorized = UnsignedRequest(
            method = HttpMethod.POST,
            endpoint = endpoint,
            query = if (binding) emptyMap()
            else mapOf("device_auth_public_key" to installationIdentity.publicKeyBase64Url),
            jsonBody = body,
        )
        val installationParameters = (if (binding) teslaSigner else signer).sign(authorized).parameters

        // App signature: HMAC over the sorted parameters without any existing "sign".
        val payload = installationParameters
            .filterKeys { it != "sign" }
            .toSortedMap()
            .entries
            .joinToString("&") {
                "${DeviceAuthCanonicalizer.rfc3986Encode(it.key)}=${DeviceAuthCanonicalizer.rfc3986Encode(it.value)}"
            }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(appSigningSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val sign = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }
        // Adding "sign" last replaces any value from the installation signer, and sorting gives a
        // fixed parameter order.
        val signedQuery = (installationParameters + ("sign" to sign))
            .toSortedMap()
            .entries.joinToString("&") {
                "${DeviceAuthCanonicalizer.rfc3986Encode(it.key)}" +
                    "=${DeviceAuthCanonicalizer.rfc3986Encode(it.value)}"
            }
        // The same binding flag picks the host, so signer, namespace and host stay consistent.
        val base = if (binding) environment.teslaUrl(endpoint) else environment.coreUrl(endpoint)
        // The body bytes sent are the ones passed to the signer; the read timeout is 25 seconds.
        return HttpRequest(
            method = HttpMethod.POST,
            url = "$base?$signedQuery",
            headers = mapOf("Content-Type" to "application/json", "Cache-Control" to "no-store"),
            body = body,
            readTimeoutMilliseconds = 25_000,
        )
    }

    // Returns Nothing, so callers can use it after the elvis operator and in when branches to end
    // a decode.
    private fun invalidResponse(): Nothing =
        throw PhoneAccountException("phone_response_invalid")
}
