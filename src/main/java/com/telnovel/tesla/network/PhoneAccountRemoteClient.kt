/*
 * Declares the account backend calls: SMS code send and verify, session status, logout and
 * deletion, plus optional calls for profiles, saved places, the dashboard library, Tesla tickets
 * and Apple web sign-in. Only the core calls lack defaults. Most optional calls default to
 * throwing PhoneAccountException with a feature-specific reason code, so callers must handle that
 * exception when an implementation leaves a feature out.
 */
package com.telnovel.tesla.network

import org.json.JSONException
import org.json.JSONObject

internal interface PhoneAccountRemoteClient {
    suspend fun sendCode(phone: String, binding: Boolean): PhoneCodeChallenge

    suspend fun verifyCode(
        phone: String,
        code: String,
        challengeId: String,
        binding: Boolean,
    ): PhoneAccountVerification

    suspend fun status(sessionToken: String): PhoneAccountStatus

    suspend fun teslaProfiles(session: PhoneAccountSession): List<String> =
        throw PhoneAccountException("phone_login_unavailable")

    suspend fun savedPlaces(session: PhoneAccountSession, parameters: JSONObject): JSONObject =
        throw PhoneAccountException("saved_places_unavailable")

    @Throws(PhoneAccountException::class, JSONException::class)
    suspend fun dashboardLibrary(
        session: PhoneAccountSession,
        action: DashboardLibraryAction,
        parameters: JSONObject,
    ): JSONObject = throw PhoneAccountException("dashboard_library_unavailable")

    suspend fun teslaBindingLinked(): Boolean =
        throw PhoneAccountException("phone_login_unavailable")

    suspend fun teslaTicket(sessionToken: String, installationId: String): String =
        throw PhoneAccountException("phone_login_unavailable")

    suspend fun teslaRestoreTicket(
        session: PhoneAccountSession,
        teslaUserId: String,
        installationId: String,
    ): String = throw PhoneAccountException("phone_login_unavailable")

    /**
     * Defaults to false instead of throwing, so availability can be checked without catching.
     */
    suspend fun appleWebAvailable(): Boolean = false

    suspend fun startAppleWeb(binding: Boolean = false): AppleWebSignIn =
        throw PhoneAccountException("apple_sign_in_unavailable")

    @Throws(PhoneAccountException::class)
    suspend fun verifyAppleWebBinding(state: String): Boolean =
        throw PhoneAccountException("apple_sign_in_unavailable")

    suspend fun finishAppleWeb(state: String): PhoneAccountSession? =
        throw PhoneAccountException("apple_sign_in_unavailable")

    suspend fun commitAppleWebBinding(state: String): PhoneAccountSession =
        throw PhoneAccountException("apple_sign_in_unavailable")

    /**
     * Cancelling defaults to a no-op rather than an exception.
     */
    suspend fun cancelAppleWeb(state: String) = Unit

    suspend fun logout(sessionToken: String)

    suspend fun deleteAccount(sessionToken: String)
}
