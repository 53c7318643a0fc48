/*
 * Keeps a phone-account sign-in (SMS or Apple) in a session store and publishes a derived snapshot
 * through a StateFlow. Each remote action goes through operation, which takes the mutex (waiting
 * or failing fast), reloads local state, marks the snapshot busy, runs the remote block, then
 * checks that neither the context nor the revision counter moved. invalidatePending bumps that
 * revision, so an operation still in flight ends with phone_account_changed instead of writing
 * stale results. snapshot and generationFor derive the published state. The session generation
 * rises whenever the stored credential's SHA-256 fingerprint changes, and callers pass it back to
 * show they act on the session they saw.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.network.DashboardLibraryAction
import com.telnovel.tesla.network.PhoneAccountException
import com.telnovel.tesla.network.PhoneAccountInputPolicy
import com.telnovel.tesla.network.PhoneAccountProvider
import com.telnovel.tesla.network.PhoneAccountRemoteClient
import com.telnovel.tesla.network.PhoneAccountSession

import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * remote builds a client for a given context, context is re-read at every check so a switch is
 * noticed mid-call, and now is the clock for all expiry tests.
 */
internal class NetworkPhoneAccountRepository(
    private val remote: (PhoneAccountContext) -> PhoneAccountRemoteClient,
    internal val store: PhoneAccountSessionStore,
    private val context: () -> PhoneAccountContext,
    internal val now: () -> Instant = Instant::now,
) : PhoneAccountRepository {
    /**
     * Held for the whole of each operation so no two of them interleave their store writes.
     */
    private val mutation = Mutex()
    /**
     * Compared against a value captured at operation start; any increment makes that operation's
     * later requireCurrent checks fail with 409.
     */
    private val revision = AtomicLong()
    private val mutableState = MutableStateFlow(PhoneAccountSnapshot())
    override val state: StateFlow<PhoneAccountSnapshot> = mutableState.asStateFlow()
    /**
     * The context of the last publish; refreshLocal keeps the published membership only while this
     * still matches.
     */
    private var publishedContext: PhoneAccountContext? = null
    /**
     * credentialFingerprint and credentialGeneration are only touched inside the synchronized
     * generationFor.
     */
    private var credentialFingerprint: String? = null
    private var credentialGeneration = 0L

    /**
     * Publishes whatever session is already stored, so collectors start from the stored sign-in
     * rather than the empty default.
     */
    init { refreshLocal() }

    override fun invalidatePending() {
        revision.incrementAndGet()
        refreshLocal()
    }

    override fun refreshLocal() {
        val identity = context()
        // A stored entry that fails validStoredSession is treated as absent, so a malformed record
        // shows as signed out.
        val session = store.read(identity.storageContext)?.takeIf(::validStoredSession)
        // Membership survives only when context, user and an unexpired stored session all still
        // match; for example a context switch yields an empty MembershipSnapshot even for the same
        // user.
        val current = mutableState.value.membership.takeIf {
            publishedContext == identity && it.userId == session?.userId && session != null &&
                session.expiresAt?.isAfter(now()) == true
        } ?: MembershipSnapshot()
        publishedContext = identity
        mutableState.value = snapshot(identity, session, current)
    }

    /**
     * The first argument of operation is requireTeslaBinding, so a binding request fails with
     * tesla_identity_reauthorization_required unless the context has both Tesla identifiers;
     * sendCode does not wait for the mutex.
     */
    override suspend fun sendCode(phone: String, binding: Boolean) = operation(binding) { identity, _, client ->
        client.sendCode(phone, binding)
    }

    override suspend fun verifyCode(phone: String, code: String, challengeId: String, binding: Boolean) {
        operation(binding) { identity, revisionValue, client ->
            verifyCodeWith(identity, revisionValue, client, phone, code, challengeId, binding)
        }
    }

    /**
     * Runs without the mutex; reports false if the context changed while the remote answered.
     */
    override suspend fun appleWebAvailable(): Boolean {
        val identity = context()
        return remote(identity).appleWebAvailable() && identity == context()
    }

    /**
     * Runs without the mutex, but requireCurrent throws 409 if the context or revision moved
     * during the remote call.
     */
    override suspend fun teslaBindingLinked(): Boolean {
        val identity = context()
        val revisionValue = revision.get()
        return remote(identity).teslaBindingLinked().also { requireCurrent(identity, revisionValue) }
    }

    override suspend fun signInWithApple(binding: Boolean, openBrowser: suspend (String) -> Unit): Boolean =
        operation(binding) { identity, revisionValue, client ->
            if (mutableState.value.loggedIn && (!binding || mutableState.value.provider != PhoneAccountProvider.APPLE)) {
                throw PhoneAccountException("phone_account_changed", 409)
            }
            // Starting runs to completion even if the caller is cancelled; if it throws, the try
            // below is never entered, so nothing is cancelled.
            val start = withContext(NonCancellable) {
                client.startAppleWeb(binding)
            }
            // session and committed tell the finally block what still has to be released.
            var session: PhoneAccountSession? = null
            var committed = false
            try {
                requireCurrent(identity, revisionValue)
                // The browser step may last until the start expires: with expiresAt 120000 ms
                // after now it gets 120 s; an already-passed expiry gives a non-positive timeout
                // and an immediate null.
                val result = withTimeoutOrNull(start.expiresAt.toEpochMilli() - now().toEpochMilli()) {
                    openBrowser(start.authorizationUrl)
                }
                // A timed-out browser step returns false, and the finally block cancels the web
                // flow.
                if (result == null) return@operation committed
                requireCurrent(identity, revisionValue)
                if (binding) {
                    // When binding, the server must first confirm the binding; a false answer ends
                    // the attempt uncommitted.
                    if (!client.verifyAppleWebBinding(start.state)) return@operation committed
                    requireCurrent(identity, revisionValue)
                }
                // Non-cancellable so a session the server has just created is always captured in
                // session and can be logged out below if a later step fails.
                withContext(NonCancellable) {
                    session = if (binding) client.commitAppleWebBinding(start.state) else client.finishAppleWeb(start.state)
                }
                val completed = session ?: return@operation committed
                requireCurrent(identity, revisionValue)
                if (completed.provider != PhoneAccountProvider.APPLE || !validStoredSession(completed)) {
                    throw PhoneAccountException("phone_response_invalid")
                }
                val status = client.status(completed.sessionToken)
                requireCurrent(identity, revisionValue)
                // The status must agree with the new session: Apple provider, same user, no masked
                // phone and a future expiry.
                if (status.provider != PhoneAccountProvider.APPLE || status.userId != completed.userId ||
                    status.maskedPhone.isNotEmpty() || !status.expiresAt.isAfter(now())
                ) throw PhoneAccountException("phone_response_invalid")
                // The stored copy takes its expiry and dashboard flag from the status response
                // rather than from the commit response.
                val durable = completed.copy(
                    expiresAt = status.expiresAt,
                    usesPublishedDashboardDefault = status.usesPublishedDashboardDefault,
                )
                store.write(identity.storageContext, durable)
                // Set straight after the store write, so from here on the finally block no longer
                // revokes the session.
                committed = true
                publish(identity, durable, status.membership.copy(userId = durable.userId), busy = true)
                committed
            } finally {
                // Anything not committed to the store is released again.
                if (!committed) withContext(NonCancellable) {
                    // Each cleanup call is wrapped in runCatching, so a failing cleanup never
                    // replaces the exception already propagating.
                    runCatching { client.cancelAppleWeb(start.state) }
                    session?.sessionToken?.let { runCatching { client.logout(it) } }
                }
            }
        }

    override suspend fun refresh() {
        operation { identity, revisionValue, client ->
            val session = requireSession(identity)
            val status = client.status(session.sessionToken)
            requireCurrent(identity, revisionValue)
            // A user mismatch or expired status is reported as phone_session_required 401, which
            // operation answers by clearing the stored session.
            if (status.userId != session.userId || !status.expiresAt.isAfter(now())) {
                throw PhoneAccountException("phone_session_required", 401)
            }
            if (status.provider != session.provider || !status.provider.acceptsMaskedPhone(status.maskedPhone)) {
                throw PhoneAccountException("phone_response_invalid")
            }
            val durable = session.copy(
                maskedPhone = status.maskedPhone,
                expiresAt = status.expiresAt,
                usesPublishedDashboardDefault = status.usesPublishedDashboardDefault,
            )
            store.write(identity.storageContext, durable)
            publish(identity, durable, status.membership.copy(userId = durable.userId), busy = true)
        }
    }

    /**
     * Waits for the mutex; a non-SMS session fails with app_login_required, which operation does
     * not treat as a reason to clear the store.
     */
    override suspend fun teslaTicket(installationId: String, expectedUserId: String): String =
        operation(mutatesDurableState = true) { identity, _, client ->
            val session = requireSession(identity, expectedUserId = expectedUserId, requiredProvider = PhoneAccountProvider.SMS)
            client.teslaTicket(session.sessionToken, installationId)
        }

    override suspend fun savedPlaces(parameters: JSONObject, expectedUserId: String, expectedSessionGeneration: Long): JSONObject =
        operation(mutatesDurableState = true) { identity, _, client ->
            val session = requireSession(identity, expectedUserId = expectedUserId, expectedSessionGeneration = expectedSessionGeneration)
            client.savedPlaces(session, parameters)
        }

    override suspend fun teslaProfiles(expectedUserId: String): List<String> =
        operation(mutatesDurableState = true) { identity, _, client ->
            val session = requireSession(identity, expectedUserId = expectedUserId)
            client.teslaProfiles(session)
        }

    override suspend fun teslaRestoreTicket(
        teslaUserId: String,
        installationId: String,
        expectedUserId: String,
        expectedSessionGeneration: Long,
    ): String =
        operation(mutatesDurableState = true) { identity, _, client ->
            val session = requireSession(identity, expectedUserId = expectedUserId, expectedSessionGeneration = expectedSessionGeneration)
            client.teslaRestoreTicket(session, teslaUserId, installationId)
        }

    /**
     * A 401 on ADD is turned into DashboardLibrarySessionRejected only when that rejection is
     * proven to be what cleared the session; all other failures pass through unchanged.
     */
    override suspend fun dashboardLibrary(
        action: DashboardLibraryAction,
        parameters: JSONObject,
        expectedUserId: String,
        expectedSessionGeneration: Long,
    ): JSONObject {
        // Written inside the operation block and read after operation has rethrown, to tie the
        // caught exception to this exact rejection.
        var addRejection: DashboardAddRejection? = null
        try {
            return operation(mutatesDurableState = true) { identity, revisionValue, client ->
                val session = requireSession(
                    identity,
                    expectedUserId = expectedUserId,
                    expectedSessionGeneration = expectedSessionGeneration,
                )
                try {
                    return@operation client.dashboardLibrary(session, action, parameters)
                } catch (failure: PhoneAccountException) {
                    if (action != DashboardLibraryAction.ADD || failure.statusCode != 401 ||
                        failure.reasonCode != "phone_session_required") throw failure
                    // Before recording, the context, revision and stored session must still be the
                    // ones used; otherwise the failure is reported as 409.
                    requireCurrent(identity, revisionValue)
                    if (store.read(identity.storageContext) != session) {
                        throw PhoneAccountException("phone_account_changed", 409)
                    }
                    addRejection = DashboardAddRejection(failure, identity, revisionValue)
                    // Rethrown so operation clears the store and publishes a signed-out snapshot,
                    // which advances the generation.
                    throw failure
                }
            }
        } catch (failure: PhoneAccountException) {
            val current = mutableState.value
            val rejection = addRejection
            // All must hold: same exception object, unchanged context and revision, signed out
            // with no user, store empty, and a generation exactly one past the caller's. For
            // example, expected 5: clearing the session publishes generation 6 and the check
            // passes; any further credential change would make it 7 and fail.
            if (rejection != null && rejection.failure === failure && rejection.identity == context() &&
                rejection.revision == revision.get() && !current.loggedIn && current.userId == null &&
                current.sessionGeneration == expectedSessionGeneration + 1 &&
                store.read(rejection.identity.storageContext) == null
            ) {
                // A cancelled caller sees cancellation rather than the typed rejection.
                currentCoroutineContext().ensureActive()
                throw DashboardLibrarySessionRejected(
                    userId = expectedUserId,
                    rejectedGeneration = expectedSessionGeneration,
                    clearedGeneration = current.sessionGeneration,
                    failure = failure,
                )
            }
            throw failure
        }
    }

    override suspend fun logout(expectedUserId: String, expectedSessionGeneration: Long) = operation { identity, revisionValue, client ->
        val session = requireSession(identity, expectedUserId = expectedUserId, expectedSessionGeneration = expectedSessionGeneration)
        try {
            client.logout(session.sessionToken)
        } catch (failure: PhoneAccountException) {
            // A 401 means the server no longer holds the session, so the local session is still
            // cleared; other failures keep it stored.
            if (failure.statusCode != 401) throw failure
        }
        requireCurrent(identity, revisionValue)
        store.write(identity.storageContext, null)
        publish(identity, null, MembershipSnapshot(), busy = true)
    }

    override suspend fun deleteAccount(expectedUserId: String, expectedSessionGeneration: Long) = operation { identity, revisionValue, client ->
        val session = requireSession(identity, expectedUserId = expectedUserId, expectedSessionGeneration = expectedSessionGeneration)
        // Any failure here leaves the stored session untouched, since the store is cleared only
        // after the server confirms.
        client.deleteAccount(session.sessionToken)
        requireCurrent(identity, revisionValue)
        store.write(identity.storageContext, null)
        publish(identity, null, MembershipSnapshot(), busy = true)
    }

    // Waits for the mutex when asked to, otherwise fails fast while another operation runs.
    private suspend fun <T> operation(
        requireTeslaBinding: Boolean = false,
        mutatesDurableState: Boolean = false,
        block: suspend (PhoneAccountContext, Long, PhoneAccountRemoteClient) -> T,
    ): T {
        // mutatesDurableState selects waiting; both paths leave the mutex locked when the try is
        // entered, which the outer finally relies on to unlock.
        if (mutatesDurableState) mutation.lock() else if (!mutation.tryLock()) {
            throw PhoneAccountException("phone_operation_in_progress")
        }
        try {
            // Captured once so every later check compares against the state at entry.
            val identity = context()
            val revisionValue = revision.get()
            try {
                currentCoroutineContext().ensureActive()
                // Reloads from the store before the block runs, so the block's decisions see the
                // current stored session and context.
                refreshLocal()
                // Thrown inside the inner try, so it is recorded as the snapshot's errorCode like
                // any other failure.
                if (requireTeslaBinding && (identity.teslaIdentity.isNullOrBlank() ||
                        identity.teslaMembershipUserId.isNullOrBlank())
                ) throw PhoneAccountException("tesla_identity_reauthorization_required", 401)
                mutableState.value = mutableState.value.copy(busy = true, errorCode = null)
                return block(identity, revisionValue, remote(identity)).also {
                    requireCurrent(identity, revisionValue)
                }
            } catch (failure: Exception) {
                // State is updated only if this operation is still current; otherwise the snapshot
                // belongs to a newer context or revision and must not be overwritten.
                if (identity == context() && revision.get() == revisionValue) {
                    // phone_session_required 401 clears the stored session, except for
                    // Tesla-binding calls where the 401 may concern the binding instead.
                    if (failure is PhoneAccountException && failure.statusCode == 401 &&
                        !requireTeslaBinding && failure.reasonCode == "phone_session_required"
                    ) {
                        store.write(identity.storageContext, null)
                        publish(identity, null, MembershipSnapshot(), busy = true)
                    }
                    // Cancellation leaves errorCode empty; non-PhoneAccountException failures are
                    // reported as phone_login_unavailable.
                    if (failure !is CancellationException) {
                        mutableState.value = mutableState.value.copy(
                            errorCode = (failure as? PhoneAccountException)?.reasonCode ?: "phone_login_unavailable",
                        )
                    }
                }
                throw failure
            } finally {
                // A current operation just clears busy; a stale one republishes from the store for
                // the new context instead.
                if (identity == context() && revision.get() == revisionValue) {
                    mutableState.value = mutableState.value.copy(busy = false)
                } else refreshLocal()
            }
        } finally {
            mutation.unlock()
        }
    }

    internal suspend fun requireCurrent(identity: PhoneAccountContext, revisionValue: Long) {
        // Checked first so a cancelled coroutine sees cancellation rather than a 409.
        currentCoroutineContext().ensureActive()
        if (identity != context() || revision.get() != revisionValue) {
            throw PhoneAccountException("phone_account_changed", 409)
        }
    }

    private fun requireSession(
        identity: PhoneAccountContext,
        expectedUserId: String? = null,
        expectedSessionGeneration: Long? = null,
        requiredProvider: PhoneAccountProvider? = null,
    ): PhoneAccountSession {
        // Missing, malformed or expired sessions all fail as phone_session_required 401, which
        // operation turns into clearing the store.
        val session = store.read(identity.storageContext)?.takeIf(::validStoredSession)
            ?.takeIf { it.expiresAt.isAfter(now()) }
            ?: throw PhoneAccountException("phone_session_required", 401)
        // generationFor is called with the stored session, so a stored credential that differs
        // from the last one seen advances the generation here and the expected value no longer
        // matches.
        if (expectedUserId != null && session.userId != expectedUserId ||
            expectedSessionGeneration != null && generationFor(identity, session) != expectedSessionGeneration
        ) throw PhoneAccountException("phone_account_changed", 409)
        if (requiredProvider != null && session.provider != requiredProvider) {
            throw PhoneAccountException("app_login_required", 401)
        }
        return session
    }

    /**
     * All three checks must pass; the provider decides whether an empty or non-empty masked phone
     * is acceptable.
     */
    internal fun validStoredSession(session: PhoneAccountSession): Boolean =
        PhoneAccountInputPolicy.validUserId(session.userId) &&
            PhoneAccountInputPolicy.validSessionToken(session.sessionToken) &&
            session.provider.acceptsMaskedPhone(session.maskedPhone)

    internal fun publish(
        identity: PhoneAccountContext,
        session: PhoneAccountSession?,
        membership: MembershipSnapshot,
        busy: Boolean,
    ) {
        // Recording the context lets the next refreshLocal keep this membership.
        publishedContext = identity
        mutableState.value = snapshot(identity, session, membership).copy(busy = busy)
    }

    private fun snapshot(
        identity: PhoneAccountContext,
        session: PhoneAccountSession?,
        membership: MembershipSnapshot,
    ): PhoneAccountSnapshot {
        // An expired session still reports expiresAt and hasBoundPhone, but user, membership,
        // provider and the dashboard flag are withheld.
        val signedIn = session != null && session.expiresAt.isAfter(now())
        // An empty masked phone, as Apple sessions carry, is published as null.
        val phone = session?.maskedPhone?.takeIf(String::isNotEmpty)
        return PhoneAccountSnapshot(
            loggedIn = signedIn,
            hasBoundPhone = session?.provider == PhoneAccountProvider.SMS,
            maskedPhone = phone,
            userId = session?.userId?.takeIf { signedIn },
            expiresAt = session?.expiresAt,
            membership = if (signedIn) membership else MembershipSnapshot(),
            sessionGeneration = generationFor(identity, session),
            usesPublishedDashboardDefault = signedIn && session?.usesPublishedDashboardDefault == true,
            provider = session?.takeIf { signedIn }?.provider,
        )
    }

    // Advances the generation whenever the stored credential's fingerprint changes.
    @Synchronized
    private fun generationFor(identity: PhoneAccountContext, session: PhoneAccountSession?): Long {
        // Null when there is no session; otherwise 64 hex characters over the storage context,
        // user, provider wire name and token.
        val fingerprint = session?.let {
            val data = "${identity.storageContext}|${it.userId}|${it.provider.wireName}|${it.sessionToken}"
                .toByteArray(Charsets.UTF_8)
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { byte ->
                "%02x".format(byte)
            }
        }
        // Any change, including to or from null, advances the counter: signing in from none gives
        // +1 and signing out gives +1 again, while re-reading the same session leaves it
        // unchanged; a first call with no session stays at 0.
        if (fingerprint != credentialFingerprint) {
            credentialGeneration += 1
            credentialFingerprint = fingerprint
        }
        return credentialGeneration
    }

    /**
     * Records the exception, context and revision of an ADD rejected with phone_session_required,
     * for the check after operation rethrows.
     */
    private data class DashboardAddRejection(
        val failure: PhoneAccountException,
        val identity: PhoneAccountContext,
        val revision: Long,
    )
}
