/*
 * Builds signed browser URLs that start an OAuth login with a PKCE S256 challenge, then confirms
 * the pending request with a signed API call and decodes the account status. Both authorization
 * entry points funnel into one builder. The builder adds device, key and request details plus
 * optional VIN, login ticket and forced-login flags to the query. The same installation credential
 * and ID feed every request.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.auth.TeslaOAuthBrowserRequest
import com.telnovel.tesla.auth.TeslaOAuthPendingRequest
import com.telnovel.tesla.network.AccountJsonCodec
import com.telnovel.tesla.network.AccountStatusPayload
import com.telnovel.tesla.network.InstallationCredential
import com.telnovel.tesla.network.PhoneAccountInputPolicy
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.TeslaEndpoints

import org.json.JSONObject

internal class NetworkTeslaOAuthRepository(
  private val client: SignedTeslaApiClient,
  private val installationCredential: InstallationCredential,
  private val installationId: String = installationCredential.keyId,
  private val addingAnotherProfile: () -> Boolean = { false },
) : TeslaOAuthRepository {
  init {
    // The ID defaults to the credential's key ID, so construction throws IllegalArgumentException
    // unless that value is 16 to 128 letters, digits or ". _ : -".
    require(INSTALLATION_ID.matches(installationId)) { "Invalid installation ID" }
  }

  override fun authorizationRequest(pending: TeslaOAuthPendingRequest): TeslaOAuthBrowserRequest =
    buildAuthorizationRequest(pending, ticket = null)

  override fun authorizationRequest(
    pending: TeslaOAuthPendingRequest,
    ticket: String,
  ): TeslaOAuthBrowserRequest {
    // The ticket is checked before it is placed in the signed URL; a rejected ticket throws
    // IllegalArgumentException.
    require(PhoneAccountInputPolicy.validSessionToken(ticket))
    return buildAuthorizationRequest(pending, ticket)
  }

  private fun buildAuthorizationRequest(
    pending: TeslaOAuthPendingRequest,
    ticket: String?,
  ): TeslaOAuthBrowserRequest {
    // Read once per build so the force_tesla_login flag and ephemeral browsing always agree.
    val force = addingAnotherProfile()
    val query = linkedMapOf(
      "device_id" to installationId,
      "platform" to "android",
      "region" to pending.region,
      "locale" to pending.locale,
      "android_request_id" to pending.requestId,
      "app_state" to pending.state,
      "code_challenge" to pending.codeChallenge,
      "code_challenge_method" to "S256",
      "device_auth_public_key" to installationCredential.publicKeyBase64Url,
      "device_auth_key_id" to installationCredential.keyId,
    )
    // Optional keys are added only when present; an absent VIN or ticket adds no key.
    pending.selectedVin?.let { query["vin"] = it }
    ticket?.let { query["login_ticket"] = it }
    if (force) query["force_tesla_login"] = "1"
    return TeslaOAuthBrowserRequest(
      authorizationUrl = client.buildSignedUrl(TeslaEndpoints.oAuthStart, query),
      preferEphemeralBrowsing = force,
    )
  }

  override suspend fun confirm(pending: TeslaOAuthPendingRequest): AccountStatusPayload {
    // Either missing value throws before any network call is made.
    val confirmationId = pending.confirmationId ?: throw IllegalArgumentException(
      "OAuth confirmation is unavailable",
    )
    val confirmationToken = pending.confirmationToken ?: throw IllegalArgumentException(
      "OAuth confirmation is unavailable",
    )
    val body = JSONObject()
      .put("confirmation_token", confirmationToken)
      .put("code_verifier", pending.codeVerifier)
      .put("app_state", pending.state)
      .put("android_request_id", pending.requestId)
      .toString()
    val response = client.execute(
      endpoint = TeslaEndpoints.oAuthConfirm,
      query = mapOf(
        "confirmation_id" to confirmationId,
        "android_request_id" to pending.requestId,
      ),
      body = body,
    )
    // A 401 whose body has this error code becomes a repository exception; an unparsable body
    // yields "" and falls through to decode.
    if (response.statusCode == 401 &&
      runCatching { JSONObject(response.bodyUtf8).optString("error") }
        .getOrDefault("") == "tesla_oauth_confirmation_invalid"
    ) {
      throw TeslaRepositoryException("tesla_oauth_confirmation_invalid")
    }
    return response.decode(AccountJsonCodec::decodeStatus)
  }

  private companion object {
    val INSTALLATION_ID = Regex("^[A-Za-z0-9._:-]{16,128}$")
  }
}
