/*
 * Recovers the cloud key of the current account's vehicle. start reads the recovery status, and
 * then either opens the vehicle's pairing URL or goes straight to resume. resume runs verify,
 * which polls the repository with retry delays until the status is active or the delays run out.
 * startAfterOAuth refreshes the status for a pending OAuth handoff and passes to start when
 * takeForLaunch allows it. The identity key pins the target, the generation counter marks older
 * work as stale, and runningGeneration blocks overlapping runs; nothing starts until
 * setForeground(true) has been called.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AppDiagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class CloudKeyRecoveryController(
    private val repository: TeslaAccountRepository,
    private val environment: String,
    val oauthHandoff: OAuthCloudKeyHandoff? = null,
    private val onStatusChecked: () -> Unit = {},
    private val onOAuthTeslaOpened: (String) -> Unit = {},
    private val pageIsCurrent: () -> Boolean = { true },
) {
    private val mutableState = MutableStateFlow(CloudKeyRecoveryState())
    val state: StateFlow<CloudKeyRecoveryState> = mutableState.asStateFlow()
    val accounts = repository.state
    // Holds the target key while a recovery is in progress. start sets it and cancel clears it, so
    // a non-null value means later start calls resume instead.
    private var identity: String? = null
    private var foreground = false
    private var refreshOnCompletion = false
    // Holds the generation captured when a status run began, and is null when idle. While it is
    // set, start and startAfterOAuth return at once.
    private var runningGeneration: Long? = null
    // Kept as a flow so that verify can suspend until the value changes, instead of only reading
    // it.
    private val generation = MutableStateFlow(0L)

    fun actionStatus(): String? = snapshot()?.cloudKeyRecoveryStatus()

    fun synchronize() {
        // Does nothing unless a recovery is in progress; it cancels when the account or vehicle
        // key has changed or the page is no longer shown.
        if (identity != null && (identity(snapshot()) != identity || !pageIsCurrent())) {
            cancel()
        }
    }

    fun setForeground(value: Boolean) {
        if (foreground == value) return
        foreground = value
        // Only leaving the foreground bumps the generation, which stops running loops; coming back
        // does not restart anything by itself.
        if (!value) generation.value++
    }

    fun cancel() {
        generation.value++
        identity = null
        refreshOnCompletion = false
        // Leaves busy true while a run is still unwinding; that run's finishRunning clears it
        // later.
        mutableState.value = CloudKeyRecoveryState(busy = runningGeneration != null)
    }

    fun leave() {
        foreground = false
        cancel()
    }

    // Returns null while disconnecting or switching vehicles, so identity checks fail and recovery
    // cancels; Loading and Error fall back to the previous snapshot.
    private fun snapshot(): AccountRepositorySnapshot? = when (val current = accounts.value) {
        is AccountRepositoryState.Ready ->
            current.value.takeUnless { current.disconnecting || current.switchingVin != null }
        is AccountRepositoryState.Loading -> current.previous
        is AccountRepositoryState.Error -> current.previous
        else -> null
    }

    // Identifies the recovery target: environment, Tesla account, vehicle and authorization generation.
    private fun identity(snapshot: AccountRepositorySnapshot?): String? {
        val account = snapshot?.account ?: return null
        val vehicle = snapshot.cloudKeyVehicle() ?: return null
        // Returns null when issuer or subject is blank, so start does nothing. A change in
        // authorizationGeneration gives a new key, which makes synchronize cancel the recovery.
        return if (account.teslaIssuer.isNullOrBlank() || account.teslaSubject.isNullOrBlank()) null
        else listOf(
            environment,
            account.teslaIssuer,
            account.teslaSubject,
            vehicle.vin,
            account.authorizationGeneration,
        ).joinToString("|")
    }

    private fun finishRunning() {
        runningGeneration = null
        mutableState.value = mutableState.value.copy(busy = false)
    }

    private fun isCurrentRequest(
        startGeneration: Long,
        handoff: OAuthCloudKeyHandoff,
        request: OAuthCloudKeyRequest,
    ): Boolean =
        foreground && pageIsCurrent() && generation.value == startGeneration && handoff.pending.value == request

    suspend fun startAfterOAuth(openTesla: (String) -> Unit) {
        if (!foreground || !pageIsCurrent() || runningGeneration != null || state.value.busy) return
        val handoff = oauthHandoff ?: return
        val request = handoff.pending.value ?: return
        val ready = accounts.value as? AccountRepositoryState.Ready ?: return
        if (ready.disconnecting || ready.switchingVin != null) return
        // A pending handoff for a different account is dropped rather than left pending.
        if (!handoff.matches(ready.value)) {
            handoff.cancel("identity_changed")
            return
        }
        val expectedVin = ready.value.cloudKeyVehicle()?.vin ?: return
        val startGeneration = generation.value
        runningGeneration = startGeneration
        mutableState.value = mutableState.value.copy(busy = true, error = null)
        val launch = try {
            AppDiagnostics.i("MaodouCloudKey", "stage=oauth_status_refresh")
            val refreshed = readStatus()
            // After readStatus suspends, the request must still be current: same generation, still
            // in the foreground, same pending request, and the snapshot still matches the handoff
            // with the same VIN.
            if (!isCurrentRequest(startGeneration, handoff, request) ||
                snapshot().let { it == null || !handoff.matches(it) || it.cloudKeyVehicle()?.vin != expectedVin }
            ) {
                AppDiagnostics.i("MaodouCloudKey", "stage=oauth_status_stale")
                return
            }
            handoff.takeForLaunch(refreshed)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failure for a request that is no longer current is dropped without an error.
            if (isCurrentRequest(startGeneration, handoff, request)) {
                AppDiagnostics.w("MaodouCloudKey", "stage=oauth_status_failed")
                handoff.cancel("status_failed")
                mutableState.value = mutableState.value.copy(error = "查询车辆状态失败，请重试")
            }
            false
        } finally {
            // Also runs on the early return above, so busy is always cleared.
            finishRunning()
        }
        if (!launch) {
            // onStatusChecked fires only when the handoff finished cleanly: nothing pending and no
            // error.
            if (handoff.pending.value == null && mutableState.value.error == null && pageIsCurrent()) {
                onStatusChecked()
            }
            return
        }
        AppDiagnostics.i("MaodouCloudKey", "stage=oauth_handoff")
        // Runs after finishRunning has cleared runningGeneration, so the guard in start lets it
        // through.
        start { address ->
            openTesla(address)
            onOAuthTeslaOpened(request.requestId)
        }
    }

    suspend fun start(openTesla: (String) -> Unit) {
        if (!foreground || !pageIsCurrent() || runningGeneration != null || state.value.busy) return
        if (identity != null) return resume()
        val snapshot = snapshot() ?: return
        val vehicle = snapshot.cloudKeyVehicle() ?: return
        val initialIdentity = identity(snapshot) ?: return
        val status = snapshot.cloudKeyRecoveryStatus()
        // Only these two statuses start a recovery; any other status leaves the state untouched.
        if (status != "pairing_required" && status != "setup_required") return
        identity = initialIdentity
        mutableState.value = CloudKeyRecoveryState(true)
        // For setup_required the Tesla app is not opened and polling starts right away.
        if (status != "pairing_required") return resume()
        val address = vehicle.pairingUrl.orEmpty()
        fun fail() {
            cancel()
            mutableState.value = mutableState.value.copy(error = "无法打开 Tesla App")
        }
        // A missing pairingUrl becomes an empty string and is then validated; on failure, fail
        // cancels and sets an error message.
        if (!validTeslaCloudKeyURL(address)) return fail()
        mutableState.value = CloudKeyRecoveryState(true, true)
        try {
            openTesla(address)
        } catch (_: Exception) {
            fail()
        }
    }

    suspend fun retryTesla(openTesla: (String) -> Unit) {
        synchronize()
        // Allowed only after verify ran out of delays while pairing was still required, which sets
        // canRetryTesla.
        if (!foreground || !pageIsCurrent() || !state.value.canRetryTesla || state.value.busy) return
        val ready = accounts.value as? AccountRepositoryState.Ready ?: return
        if (ready.value.cloudKeyRecoveryStatus() != "pairing_required") return
        // Clears identity so that start begins again and opens the app, instead of resuming.
        cancel()
        start(openTesla)
    }

    suspend fun resume() {
        synchronize()
        val currentIdentity = identity ?: return
        if (!foreground || !pageIsCurrent()) return
        val currentGeneration = generation.value
        if (runningGeneration != null) {
            // A run from an older generation is flagged for a re-run once it finishes; a run in
            // the same generation is already valid, so nothing is flagged.
            if (runningGeneration != currentGeneration) refreshOnCompletion = true
            return
        }
        runningGeneration = currentGeneration
        mutableState.value = CloudKeyRecoveryState(true, true)
        try {
            verify(currentIdentity, currentGeneration)
        } finally {
            finishRunning()
            val refresh = refreshOnCompletion
            refreshOnCompletion = false
            // Re-runs only when the recovery target is unchanged, so a cancel during the run stops
            // the chain.
            if (refresh && foreground && identity == currentIdentity) resume()
        }
    }

    private suspend fun readStatus(): AccountRepositorySnapshot {
        val status = repository.refreshCloudKeyStatus()
        val ready = status as? AccountRepositoryState.Ready
            ?: throw IllegalStateException("查询车辆状态失败，请重试")
        // A repository that is in transition counts as a failed read, which verify turns into a
        // null snapshot.
        if (ready.disconnecting || ready.switchingVin != null) throw IllegalStateException("Check failed.")
        return ready.value
    }

    private suspend fun verify(identity: String, generation: Long) {
        var attempt = 0
        var reported = false
        var setupStarted = false
        // Checked again after every suspension, because foreground, page, generation or account
        // may change while suspended.
        fun current() =
            foreground && pageIsCurrent() && this.generation.value == generation && this@CloudKeyRecoveryController.identity == identity &&
                identity(snapshot()) == identity
        while (true) {
            if (!current()) return
            val snapshot = try {
                val refreshed = readStatus()
                if (!current()) return
                if (identity(refreshed) != identity) return cancel()
                val vehicle = refreshed.cloudKeyVehicle() ?: return
                // Telemetry setup is attempted at most once per verify call, and the status is
                // read again afterwards.
                if (!setupStarted && vehicle.telemetryStatus == "setup_required") {
                    setupStarted = true
                    repository.configureTelemetry(vehicle.vin, ::current)
                    if (!current()) return
                    readStatus()
                } else refreshed
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any failure gives a null snapshot, which still uses up a retry slot.
                null
            }
            if (!current()) return
            val status = snapshot?.cloudKeyRecoveryStatus()
            snapshot?.let {
                if (identity(it) != identity) return cancel()
                // An active status cancels, which clears identity and ends recovery; busy stays
                // true until resume's finally.
                if (status == "active") cancel()
                if (!reported) {
                    reported = true
                    onStatusChecked()
                }
                if (status == "active" || !current()) return
            }
            // attempt indexes the retry delays, so with three delays the status is read four
            // times. At the end, an error is set only if the last read failed.
            val delayMillis = CloudKeyRetryDelays.getOrNull(attempt)
            if (delayMillis == null) {
                mutableState.value = mutableState.value.copy(
                    error = if (snapshot == null) "查询车辆状态失败，请重试" else null,
                    canRetryTesla = status == "pairing_required",
                )
                return
            }
            // Waits for the retry delay, ending early when the generation changes.
            withTimeoutOrNull(delayMillis) { this@CloudKeyRecoveryController.generation.first { it != generation } }
            // Counts the attempt even when the wait ended early; the next loop's current() check
            // then returns.
            attempt++
        }
    }
}
