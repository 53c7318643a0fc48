/*
 * Tracks one SMS re-login attempt after the library session behind a preview-favorite request was
 * rejected. makeLogin records the rejection and builds the login route; the presentation and
 * restore checks confirm that the store still reflects that rejection; recordVerification keeps a
 * session that proves the same user logged back in; takeRetry then allows a single retry. Almost
 * every check re-reads the store through ownsContext instead of trusting earlier answers, so a
 * change of owner or context quietly turns later steps off.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.DashboardLibrarySessionRejected
import kotlinx.coroutines.CompletableDeferred

internal class DashboardPreviewFavoriteRecovery(
    val request: DashboardPreviewFavoriteAdd,
    private val context: DashboardLibraryMutationContext,
) {
    val initialResult = CompletableDeferred<AppRoute.PhoneLogin?>()
    val preview: AppRoute.DashboardPreview get() = request.preview
    val store: DashboardStore get() = request.store
    /**
     * Set once by makeLogin; until then every rejection-based check returns false.
     */
    private var rejection: DashboardLibrarySessionRejected? = null
    private var retryStarted = false
    private var verified: DashboardLibrarySession? = null
    /**
     * Evaluated once at construction against the request's original session, so later store
     * changes do not alter it.
     */
    private val smsRecoveryAllowed = store.isSmsLibrarySession(request.session)

    // Compares the owner's current context with ours, ignoring the authorization root.
    fun ownsContext(): Boolean =
        request.session.owner?.let(store::previewFavoriteContext)
            ?.copy(teslaProfileRevision = null) ==
            context.copy(teslaProfileRevision = null)

    /**
     * Unlike ownsContext, this compares teslaProfileRevision too, so it fails after any profile
     * revision change.
     */
    fun ownsInitialContext(): Boolean =
        request.session.owner?.let(store::previewFavoriteContext) == context

    /**
     * Matches the session the store holds right after clearing the request's session; for a
     * request at generation 4, it expects owner null at generation 5.
     */
    fun awaitingInitialResult(session: DashboardLibrarySession): Boolean =
        smsRecoveryAllowed &&
            ownsContext() &&
            session == DashboardLibrarySession(
                owner = null,
                generation = request.session.generation + 1,
            )

    fun makeLogin(failure: DashboardLibrarySessionRejected): AppRoute.PhoneLogin? {
        // Any failed condition yields null, including a second call after a rejection was already
        // recorded, so each recovery builds at most one login route.
        if (
            !smsRecoveryAllowed ||
            rejection != null ||
            !ownsContext() ||
            !dashboardPreviewFavoriteRejectionMatches(
                evidence = failure,
                original = request.session,
                current = store.rawLibrarySession(),
            )
        ) return null
        rejection = failure
        val attempt = dashboardFavoriteAttempt(
            preview.storeId,
            true,
            "dashboard_preview_relogin",
        ).apply { step("login_required") }
        // Attaching this instance lets DashboardPreviewFavoriteHandoff.recovery find it again from
        // the route.
        return AppRoute.PhoneLogin(dashboardFavoriteToAdd = preview.storeId, dashboardFavoriteAttempt = attempt).also { login ->
            login.dashboardPreviewFavoriteRecovery = this@DashboardPreviewFavoriteRecovery
        }
    }

    /**
     * True while the store is still in the cleared state, or once the rejected user is back one
     * generation later.
     */
    fun canPresentLogin(): Boolean =
        rejection?.let { evidence ->
            val current = store.rawLibrarySession()
            ownsContext() &&
                (dashboardPreviewFavoriteRejectionMatches(evidence, request.session, current) ||
                    dashboardPreviewFavoriteVerificationMatches(evidence, current))
        } == true

    /**
     * Narrower than canPresentLogin: it accepts only the cleared state, not a completed
     * verification.
     */
    fun canRestoreLogin(): Boolean =
        ownsContext() &&
            rejection?.let {
            dashboardPreviewFavoriteRejectionMatches(it, request.session, store.rawLibrarySession())
        } == true

    /**
     * For evidence cleared at generation 7, this expects a session owned by evidence.userId at
     * generation 8.
     */
    fun awaitingVerification(session: DashboardLibrarySession): Boolean =
        ownsContext() &&
            rejection?.let {
            dashboardPreviewFavoriteVerificationMatches(it, session)
        } == true

    fun recordVerification(session: DashboardLibrarySession) {
        // Sessions that do not match or are not SMS sessions are ignored without error, and any
        // earlier recorded session is kept.
        if (!awaitingVerification(session) || !store.isSmsLibrarySession(session)) return
        verified = session
    }

    /**
     * Rechecked on every read, so a recorded session stops counting once the context or the store
     * no longer matches.
     */
    fun verifiedSession(): DashboardLibrarySession? =
        verified?.takeIf { awaitingVerification(it) && store.isSmsLibrarySession(it) }

    /**
     * Also requires the store's current library session to be this exact session.
     */
    fun ownsVerifiedSession(session: DashboardLibrarySession): Boolean =
        verifiedSession() == session && store.librarySession() == session

    /**
     * Returns true at most once per instance; later calls return false even for the same session.
     */
    fun takeRetry(session: DashboardLibrarySession): Boolean {
        if (retryStarted || !ownsVerifiedSession(session)) return false
        retryStarted = true
        return true
    }
}
