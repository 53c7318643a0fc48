/*
 * Declares the phone account operations, with the current account snapshot published as a
 * StateFlow. Sign-in takes two steps: sendCode returns a challenge, and verifyCode then takes that
 * challenge's id along with the code. Operations with default bodies throw PhoneAccountException,
 * so an implementation that skips them fails only when called; appleWebAvailable instead defaults
 * to false.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.network.DashboardLibraryAction
import com.telnovel.tesla.network.PhoneAccountException
import com.telnovel.tesla.network.PhoneCodeChallenge
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

internal interface PhoneAccountRepository {
    val state: StateFlow<PhoneAccountSnapshot>
    suspend fun sendCode(phone: String, binding: Boolean): PhoneCodeChallenge
    suspend fun verifyCode(phone: String, code: String, challengeId: String, binding: Boolean)
    suspend fun appleWebAvailable(): Boolean = false
    suspend fun signInWithApple(binding: Boolean = false, openBrowser: suspend (String) -> Unit): Boolean = throw PhoneAccountException("apple_sign_in_unavailable")
    suspend fun refresh()
    fun refreshLocal()
    suspend fun teslaBindingLinked(): Boolean = throw PhoneAccountException("phone_login_unavailable")
    /**
     * The session-bound defaults throw with a 401 code. These methods, and logout and
     * deleteAccount, take the user id the caller expects, and most also take an expected session
     * generation.
     */
    suspend fun teslaProfiles(expectedUserId: String): List<String> = throw PhoneAccountException("phone_session_required", 401)
    suspend fun teslaRestoreTicket(
        teslaUserId: String,
        installationId: String,
        expectedUserId: String,
        expectedSessionGeneration: Long,
    ): String = throw PhoneAccountException("phone_session_required", 401)
    suspend fun teslaTicket(installationId: String, expectedUserId: String): String = throw PhoneAccountException("phone_session_required", 401)
    suspend fun savedPlaces(
        parameters: JSONObject,
        expectedUserId: String,
        expectedSessionGeneration: Long,
    ): JSONObject = throw PhoneAccountException("phone_session_required", 401)

    suspend fun dashboardLibrary(
        action: DashboardLibraryAction,
        parameters: JSONObject,
        expectedUserId: String,
        expectedSessionGeneration: Long,
    ): JSONObject = throw PhoneAccountException("phone_session_required", 401)

    suspend fun logout(expectedUserId: String, expectedSessionGeneration: Long)
    suspend fun deleteAccount(expectedUserId: String, expectedSessionGeneration: Long)
    fun invalidatePending()
}
