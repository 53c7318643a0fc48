/*
 * Decides when the phone session user's Tesla profiles should be pulled from the server, and runs
 * that pull with retries. teslaProfileRecoveryRequests emits a user id and session generation pair
 * only while a Tesla brand is chosen and no login or vehicle route is on the stack.
 * TeslaProfileRecovery.restore returns a Long? delay, the same shape restoreTeslaProfilesWithRetry
 * loops on. completePhoneLoginAfterProfileRecovery checks session ownership before, during and
 * after a restore.
 */
package com.telnovel.tesla.app

import android.app.Application
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.network.PhoneAccountException
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.collect

/**
 * Fixed wait of 30 seconds that restore returns after a retryable failure.
 */
private const val TeslaProfileRecoveryRetryMillis = 30_000L

/**
 * True if any route is part of login, vehicle authorization or vehicle selection;
 * VehicleManagement is matched by equality, the others by type.
 */
internal fun List<AppRoute>.blocksTeslaProfileRecovery(): Boolean = any { route ->
    route is AppRoute.PhoneLogin ||
        route is AppRoute.VehicleAuthorization ||
        route is AppRoute.TeslaOAuthCallback ||
        route == AppRoute.VehicleManagement ||
        route is AppRoute.VehiclePicker
}

internal fun teslaProfileRecoveryRequests(
    brands: Flow<VehicleBrandSelection?>,
    phone: Flow<PhoneAccountSnapshot>,
    routes: Flow<List<AppRoute>>,
): Flow<Pair<String, Long>?> {
    // Route changes that keep the blocked state the same do not re-run the combine.
    val authBlocked = routes.map { it.blocksTeslaProfileRecovery() }.distinctUntilChanged()
    return combine(brands, phone, authBlocked) { brand, phoneSession, blocked ->
        val userId = phoneSession.userId
        // Example: user u1 at generation 3 with Tesla chosen and no blocking route gives (u1, 3);
        // pushing the phone login route gives null, and the outer distinctUntilChanged drops
        // repeated pairs.
        if (userId != null && brand != null && brand.isTesla && !blocked) {
            userId to phoneSession.sessionGeneration
        } else {
            null
        }
    }.distinctUntilChanged()
}

// restore returns the delay before the next attempt, or null once no retry is needed.
internal suspend fun restoreTeslaProfilesWithRetry(
    restore: suspend () -> Long?,
) {
    // Restore runs at least once, and each non-null result is waited out before the next call,
    // until restore returns null or the coroutine is cancelled.
    var retryMillis = restore()
    while (retryMillis != null) {
        delay(retryMillis)
        retryMillis = restore()
    }
}

internal suspend fun completePhoneLoginAfterProfileRecovery(
    verifiedSession: PhoneAccountSnapshot,
    currentSession: () -> PhoneAccountSnapshot,
    ownsPresentation: () -> Boolean,
    restore: suspend (isCurrent: () -> Boolean) -> Unit,
): Boolean {
    // Ownership is checked before restore, handed to restore as isCurrent, and checked again
    // afterwards, so a logout, new generation or lost presentation during restore yields false.
    val userId = verifiedSession.userId ?: return false
    if (!verifiedSession.loggedIn || !currentSession.stillOwnsLogin(ownsPresentation, userId, verifiedSession)) {
        return false
    }
    restore {
        currentSession.stillOwnsLogin(ownsPresentation, userId, verifiedSession)
    }
    return currentSession.stillOwnsLogin(ownsPresentation, userId, verifiedSession)
}

private fun (() -> PhoneAccountSnapshot).stillOwnsLogin(
    ownsPresentation: () -> Boolean,
    userId: String,
    verifiedSession: PhoneAccountSnapshot,
): Boolean {
    // Holds only if presentation is still owned and the current snapshot is logged in, has the
    // same user and generation, and expires after now; a null expiresAt fails.
    val current = invoke()
    return ownsPresentation() &&
        current.loggedIn &&
        current.userId == userId &&
        current.sessionGeneration == verifiedSession.sessionGeneration &&
        current.expiresAt?.isAfter(Instant.now()) == true
}

internal fun Exception.isRetryableTeslaProfileRecoveryFailure(): Boolean = when (this) {
    is IOException -> true
    is PhoneAccountException -> when (statusCode) {
        // Timeout, rate limit and server errors count as transient; other codes and non-IO
        // exceptions stop recovery without retry.
        408, 429, in 500..599 -> true
        else -> false
    }
    else -> false
}

/**
 * Brings the local Tesla profiles of the phone session user in line with the profiles the server
 * knows. restore returns the delay before the next attempt, or null once no retry is needed.
 */
internal class TeslaProfileRecovery(private val application: Application) {
    suspend fun restore(graph: MainAppDependencies, ownsPresentation: () -> Boolean): Long? {
        if (!ownsPresentation()) return null
        val runtime = PhoneAccountRuntime.current(application)
        val userId = runtime.sessionUserId() ?: return null
        val serverIds = try {
            runtime.repository.teslaProfiles(userId).toSet()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return if (error.isRetryableTeslaProfileRecoveryFailure()) TeslaProfileRecoveryRetryMillis else null
        }
        // Checked again because the network call may suspend while presentation moves elsewhere.
        if (!ownsPresentation()) return null
        val directory = TeslaAuthorizationProfiles.directory(application)
        directory.mergeRestored(userId, emptyList(), serverIds, directory.activeSlot(userId))
        // The account repository is refreshed only when the graph was built for the now active
        // slot, and refresh failures are ignored.
        if (directory.isActiveSlot(userId, graph.teslaProfileSlot)) runCatching { graph.accountRepository.refresh() }
        return null
    }
}

/**
 * Reloads the activity's graph whenever the active Tesla profile slot of the phone session no
 * longer is the slot the graph was built for.
 */
internal suspend fun observeTeslaProfileChanges(
    brandSelection: Flow<VehicleBrandSelection?>,
    phoneState: Flow<PhoneAccountSnapshot>,
    authorizationRevision: Flow<Long>,
    slotProfile: String,
    activeSlot: () -> String,
    refreshLocal: () -> Unit,
    reloadForPhoneSession: suspend () -> Unit,
) {
    refreshLocal()
    combine(brandSelection, phoneState, authorizationRevision) { brand, phone, revision ->
        Triple(brand?.isTesla == true, phone.userId to phone.sessionGeneration, revision)
    }.distinctUntilChanged().collect { (tesla, _, _) ->
        if (tesla && activeSlot() != slotProfile) reloadForPhoneSession()
    }
}
