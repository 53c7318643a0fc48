/*
 * Tracks membership for a vehicle or account scope by merging two sources: the account's own
 * membership and the membership tied to a vehicle VIN, loaded concurrently. Each refresh bumps a
 * revision under the mutex and clears stored results when the scope changes. A load result is
 * applied only if the scope and revision still match, so replies from older refreshes are dropped.
 * publishMembership rebuilds both state flows with expiry judged on server-adjusted time, and it
 * schedules a timer to republish when the earliest active membership runs out. The purchase calls
 * throw, and vehicle activation returns a fixed REQUIRED result.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MembershipActivationResult
import com.telnovel.tesla.model.MembershipProduct
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.network.CoreEndpoints
import com.telnovel.tesla.network.InstallationPublicIdentity
import com.telnovel.tesla.network.MembershipJsonCodec
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Only ACTIVE and TRIAL grant access; any other state, EXPIRED included, does not.
 */
private val MembershipSnapshot.hasAccess: Boolean
    get() = state == MembershipState.ACTIVE || state == MembershipState.TRIAL

internal class NetworkMembershipRepository(
    private val client: TeslaApiExecutor,
    private val coreClient: TeslaApiExecutor,
    private val installationIdentity: InstallationPublicIdentity,
    private val expiryScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val now: () -> Instant = Instant::now,
    private val confirmedOwnerCache: ConfirmedVinMembershipCache? = null,
) : MembershipRepository {
    private val mutableMembership = MutableStateFlow(MembershipSnapshot())
    override val membership: StateFlow<MembershipSnapshot> = mutableMembership.asStateFlow()
    /**
     * Profile view that leaves out the VIN source once it is denied, and also carries whether the
     * VIN source has answered.
     */
    private val mutableProfileMembership =
        MutableStateFlow(ProfileMembershipLive(MembershipSnapshot(), false))
    override val profileLiveMembership: StateFlow<ProfileMembershipLive> =
        mutableProfileMembership.asStateFlow()
    /**
     * Stays empty, because nothing in this class emits products.
     */
    override val products: StateFlow<List<MembershipProduct>> = MutableStateFlow(emptyList<MembershipProduct>()).asStateFlow()
    /**
     * Guards session, revision, both confirmations, the denial flag and expiryJob; every
     * publishMembership call runs while it is held.
     */
    private val mutex = Mutex()
    private var session: MembershipScope? = null
    /**
     * Incremented on every refresh; each load compares the value it captured against this to
     * detect that it is stale.
     */
    private var revision: Long = 0
    private var accountMembership: ConfirmedMembership? = null
    private var vinMembership: ConfirmedMembership? = null
    /**
     * Set when a VIN load fails with a reason code that denies vehicle settings access; cleared by
     * a scope change or a successful VIN load.
     */
    private var vinDeniedForProfile = false
    private var expiryJob: Job? = null

    override suspend fun refresh(sessionKey: SessionKey?) {
        // A null key resets the scope and publishes defaults without loading anything.
        sessionKey?.requireSession()
        refresh(sessionKey?.let { MembershipScope(vehicle = it) })
    }

    override suspend fun refreshAccount(accountKey: AccountMembershipKey) {
        refresh(MembershipScope(account = accountKey))
    }

    private suspend fun refresh(scope: MembershipScope?) {
        val requestRevision = mutex.withLock {
            revision += 1
            // For the same scope, the stored results are kept, so published values stay until the
            // new loads land; a null scope always resets.
            if (scope != session || scope == null) {
                session = scope
                accountMembership = null
                vinMembership = null
                vinDeniedForProfile = false
            }
            publishMembership()
            revision
        }
        if (scope == null) {
            return
        }
        // A cache access is begun only for a vehicle scope with a cache supplied; the handle later
        // lets the VIN load's outcome be remembered or refused.
        val vehicleProfileAccess = scope.vehicle?.let { confirmedOwnerCache?.begin(it) }
        // Both sources load concurrently and this returns once both finish; their errors are
        // handled inside refreshSource.
        coroutineScope {
            launch {
                refreshSource(
                    scope = scope,
                    requestRevision = requestRevision,
                    vehicle = false,
                ) {
                    getMyMembershipSnapshot(
                        client = client,
                    )
                }
            }
            launch {
                refreshSource(
                    scope = scope,
                    requestRevision = requestRevision,
                    vehicle = true,
                    profileAccess = vehicleProfileAccess,
                ) {
                    getMembershipSnapshotForVin(coreClient, scope.vehicle!!.vin)
                }
            }
        }
    }

    private suspend fun refreshSource(
        scope: MembershipScope,
        requestRevision: Long,
        vehicle: Boolean,
        profileAccess: ConfirmedVinMembershipCache.Access? = null,
        load: suspend () -> MembershipSnapshot,
    ) {
        // Cancellation is rethrown so the coroutine still stops; no other load error leaves this
        // method.
        val snapshot = try {
            load()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failed account load leaves the earlier state untouched.
            if (!vehicle) {
                return
            }
            val reasonCode = (error as? TeslaRepositoryException)?.reasonCode
            // Only a reason code that denies vehicle settings access marks the profile denied;
            // other VIN errors are ignored.
            if (!reasonCode.deniesVehicleSettingsAccess()) {
                return
            }
            mutex.withLock {
                // Applied only if no newer refresh or scope change has happened since this load
                // began.
                if (session == scope && revision == requestRevision) {
                    vinDeniedForProfile = true
                    publishMembership()
                    profileAccess?.let { confirmedOwnerCache?.refuse(it) }
                }
            }
            return
        }
        // For example, with the local clock at t and a server time of t plus 5 s, the offset is +5
        // s; a missing serverTime gives zero.
        val receivedAt = now()
        // Offset between the local clock and the server clock at the time of the response.
        val confirmation = ConfirmedMembership(
            snapshot = snapshot,
            serverOffset = Duration.between(receivedAt, snapshot.serverTime ?: receivedAt),
        )
        mutex.withLock {
            if (session != scope || revision != requestRevision) {
                return
            }
            if (vehicle) {
                vinMembership = confirmation
                // A successful VIN load clears any earlier denial.
                vinDeniedForProfile = false
            } else {
                accountMembership = confirmation
            }
            publishMembership()
            profileAccess?.let { confirmedOwnerCache?.remember(it, snapshot, confirmation.serverOffset) }
        }
    }

    /**
     * Evaluates both confirmations at the current moment, publishes the combined and profile
     * views, then replaces the expiry timer.
     */
    private fun publishMembership() {
        val moment = now()
        val currentAccount = accountMembership?.at(moment)
        val currentVehicle = vinMembership?.at(moment)
        mutableMembership.value = selectMembership(currentAccount, currentVehicle)
        // The second field becomes true once the VIN source has either succeeded or been denied.
        mutableProfileMembership.value = ProfileMembershipLive(
            selectMembership(currentAccount, currentVehicle.takeUnless { vinDeniedForProfile }),
            vinMembership != null || vinDeniedForProfile,
            session?.vehicle,
        )

        // The old timer is cancelled first, so at most one timer is pending.
        expiryJob?.cancel()
        val currentActive = listOfNotNull(accountMembership, vinMembership)
            .filter { it.at(moment).hasAccess }
        // The delay is expiry minus the estimated server time; an expiry 60 s after it gives 60000
        // ms. The value is never negative, because at() already marks past expiries EXPIRED and
        // those sources are filtered out.
        val nearestExpiryMillis = currentActive
            .mapNotNull { active ->
                active.snapshot.expiresAt?.let { expiresAt ->
                    Duration.between(
                        moment.plus(active.serverOffset),
                        expiresAt,
                    ).toMillis()
                }
            }
            .minOrNull()
        // Republish once the earliest active membership runs out.
        expiryJob = nearestExpiryMillis?.let { delayMillis ->
            expiryScope.launch {
                delay(delayMillis)
                // The timer runs outside any refresh, so it takes the lock itself; republishing
                // marks the expired source EXPIRED and schedules the next timer.
                mutex.withLock { publishMembership() }
            }
        }
    }

    /**
     * Priority goes account with access, then vehicle with access, then an EXPIRED vehicle, then
     * whichever snapshot exists, else a default; for example, an EXPIRED account with a TRIAL
     * vehicle yields the vehicle.
     */
    private fun selectMembership(
        current: MembershipSnapshot?,
        vehicle: MembershipSnapshot?,
    ): MembershipSnapshot {
        val selected = when {
            current?.hasAccess == true -> current
            vehicle?.hasAccess == true -> vehicle
            vehicle?.state == MembershipState.EXPIRED -> vehicle
            current != null -> current
            vehicle != null -> vehicle
            else -> MembershipSnapshot()
        }
        // The account's userId wins whenever an account snapshot exists.
        return selected.copy(userId = current?.userId ?: selected.userId)
    }

    override suspend fun purchase(productId: String) {
        throw TeslaRepositoryException("google_play_billing_not_connected")
    }

    override suspend fun restorePurchases() {
        throw TeslaRepositoryException("google_play_billing_not_connected")
    }

    override suspend fun syncPurchaseWithServer(purchaseToken: String) {
        throw TeslaRepositoryException("google_play_billing_not_connected")
    }

    override suspend fun activateVehicle(sessionKey: SessionKey): MembershipActivationResult =
        MembershipActivationResult(
            MembershipState.REQUIRED,
            sessionKey.vin,
            null,
            "membership_activation_not_connected",
        )

    /**
     * Equality of this scope decides whether a refresh clears the stored results.
     */
    private data class MembershipScope(
        val vehicle: SessionKey? = null,
        val account: AccountMembershipKey? = null,
    )

    private data class ConfirmedMembership(
        val snapshot: MembershipSnapshot,
        val serverOffset: Duration,
    ) {
        // Only snapshots that grant access and have an expiry can turn EXPIRED; an expiry exactly
        // equal to the server time counts as expired.
        fun at(currentTime: Instant): MembershipSnapshot {
            if (!snapshot.hasAccess) return snapshot
            val serverTime = currentTime.plus(serverOffset)
            val expiresAt = snapshot.expiresAt ?: return snapshot
            return if (!expiresAt.isAfter(serverTime)) {
                snapshot.copy(state = MembershipState.EXPIRED)
            } else {
                snapshot
            }
        }
    }
}

/**
 * Loads the account's own membership through the main client.
 */
private suspend fun getMyMembershipSnapshot(client: TeslaApiExecutor): MembershipSnapshot =
    client.execute(TeslaEndpoints.membershipStatus).decode { MembershipJsonCodec.decode(it) }

/**
 * Loads the VIN's membership through the core client.
 */
private suspend fun getMembershipSnapshotForVin(client: TeslaApiExecutor, vin: String): MembershipSnapshot =
    client.execute(CoreEndpoints.VINInfo, mapOf("vin" to vin)).decode { MembershipJsonCodec.decodeVINInfo(it) }
