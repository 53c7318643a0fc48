/*
 * Keeps an account's cloud connection state in a StateFlow and changes it through network calls:
 * status refresh, vehicle selection, telemetry setup, disconnect and account deletion. Every
 * public operation runs under one mutex, so the operations are serialized. Each network-backed
 * operation increments an AtomicLong revision before sending, and applies its result only if the
 * revision is still unchanged afterwards. Refresh and selection first publish an interim state
 * (Loading, or Ready with a flag) and then settle on Ready or Error, keeping the earlier snapshot
 * on failure. Coroutine cancellation is rethrown, not turned into Error.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.network.AccountJsonCodec
import com.telnovel.tesla.network.InstallationPublicIdentity
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class NetworkTeslaAccountRepository(
    private val client: TeslaApiExecutor,
    private val installationIdentity: InstallationPublicIdentity
) : TeslaAccountRepository {
    private val mutableState = MutableStateFlow<AccountRepositoryState>(AccountRepositoryState.NotLoaded)
    override val state: StateFlow<AccountRepositoryState> = mutableState.asStateFlow()
    private val mutationMutex = Mutex()
    /**
     * Each request takes the incremented value as its revision; a result is written only while the
     * counter still equals that value.
     */
    private val requestRevision = AtomicLong(0L)
    // Set when the last status refresh reported a deletion that is still in progress.
    private var deletionInProgressOnRefresh = false

    /**
     * Runs a status refresh under the already held lock (refreshLocked, not refresh, to avoid
     * locking the mutex twice), validates the target against the fresh state, and only then calls
     * beforeSend and sends the delete request.
     */
    override suspend fun deleteAccount(
        target: TeslaAccountDeletionTarget,
        retryPendingDeletion: Boolean,
        beforeSend: () -> Unit
    ) {
        require(target.issuer.isNotBlank() && target.subject.isNotBlank())
        mutationMutex.withLock {
            val currentRefresh = refreshLocked(requireLiveCloudKey = false)
            val current = currentRefresh.snapshotOrNull()?.account
            // Identity is compared only when the loaded account carries an issuer or subject; a
            // null authorizationGeneration on the account skips the generation check.
            if (current != null && (!current.teslaIssuer.isNullOrBlank() || !current.teslaSubject.isNullOrBlank())) {
                check(current.teslaIssuer == target.issuer && current.teslaSubject == target.subject &&
                    (current.authorizationGeneration == null || current.authorizationGeneration == target.authorizationGeneration)) { "account_identity_changed" }
            }
            // If the refresh failed, deletion may proceed only as a retry after the server
            // answered 409 account_deletion_in_progress; a Ready account in another status may
            // proceed only as a retry while DISCONNECTED.
            if (currentRefresh !is AccountRepositoryState.Ready) {
                check(retryPendingDeletion && deletionInProgressOnRefresh) { "account_identity_unavailable" }
            } else if (current?.status != AccountStatus.CONNECTED && current?.status != AccountStatus.NEEDS_REAUTHORIZATION) {
                check(retryPendingDeletion && current?.status == AccountStatus.DISCONNECTED) { "account_not_connected" }
            } else {
                // For a connected or reauthorization-needed account, the target must equal the one
                // derived from the account as a whole.
                check(TeslaAccountDeletionTarget.from(current) == target) { "account_identity_changed" }
            }
            // Called only after every check passes, so a rejected deletion never reaches it.
            beforeSend()
            val response = client.execute(TeslaEndpoints.accountDelete, body = JSONObject().put("confirm", true).put("issuer", target.issuer).put("subject", target.subject).toString())
            // A 409 whose body has error tesla_profiles_still_linked gets its own exception; an
            // unparseable body falls through to requireSuccess.
            if (response.statusCode == 409 && runCatching { JSONObject(response.bodyUtf8).optString("error") == "tesla_profiles_still_linked" }.getOrDefault(false)) throw TeslaRepositoryException("tesla_profiles_still_linked")
            response.requireSuccess()
            val payload = JSONObject(response.bodyUtf8)
            // Both fields must be JSON boolean true; a missing field or the string "true" fails
            // the check.
            check(payload.opt("ok") == true && payload.opt("deleted") == true) { "account_deletion_not_confirmed" }
            // Invalidates earlier revisions before publishing the disconnected snapshot.
            requestRevision.incrementAndGet()
            mutableState.value = AccountRepositoryState.Ready(disconnectedAccountSnapshot())
        }
    }

    /**
     * Sends the telemetry setup request for the selected cloud-key vehicle; the state flow is not
     * changed on success.
     */
    override suspend fun configureTelemetry(vin: String, isCurrent: () -> Boolean) {
        mutationMutex.withLock {
            val canonicalVin = requireCanonicalAccountVin(vin)
            val ready = mutableState.value as? AccountRepositoryState.Ready
            val snapshot = ready?.value?.cloudKeyVehicle()
            // Any failed condition throws IllegalStateException before a request, e.g. while a
            // vehicle switch or disconnect is shown, or when telemetryStatus is anything but
            // setup_required.
            check(ready != null && ready.switchingVin == null && !ready.disconnecting && isCurrent() && snapshot != null && snapshot.vin == canonicalVin && snapshot.telemetryStatus == "setup_required")

            val response = client.execute(
                TeslaEndpoints.telemetryConfigure,
                body = "{\"vins\":[\"$canonicalVin\"]}"
            )
            response.requireSuccess()
        }
    }

    override suspend fun refresh(): AccountRepositoryState =
        refresh(requireLiveCloudKey = false)

    override suspend fun refreshCloudKeyStatus(): AccountRepositoryState =
        refresh(requireLiveCloudKey = true)

    private suspend fun refresh(requireLiveCloudKey: Boolean): AccountRepositoryState =
        mutationMutex.withLock {
            refreshLocked(requireLiveCloudKey)
        }

    /**
     * The caller must hold mutationMutex. Loading carries the last snapshot so observers keep
     * showing data during the request.
     */
    private suspend fun refreshLocked(requireLiveCloudKey: Boolean): AccountRepositoryState {
        val revision = requestRevision.incrementAndGet()
        val current = mutableState.value.snapshotOrNull()
        mutableState.value = AccountRepositoryState.Loading(current)
        runCatching {
            val params = buildMap {
                put("device_auth_public_key", installationIdentity.publicKeyBase64Url)
                put("device_auth_key_id", installationIdentity.keyId)
                // Added only on the refreshCloudKeyStatus path.
                if (requireLiveCloudKey) put("require_telemetry_refresh", "1")
                // Sends the currently selected VIN so the status refers to the same vehicle.
                current?.account?.selectedVin?.let { put("vin", it) }
            }
            // Cleared before the request so a thrown execute leaves the flag false.
            deletionInProgressOnRefresh = false
            val response = client.execute(TeslaEndpoints.accountStatus, query = params)
            deletionInProgressOnRefresh = response.statusCode == 409 && runCatching { JSONObject(response.bodyUtf8).optString("error") == "account_deletion_in_progress" }.getOrDefault(false)
            response.decode(AccountJsonCodec::decodeStatus)
        }.onSuccess { payload ->
            // Results of superseded requests are dropped.
            if (requestRevision.get() == revision) mutableState.value = AccountRepositoryState.Ready(payload.toSnapshot())
        }.onFailure { failure ->
            if (failure is CancellationException) throw failure
            // Cancellation has already been rethrown; other failures become Error with the
            // pre-request snapshot and a reason from safeAccountStatusReason.
            if (requestRevision.get() == revision) {
                mutableState.value = AccountRepositoryState.Error(
                    current.withRevokedCommandCapabilityIfUnauthorized(failure),
                    failure.safeAccountStatusReason()
                )
            }
        }
        // Returns whatever the flow holds now, which is this request's result unless its revision
        // was superseded.
        return mutableState.value
    }

    /**
     * Input problems are reported as Error states, not exceptions. For example, with only VIN A in
     * vehicles, selecting B publishes Error(current, "vin_not_in_authorized_account") and sends
     * nothing.
     */
    override suspend fun selectVehicle(vin: String) {
        mutationMutex.withLock {
            val current = mutableState.value.snapshotOrNull()
            val canonicalVin = runCatching { requireCanonicalAccountVin(vin) }.getOrElse { failure ->
                mutableState.value = AccountRepositoryState.Error(current, failure.safeAccountReason())
                return@withLock
            }
            if (current == null) {
                mutableState.value = AccountRepositoryState.Error(null, "account_not_loaded")
                return@withLock
            }
            if (current.vehicles.none { it.vin == canonicalVin }) {
                mutableState.value = AccountRepositoryState.Error(current, "vin_not_in_authorized_account")
                return@withLock
            }
            val revision = requestRevision.incrementAndGet()
            // switchingVin marks the pending change; configureTelemetry refuses to run while it is
            // set.
            mutableState.value = AccountRepositoryState.Ready(current, switchingVin = canonicalVin)
            runCatching {
                val response = client.execute(
                    TeslaEndpoints.accountSelectVehicle,
                    body = """{"vin":"$canonicalVin"}"""
                )
                response.decode(AccountJsonCodec::decodeVehicleSelection)
            }.onSuccess { payload ->
                if (requestRevision.get() == revision) {
                    val snapshot = payload.toSnapshot()
                    // The server's reply must name the requested VIN; otherwise Error keeps the
                    // snapshot from before the switch.
                    if (snapshot.account.selectedVin != canonicalVin)
                        mutableState.value = AccountRepositoryState.Error(current, "selected_vin_mismatch")
                    else mutableState.value = AccountRepositoryState.Ready(snapshot)
                }
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                if (requestRevision.get() == revision) {
                    mutableState.value = AccountRepositoryState.Error(
                        current.withRevokedCommandCapabilityIfUnauthorized(failure),
                        failure.safeAccountReason()
                    )
                }
            }
        }
    }

    /**
     * Without a loaded snapshot the interim state is Loading(null) rather than Ready with
     * disconnecting set.
     */
    override suspend fun disconnect() {
        mutationMutex.withLock {
            val current = mutableState.value.snapshotOrNull()
            val revision = requestRevision.incrementAndGet()
            mutableState.value = current?.let {
                AccountRepositoryState.Ready(it, disconnecting = true)
            } ?: AccountRepositoryState.Loading(null)
            runCatching {
                client.execute(
                    TeslaEndpoints.accountDisconnect,
                    body = "{}"
                ).requireSuccess()
            }.onSuccess {
                if (requestRevision.get() == revision) {
                    // On success the state becomes a disconnected snapshot without reading the
                    // response body.
                    mutableState.value = AccountRepositoryState.Ready(disconnectedAccountSnapshot())
                }
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                if (requestRevision.get() == revision) {
                    mutableState.value = AccountRepositoryState.Error(
                        current.withRevokedCommandCapabilityIfUnauthorized(failure),
                        failure.safeAccountReason()
                    )
                }
            }
        }
    }
}
