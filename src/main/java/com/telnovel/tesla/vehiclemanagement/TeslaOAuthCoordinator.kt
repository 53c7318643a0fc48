/*
 * Runs a vehicle authorization flow through the platform browser in three stages. A user-started
 * request is saved in the pending store with fresh state and verifier material, and the browser is
 * launched. The callback is then matched by state and moved to a confirming phase. Confirmation is
 * checked against a refreshed account, and the outcome is published to the result store. Every
 * suspending entry point runs under one mutex, and the pending store is the only state shared
 * between stages. When a phone login provider is given, every stage checks that the signed-in user
 * is still the one recorded in the pending request.
 */
package com.telnovel.tesla.vehiclemanagement

import com.telnovel.tesla.auth.AuthorizationResultCode
import com.telnovel.tesla.auth.AuthorizationResultStore
import com.telnovel.tesla.auth.TeslaOAuthBrowserLauncher
import com.telnovel.tesla.auth.TeslaOAuthCallbackParseResult
import com.telnovel.tesla.auth.TeslaOAuthCallbackParser
import com.telnovel.tesla.auth.TeslaOAuthPendingPhase
import com.telnovel.tesla.auth.TeslaOAuthPendingRequest
import com.telnovel.tesla.auth.TeslaOAuthPendingRequestStore
import com.telnovel.tesla.auth.VehicleAuthorizationRequest
import com.telnovel.tesla.auth.VehicleAuthorizationResult
import com.telnovel.tesla.data.TeslaAccountRepository
import com.telnovel.tesla.data.TeslaOAuthRepository
import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.network.OAuthSecurityMaterialGenerator
import com.telnovel.tesla.network.PhoneAccountException
import java.time.Clock
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * When phoneLoginUserId is null, login gating is off and no login ticket is requested. When it is
 * set, issueLoginTicket must also be set, or ticket issuing fails inside startAfterUserClick.
 */
class TeslaOAuthCoordinator(
    private val pendingStore: TeslaOAuthPendingRequestStore,
    private val resultStore: AuthorizationResultStore,
    private val oauthRepository: TeslaOAuthRepository,
    private val accountRepository: TeslaAccountRepository,
    private val browserLauncher: TeslaOAuthBrowserLauncher,
    private val securityGenerator: OAuthSecurityMaterialGenerator = OAuthSecurityMaterialGenerator(),
    private val clock: Clock = Clock.systemUTC(),
    private val phoneLoginUserId: (() -> String?)? = null,
    private val issueLoginTicket: (suspend (String) -> String)? = null,
) {
    /**
     * Held for the whole body of startAfterUserClick, handleCallback, resumePending and cancel, so
     * their reads and writes of the pending store never interleave.
     */
    private val operationMutex = Mutex()
    /**
     * Set at the start of the start, callback and resume bodies and cleared in their finally
     * blocks. A caller that finds it already set reports the operation as already in progress
     * instead of running.
     */
    private val running = AtomicBoolean(false)

    suspend fun startAfterUserClick(
        request: VehicleAuthorizationRequest,
        region: String = "auto",
        locale: String = "zh-CN",
        selectedVin: String? = null,
        canOpenBrowser: () -> Boolean = { true },
    ): TeslaOAuthStartResult = operationMutex.withLock {
        // One timestamp serves the store read, the save and both pending timestamps, so expiry is
        // exactly created time plus the ten-minute TTL.
        val now = clock.millis()
        val loginUserId = phoneLoginUserId?.invoke()
        // With gating on and nobody signed in, the start fails before the store or the network is
        // touched.
        if (phoneLoginUserId != null && loginUserId == null) {
            return@withLock TeslaOAuthStartResult.Failed("app_login_required")
        }
        // An unexpired pending request owned by the current user blocks the start and reports that
        // request's id, not the new one. One left by another or signed-out user is cleared so this
        // start can go ahead.
        pendingStore.read(now)?.let { pending ->
            if (!pending.ownsPhoneSession()) {
                if (!pendingStore.clear(pending.state)) {
                    return@withLock TeslaOAuthStartResult.Failed("oauth_pending_clear_failed")
                }
            } else {
                return@withLock TeslaOAuthStartResult.AlreadyInProgress(pending.requestId)
            }
        }
        if (!running.compareAndSet(false, true)) {
            return@withLock TeslaOAuthStartResult.AlreadyInProgress(request.requestId)
        }
        var createdPending: TeslaOAuthPendingRequest? = null
        try {
            // The refreshed authorization generation becomes the baseline. Confirmation later
            // succeeds only if the account's generation has moved off this value.
            val accountState = accountRepository.refresh()
            if (accountState !is AccountRepositoryState.Ready) {
                return@withLock TeslaOAuthStartResult.Failed("oauth_start_failed")
            }
            val authorizationGeneration = accountState.value.account.authorizationGeneration
            // The refresh may suspend, so the browser permission and the signed-in user are
            // checked again before a ticket is requested.
            if (!canOpenBrowser() || loginUserId != phoneLoginUserId?.invoke()) {
                return@withLock TeslaOAuthStartResult.Failed("oauth_start_cancelled")
            }
            // A ticket is requested only for a known user. If issueLoginTicket is null,
            // checkNotNull throws IllegalStateException, which the generic branch below turns into
            // oauth_login_ticket_unavailable.
            val loginTicket = loginUserId?.let { userId ->
                try {
                    checkNotNull(issueLoginTicket).invoke(userId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: PhoneAccountException) {
                    // A phone_session_required reason maps to app_login_required. Every other
                    // reason code collapses to oauth_login_ticket_unavailable.
                    return@withLock TeslaOAuthStartResult.Failed(
                        if (error.reasonCode == "phone_session_required") {
                            "app_login_required"
                        } else {
                            "oauth_login_ticket_unavailable"
                        },
                    )
                } catch (error: Exception) {
                    // The error's own message is not passed on; callers only see this fixed code.
                    val safeReason = "oauth_login_ticket_unavailable"
                    return@withLock TeslaOAuthStartResult.Failed(safeReason)
                }
            }
            // Browser availability and the app login are checked again after the ticket request.
            if (!canOpenBrowser() || loginUserId != phoneLoginUserId?.invoke()) {
                return@withLock TeslaOAuthStartResult.Failed("oauth_start_cancelled")
            }
            // The normalizers below throw IllegalArgumentException on bad input. That lands in the
            // outer catch while createdPending is still null, so nothing is cleared or published
            // and the result is oauth_start_failed.
            val pending = securityGenerator.generate().let { material ->
                TeslaOAuthPendingRequest(
                    requestId = request.requestId,
                    source = request.source,
                    state = material.state,
                    codeVerifier = material.verifier,
                    codeChallenge = material.challenge,
                    region = normalizedRegion(region),
                    locale = normalizedLocale(locale),
                    selectedVin = normalizedVinOrNull(selectedVin),
                    createdAtEpochMilliseconds = now,
                    expiresAtEpochMilliseconds = now + PENDING_TTL_MILLISECONDS,
                    requiredScopes = request.requiredScopes,
                    requiresVehicle = request.requiresVehicle,
                    forceReauthorization = request.forceReauthorization,
                    baselineGeneration = authorizationGeneration,
                    loginUserId = loginUserId,
                )
            }
            // Assigned before saving so the outer catch can clear the request and publish a
            // failure for any later exception.
            createdPending = pending
            // A refused save is reported as another flow already holding the slot. This path
            // publishes nothing.
            if (!pendingStore.saveNew(pending, now)) {
                return@withLock TeslaOAuthStartResult.AlreadyInProgress(request.requestId)
            }
            // The URL includes the login ticket only when one was issued.
            val authorizationRequest = try {
                if (loginTicket != null) {
                    oauthRepository.authorizationRequest(pending, loginTicket)
                } else {
                    oauthRepository.authorizationRequest(pending)
                }
            } catch (error: Throwable) {
                // The pending request is cleared before the failure is published, so observers of
                // the result store never see a failure for a request that can still complete.
                pendingStore.clear(pending.state)
                publishFailure(pending, "oauth_start_url_failed")
                return@withLock TeslaOAuthStartResult.Failed("oauth_start_url_failed")
            }
            // A false return from the launcher means no browser took the request. It gets the same
            // clean-up as a URL failure.
            if (!browserLauncher.launch(authorizationRequest)) {
                pendingStore.clear(pending.state)
                publishFailure(pending, "oauth_browser_unavailable")
                return@withLock TeslaOAuthStartResult.Failed("oauth_browser_unavailable")
            }
            TeslaOAuthStartResult.Launched(request.requestId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // A failure is published only if this call created the pending request and managed to
            // clear it.
            createdPending?.let { pending ->
                if (pendingStore.clear(pending.state)) {
                    publishFailure(pending, "oauth_start_failed")
                }
            }
            TeslaOAuthStartResult.Failed("oauth_start_failed")
        } finally {
            // Reset on every exit, including early returns and thrown errors, so a failed start
            // never blocks later operations.
            running.set(false)
        }
    }

    /**
     * Returns the id of the pending request whose state matches the callback URL, or null for an
     * unparseable URL, no pending request, or a state mismatch. It takes neither the mutex nor the
     * running flag and changes nothing, so a caller can route a callback before handling it.
     */
    fun callbackOwner(rawUrl: String): String? {
        val callback = TeslaOAuthCallbackParser.parse(rawUrl)
            .let { result -> (result as? TeslaOAuthCallbackParseResult.Valid)?.callback }
            ?: return null
        return pendingStore.read(clock.millis())
            ?.takeIf { pending ->
                TeslaOAuthCallbackParser.stateMatches(pending.state, callback.appState)
            }
            ?.requestId
    }

    suspend fun handleCallback(rawUrl: String): TeslaOAuthCompletionResult = operationMutex.withLock {
        // The pending request is read before the running check, so a missing request reports
        // NoPendingRequest even while another operation runs.
        val pending = pendingStore.read(clock.millis())
            ?: return@withLock TeslaOAuthCompletionResult.NoPendingRequest
        if (!running.compareAndSet(false, true)) {
            return@withLock TeslaOAuthCompletionResult.Failed(
                pending.requestId,
                "oauth_operation_in_progress",
            )
        }
        try {
            val parsed = TeslaOAuthCallbackParser.parse(rawUrl)
            if (parsed is TeslaOAuthCallbackParseResult.Invalid) {
                // A malformed callback fails without clearing the pending request, so a later
                // valid callback can still complete it.
                return@withLock TeslaOAuthCompletionResult.Failed(pending.requestId, parsed.reasonCode)
            }
            val callback = (parsed as TeslaOAuthCallbackParseResult.Valid).callback
            if (!TeslaOAuthCallbackParser.stateMatches(pending.state, callback.appState)) {
                // A state mismatch also leaves the pending request in place, so an unrelated or
                // stale callback cannot end the current flow.
                return@withLock TeslaOAuthCompletionResult.Failed(pending.requestId, "oauth_state_mismatch")
            }
            // Unlike the two checks above, a login change clears the request and publishes a
            // failure.
            if (!pending.ownsPhoneSession()) {
                return@withLock finishFailure(pending, "app_login_required")
            }
            // Only access_denied and oauth_cancelled count as cancellations. For example, a
            // non-success callback with no error code becomes oauth_denied and is finished as a
            // failure.
            if (callback.status != "success") {
                val reason = callback.errorCode ?: "oauth_denied"
                if (reason !in setOf("access_denied", "oauth_cancelled")) {
                    return@withLock finishFailure(pending, reason)
                }
                if (!pendingStore.clear(pending.state)) {
                    return@withLock TeslaOAuthCompletionResult.Failed(
                        pending.requestId,
                        "oauth_pending_clear_failed",
                    )
                }
                resultStore.publish(
                    VehicleAuthorizationResult(
                        requestId = pending.requestId,
                        code = AuthorizationResultCode.CANCELLED,
                        errorCode = reason,
                    ),
                )
                return@withLock TeslaOAuthCompletionResult.Cancelled(pending.requestId)
            }
            // The confirmation id and token are stored with the CONFIRMING phase before
            // confirmation is attempted. If the process stops during confirmation, resumePending
            // can retry from the store.
            val confirming = pending.copy(
                phase = TeslaOAuthPendingPhase.CONFIRMING,
                confirmationId = callback.confirmationId,
                confirmationToken = callback.confirmationToken,
            )
            // The replace is keyed by the old state value, so it fails if the stored request was
            // changed or cleared in the meantime.
            if (!pendingStore.replace(pending.state, confirming)) {
                return@withLock finishFailure(pending, "oauth_pending_update_failed")
            }
            confirmAndRefresh(confirming)
        } finally {
            running.set(false)
        }
    }

    /**
     * Ownership is checked before the phase, so a request from a signed-out user is cleared even
     * while it still waits for its callback.
     */
    suspend fun resumePending(): TeslaOAuthCompletionResult = operationMutex.withLock {
        val pending = pendingStore.read(clock.millis())
            ?: return@withLock TeslaOAuthCompletionResult.NoPendingRequest
        if (!pending.ownsPhoneSession()) {
            return@withLock finishFailure(pending, "app_login_required")
        }
        if (pending.phase != TeslaOAuthPendingPhase.CONFIRMING) {
            // A request that is still waiting for its callback is left untouched and reported as
            // waiting.
            return@withLock TeslaOAuthCompletionResult.Failed(pending.requestId, "oauth_waiting_for_callback")
        }
        if (!running.compareAndSet(false, true)) {
            return@withLock TeslaOAuthCompletionResult.Failed(
                pending.requestId,
                "oauth_operation_in_progress",
            )
        }
        try {
            confirmAndRefresh(pending)
        } finally {
            running.set(false)
        }
    }

    /**
     * Takes no running flag. A given expectedRequestId that does not match the stored request
     * reports NoPendingRequest and leaves that other request alone.
     */
    suspend fun cancel(expectedRequestId: String? = null): TeslaOAuthCompletionResult = operationMutex.withLock {
        val pending = pendingStore.read(clock.millis())
            ?: return@withLock TeslaOAuthCompletionResult.NoPendingRequest
        if (expectedRequestId != null && pending.requestId != expectedRequestId) {
            return@withLock TeslaOAuthCompletionResult.NoPendingRequest
        }
        if (!pendingStore.clear(pending.state)) {
            return@withLock TeslaOAuthCompletionResult.Failed(pending.requestId, "oauth_pending_clear_failed")
        }
        resultStore.publish(
            VehicleAuthorizationResult(
                requestId = pending.requestId,
                code = AuthorizationResultCode.CANCELLED,
                errorCode = "oauth_cancelled",
            ),
        )
        TeslaOAuthCompletionResult.Cancelled(pending.requestId)
    }

    /**
     * Confirms the stored callback with the server, refreshes the account, then checks readiness,
     * identity, generation, scopes and vehicle in that order. Only after every check passes is the
     * request cleared and AUTHORIZED published.
     */
    private suspend fun confirmAndRefresh(
        pending: TeslaOAuthPendingRequest,
    ): TeslaOAuthCompletionResult {
        if (!pending.ownsPhoneSession()) {
            return finishFailure(pending, "app_login_required")
        }
        // These stay null when confirm throws, which turns off the identity and generation
        // cross-checks below.
        var confirmedSubject: String? = null
        var confirmedIssuer: String? = null
        var confirmedGeneration: String? = null
        var refreshAfterConfirmationFailure = false
        val state = try {
            val response = oauthRepository.confirm(pending)
            // Values on the returned account take precedence over the top-level response fields.
            confirmedSubject = response.account.teslaSubject ?: response.teslaSubject
            confirmedIssuer = response.account.teslaIssuer ?: response.teslaIssuer
            confirmedGeneration = response.account.authorizationGeneration
            // Confirmation may suspend, so ownership is checked again before the refresh.
            if (!pending.ownsPhoneSession()) {
                return finishFailure(pending, "app_login_required")
            }
            accountRepository.refresh()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Only an invalid-confirmation repository error sets this flag. It lets a disconnected
            // account or an unchanged generation be reported as expired rather than as not ready.
            refreshAfterConfirmationFailure =
                error is TeslaRepositoryException &&
                    error.reasonCode == "tesla_oauth_confirmation_invalid"
            // A failed confirmation still refreshes the account before the outcome is decided.
            try {
                accountRepository.refresh()
            } catch (refreshError: CancellationException) {
                throw refreshError
            } catch (refreshError: Throwable) {
                // A failed refresh yields a null state, which the readiness check below reports as
                // oauth_account_not_ready.
                null
            }
        }
        if (!pending.ownsPhoneSession()) {
            return finishFailure(pending, "app_login_required")
        }
        val snapshot = (state as? AccountRepositoryState.Ready)?.value
        val account = snapshot?.account
        // An invalid confirmation on a disconnected account is treated as a confirmation that has
        // expired.
        if (refreshAfterConfirmationFailure && account?.status == AccountStatus.DISCONNECTED) {
            return finishFailure(pending, "oauth_confirmation_expired")
        }
        if (
            account == null ||
            account.status != AccountStatus.CONNECTED ||
            account.requiresDeviceAuthorization ||
            account.teslaSubject.isNullOrBlank()
        ) {
            // Not-ready is returned without clearing or publishing, so the request stays resumable
            // through resumePending until its TTL lapses.
            return TeslaOAuthCompletionResult.Failed(pending.requestId, "oauth_account_not_ready")
        }
        // The subject is compared only when confirmation reported one.
        if (
            !confirmedSubject.isNullOrBlank() &&
            confirmedSubject != account.teslaSubject
        ) {
            return finishFailure(pending, "oauth_account_identity_mismatch")
        }
        // The issuer is compared only when both sides have one.
        if (
            !confirmedIssuer.isNullOrBlank() &&
            !account.teslaIssuer.isNullOrBlank() &&
            confirmedIssuer != account.teslaIssuer
        ) {
            return finishFailure(pending, "oauth_account_identity_mismatch")
        }
        val generation = account.authorizationGeneration
        // For example, with baseline "g1", a refreshed generation of "g1" or a blank one means the
        // new grant has not shown up yet. That is reported as expired if confirmation was invalid,
        // and otherwise as not ready, which stays resumable.
        if (generation.isNullOrBlank() || generation == pending.baselineGeneration) {
            if (refreshAfterConfirmationFailure) {
                return finishFailure(pending, "oauth_confirmation_expired")
            }
            return TeslaOAuthCompletionResult.Failed(pending.requestId, "oauth_account_not_ready")
        }
        if (
            !confirmedGeneration.isNullOrBlank() &&
            confirmedGeneration != generation
        ) {
            return finishFailure(pending, "oauth_authorization_generation_mismatch")
        }
        // Every scope the request required must be among the account's granted scopes.
        if (!account.grantedScopes.containsAll(pending.requiredScopes)) {
            return finishFailure(pending, "oauth_required_scopes_missing")
        }
        if (pending.requiresVehicle && account.selectedVin.isNullOrBlank()) {
            // The verified snapshot is attached so the caller can offer vehicle selection without
            // refreshing again.
            return finishFailure(pending, "oauth_vehicle_selection_required", snapshot)
        }
        if (
            pending.selectedVin != null &&
            !pending.selectedVin.equals(account.selectedVin, ignoreCase = true)
        ) {
            return finishFailure(pending, "oauth_selected_vin_mismatch")
        }
        // The request is cleared before success is published. If clearing fails, nothing is
        // published and the request stays in the store.
        if (!pendingStore.clear(pending.state)) {
            return TeslaOAuthCompletionResult.Failed(pending.requestId, "oauth_pending_clear_failed")
        }
        resultStore.publish(
            VehicleAuthorizationResult(
                requestId = pending.requestId,
                code = AuthorizationResultCode.AUTHORIZED,
            ),
        )
        return TeslaOAuthCompletionResult.Authorized(pending.requestId, snapshot)
    }

    /**
     * True when gating is off. Otherwise the request's loginUserId must be non-null and equal the
     * current user, since && binds tighter than ||.
     */
    private fun TeslaOAuthPendingRequest.ownsPhoneSession(): Boolean =
        phoneLoginUserId == null || loginUserId != null && loginUserId == phoneLoginUserId.invoke()

    /**
     * Clears first and publishes only after a successful clear. When clearing fails it returns
     * oauth_pending_clear_failed, drops the given reason, and leaves the request in the store.
     */
    private fun finishFailure(
        pending: TeslaOAuthPendingRequest,
        reasonCode: String,
        verifiedAccount: AccountRepositorySnapshot? = null,
    ): TeslaOAuthCompletionResult.Failed {
        if (!pendingStore.clear(pending.state)) {
            return TeslaOAuthCompletionResult.Failed(pending.requestId, "oauth_pending_clear_failed")
        }
        publishFailure(pending, reasonCode)
        return TeslaOAuthCompletionResult.Failed(pending.requestId, reasonCode, verifiedAccount)
    }

    private fun publishFailure(pending: TeslaOAuthPendingRequest, reasonCode: String) {
        resultStore.publish(
            VehicleAuthorizationResult(
                requestId = pending.requestId,
                code = AuthorizationResultCode.FAILED,
                errorCode = reasonCode,
            ),
        )
    }

    /**
     * Blank input becomes "auto". Anything else must be 1 to 32 letters, digits, underscores or
     * hyphens, or require throws IllegalArgumentException.
     */
    private fun normalizedRegion(region: String): String {
        val value = region.trim().ifBlank { "auto" }
        require(Regex("^[A-Za-z0-9_-]{1,32}$").matches(value)) { "Invalid region" }
        return value
    }

    /**
     * Blank input becomes "zh-CN". Underscores are rejected here, unlike in region.
     */
    private fun normalizedLocale(locale: String): String {
        val value = locale.trim().ifBlank { "zh-CN" }
        require(Regex("^[A-Za-z0-9-]{1,32}$").matches(value)) { "Invalid locale" }
        return value
    }

    /**
     * Trimmed and upper-cased, with null or blank input giving null. The result must be 17
     * characters of digits or letters other than I, O and Q, so an input of "abc" throws.
     */
    private fun normalizedVinOrNull(vin: String?): String? {
        val value = vin?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
        require(Regex("^[A-HJ-NPR-Z0-9]{17}$").matches(value)) { "Invalid VIN" }
        return value
    }

    private companion object {
        /**
         * 10 × 60 × 1000 = 600000 ms, so a pending request expires ten minutes after it was
         * created.
         */
        const val PENDING_TTL_MILLISECONDS = 10L * 60L * 1000L
    }
}
