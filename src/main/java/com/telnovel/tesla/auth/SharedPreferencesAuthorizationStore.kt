/*
 * Persists three kinds of routing data as JSON strings in one private SharedPreferences file:
 * pending vehicle authorization requests and published results, each keyed by requestId, plus a
 * single OAuth pending request under a fixed key. Reads parse the JSON back and return null on a
 * missing or unparseable entry instead of throwing. Every public method is @Synchronized on the
 * instance and writes with commit(), so read-then-write sequences within one instance do not
 * interleave and each write finishes before the method returns. The OAuth slot holds one request
 * at a time. saveNew refuses while an unexpired one is stored, and replace and clear act only when
 * the caller's state matches the stored state.
 */
package com.telnovel.tesla.auth

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SharedPreferencesAuthorizationStore(
    context: Context,
    scope: String? = null,
) : AuthorizationPendingStore,
    AuthorizationResultStore,
    TeslaOAuthPendingRequestStore {
    /**
     * A non-null scope appends "." plus the scope to the base file name. For example, scope "work"
     * yields the base name followed by ".work", and stores with different scopes keep separate
     * data.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "maodou_authorization_routing${scope?.let { ".$it" }.orEmpty()}",
        Context.MODE_PRIVATE,
    )

    @Synchronized
    @Throws(JSONException::class)
    override fun save(request: VehicleAuthorizationRequest) {
        // Rejects a blank id with IllegalArgumentException before anything is written.
        require(request.requestId.isNotBlank())
        val json = JSONObject()
            .put("requestId", request.requestId)
            .put("source", request.source)
            .put("requiredScopes", JSONArray(request.requiredScopes.sorted()))
            .put("requiresVehicle", request.requiresVehicle)
            .put("forceReauthorization", request.forceReauthorization)
            .put("presentation", request.presentation.name)
        // Saving again with the same requestId overwrites the earlier entry. Scopes were sorted
        // above, so equal sets serialize identically.
        preferences.edit().putString(pendingKey(request.requestId), json.toString()).commit()
    }

    @Synchronized
    override fun read(requestId: String): VehicleAuthorizationRequest? {
        val payload = preferences.getString(pendingKey(requestId), null) ?: return null
        // A malformed payload, missing field or unknown presentation name yields null. The stored
        // entry is left in place.
        return runCatching {
            val json = JSONObject(payload)
            val scopesJson = json.getJSONArray("requiredScopes")
            VehicleAuthorizationRequest(
                requestId = json.getString("requestId"),
                source = json.getString("source"),
                requiredScopes = buildSet {
                    for (index in 0 until scopesJson.length()) add(scopesJson.getString(index))
                },
                requiresVehicle = json.getBoolean("requiresVehicle"),
                forceReauthorization = json.getBoolean("forceReauthorization"),
                presentation = AuthorizationPresentation.valueOf(json.getString("presentation")),
            )
        }.getOrNull()
    }

    @Synchronized
    override fun remove(requestId: String) {
        preferences.edit().remove(pendingKey(requestId)).commit()
    }

    @Synchronized
    override fun publish(result: VehicleAuthorizationResult) {
        // Like save, a blank id fails before writing.
        require(result.requestId.isNotBlank())
        val json = JSONObject()
            .put("requestId", result.requestId)
            .put("code", result.code.name)
            .put("errorCode", result.errorCode ?: JSONObject.NULL)
        preferences.edit().putString(resultKey(result.requestId), json.toString()).commit()
    }

    @Synchronized
    override fun consume(requestId: String): VehicleAuthorizationResult? {
        val key = resultKey(requestId)
        val payload = preferences.getString(key, null) ?: return null
        // The entry must be deleted before it is parsed, so one instance hands a result out at
        // most once. A malformed payload is still deleted and yields null.
        if (!preferences.edit().remove(key).commit()) return null
        return runCatching {
            val json = JSONObject(payload)
            VehicleAuthorizationResult(
                requestId = json.getString("requestId"),
                code = AuthorizationResultCode.valueOf(json.getString("code")),
                errorCode = if (json.isNull("errorCode")) {
                    null
                } else {
                    json.getString("errorCode")
                },
            )
        }.getOrNull()
    }

    /**
     * Returns false while an unexpired request is stored. An expired or unparseable entry is
     * overwritten. False can also mean the commit failed.
     */
    @Synchronized
    override fun saveNew(request: TeslaOAuthPendingRequest, nowEpochMilliseconds: Long): Boolean {
        val current = readOAuthPending(removeExpired = false)
        if (current != null && !current.isExpired(nowEpochMilliseconds)) return false
        return preferences.edit().putString(OAUTH_PENDING_KEY, toJson(request).toString()).commit()
    }

    @Synchronized
    override fun read(nowEpochMilliseconds: Long): TeslaOAuthPendingRequest? {
        // Passing true makes an unparseable entry get deleted. An expired one is deleted just
        // below, so callers only ever see live requests.
        val request = readOAuthPending(removeExpired = true) ?: return null
        if (!request.isExpired(nowEpochMilliseconds)) return request
        preferences.edit().remove(OAUTH_PENDING_KEY).commit()
        return null
    }

    /**
     * Ignores expiry and swaps in the new request only when the caller's state matches the stored
     * one. It returns false when nothing is stored.
     */
    @Synchronized
    override fun replace(expectedState: String, request: TeslaOAuthPendingRequest): Boolean {
        val current = readOAuthPending(removeExpired = false) ?: return false
        if (!TeslaOAuthCallbackParser.stateMatches(expectedState, current.state)) return false
        return preferences.edit().putString(OAUTH_PENDING_KEY, toJson(request).toString()).commit()
    }

    /**
     * Deletes the slot only on a state match, so a caller holding a stale state cannot clear a
     * newer request.
     */
    @Synchronized
    override fun clear(expectedState: String): Boolean {
        val current = readOAuthPending(removeExpired = false) ?: return false
        if (!TeslaOAuthCallbackParser.stateMatches(expectedState, current.state)) return false
        return preferences.edit().remove(OAUTH_PENDING_KEY).commit()
    }

    /**
     * Has no lock of its own and is called only from the synchronized methods above. Despite its
     * name, the flag removes only payloads that fail to parse, and expiry is left to the callers.
     */
    private fun readOAuthPending(removeExpired: Boolean): TeslaOAuthPendingRequest? {
        val payload = preferences.getString(OAUTH_PENDING_KEY, null) ?: return null
        val parsed = runCatching { oauthPendingFromJson(JSONObject(payload)) }.getOrNull()
        if (parsed == null && removeExpired) {
            preferences.edit().remove(OAUTH_PENDING_KEY).commit()
        }
        return parsed
    }

    /**
     * Nullable fields become JSON null and scopes are sorted, mirroring the format used for
     * pending requests.
     */
    private fun toJson(request: TeslaOAuthPendingRequest): JSONObject = JSONObject()
        .put("requestId", request.requestId)
        .put("source", request.source)
        .put("state", request.state)
        .put("codeVerifier", request.codeVerifier)
        .put("codeChallenge", request.codeChallenge)
        .put("region", request.region)
        .put("locale", request.locale)
        .put("selectedVin", request.selectedVin ?: JSONObject.NULL)
        .put("requiredScopes", JSONArray(request.requiredScopes.sorted()))
        .put("requiresVehicle", request.requiresVehicle)
        .put("forceReauthorization", request.forceReauthorization)
        .put("baselineGeneration", request.baselineGeneration ?: JSONObject.NULL)
        .put("createdAt", request.createdAtEpochMilliseconds)
        .put("expiresAt", request.expiresAtEpochMilliseconds)
        .put("phase", request.phase.name)
        .put("confirmationId", request.confirmationId ?: JSONObject.NULL)
        .put("confirmationToken", request.confirmationToken ?: JSONObject.NULL)
        .put("loginUserId", request.loginUserId ?: JSONObject.NULL)

    /**
     * An entry without requiredScopes, requiresVehicle or forceReauthorization still loads, with
     * an empty set and false. Any other missing field throws, and readOAuthPending turns that into
     * null.
     */
    private fun oauthPendingFromJson(json: JSONObject): TeslaOAuthPendingRequest {
        val scopesJson = json.optJSONArray("requiredScopes")
        return TeslaOAuthPendingRequest(
            requestId = json.getString("requestId"),
            source = json.getString("source"),
            state = json.getString("state"),
            codeVerifier = json.getString("codeVerifier"),
            codeChallenge = json.getString("codeChallenge"),
            region = json.getString("region"),
            locale = json.getString("locale"),
            selectedVin = json.nullableString("selectedVin"),
            requiredScopes = scopesJson?.let { array ->
                buildSet {
                    for (index in 0 until array.length()) add(array.getString(index))
                }
            }.orEmpty(),
            requiresVehicle = json.optBoolean("requiresVehicle", false),
            forceReauthorization = json.optBoolean("forceReauthorization", false),
            baselineGeneration = json.nullableString("baselineGeneration"),
            createdAtEpochMilliseconds = json.getLong("createdAt"),
            expiresAtEpochMilliseconds = json.getLong("expiresAt"),
            phase = TeslaOAuthPendingPhase.valueOf(json.getString("phase")),
            confirmationId = json.nullableString("confirmationId"),
            confirmationToken = json.nullableString("confirmationToken"),
            loginUserId = json.nullableString("loginUserId"),
        )
    }

    /**
     * A missing key, JSON null or blank string all give null. For example, "selectedVin": "  "
     * reads back as null.
     */
    private fun JSONObject.nullableString(name: String): String? =
        if (has(name) && !isNull(name)) getString(name).takeIf(String::isNotBlank) else null

    /**
     * The prefixes keep both entries for one id apart, so "abc" maps to "pending.abc" and
     * "result.abc".
     */
    private fun pendingKey(requestId: String) = "pending.$requestId"
    private fun resultKey(requestId: String) = "result.$requestId"

    private companion object {
        /**
         * One fixed key, so only a single OAuth request can be pending per file.
         */
        const val OAUTH_PENDING_KEY = "oauth.pending.v2"
    }
}
