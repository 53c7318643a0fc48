/*
 * Loads, caches and updates one vehicle's settings and publishes the outcome as a
 * VehicleSettingsState flow. refresh and update run one at a time under a mutex and both finish in
 * requestSettings, which decodes the response and records a Confirmed snapshot. Each request
 * captures a revision from requestRevision together with an Authorization, and isCurrent checks
 * both again after every suspension point, so stale work writes nothing. With a
 * ConfirmedVehicleSettingsCache, authorization needs a verified owner whose session and selected
 * VIN match; without one, a SessionGenerationGate decides instead.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleSettingsSnapshot
import com.telnovel.tesla.model.VehicleSettingsState
import com.telnovel.tesla.network.HttpResponse
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import com.telnovel.tesla.network.VehicleSettingsJsonCodec
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class NetworkVehicleSettingsRepository(
    private val client: TeslaApiExecutor,
    private val cache: ConfirmedVehicleSettingsCache? = null,
    private val verifiedOwner: () -> TripHistoryCacheOwner? = { null },
    private val canShowUnverifiedSettings: (String?) -> Boolean = { false },
) : VehicleSettingsRepository {
    // Starts as NotLoaded and is reset to NotLoaded by clearAuthorization.
    private val mutableState = MutableStateFlow<VehicleSettingsState>(VehicleSettingsState.NotLoaded)
    override val state: StateFlow<VehicleSettingsState> = mutableState.asStateFlow()
    // Compared by data-class equality, so a new owner or cache access makes any earlier Confirmed
    // or in-flight request stale.
    internal data class Authorization(
        val session: SessionKey,
        val owner: TripHistoryCacheOwner?,
        val access: ConfirmedVehicleSettingsCache.Access?,
    )

    // writable is true only after a successful response, or after a failed update that kept its
    // previous snapshot; update refuses snapshots where it is false.
    private data class Confirmed(
        val authorization: Authorization,
        val settings: VehicleSettingsSnapshot,
        val writable: Boolean,
    )

    @Volatile private var confirmed: Confirmed? = null
    private val generationGate = SessionGenerationGate()
    // Serialises refresh and update so they cannot run requests at the same time.
    private val updateMutex = Mutex()
    // Bumped on every request; responses for an older revision are dropped.
    private val requestRevision = AtomicLong()
    // Returns the confirmed snapshot only while the session still authorizes to the exact
    // Authorization it was stored under, writable or not.
    override fun confirmedSettings(sessionKey: SessionKey): VehicleSettingsSnapshot? =
        currentAuthorization(sessionKey)?.let { current ->
            confirmed?.takeIf { it.authorization == current }?.settings
        }

    // Publishes cached or previously confirmed settings as Loading (null reason) or Error without
    // contacting the vehicle, and returns false whenever the cache, the reason check or a newer
    // request blocks it.
    override suspend fun showUnverifiedSettings(
        reason: String?,
        previousOwner: TripHistoryCacheOwner?,
    ): Boolean {
        val cache = this.cache
        if (cache == null) return false
        if (!canShowUnverifiedSettings(reason)) return false
        // Taking a revision here makes any refresh or update still in flight drop its result.
        val revision = requestRevision.incrementAndGet()
        val access = cache.begin() ?: return false
        var current = confirmed
        // The in-memory snapshot is reused only if it belongs to previousOwner and the same cache
        // access; otherwise the cache is read instead.
        if (current == null || previousOwner == null) {
            current = null
        } else if (current.authorization.owner != previousOwner) {
            current = null
        } else if (current.authorization.access != access) {
            current = null
        }
        // Unverified settings may be shown but not edited until a fresh response confirms them.
        if (current != null) {
            confirmed = current.copy(writable = false)
        }
        val cached = if (current != null) null else cache.read(access, previousOwner)
        // cache.read can suspend, so every condition is checked again before state is published.
        if (requestRevision.get() != revision) return false
        if (!canShowUnverifiedSettings(reason)) return false
        if (!cache.isCurrent(access)) return false
        val previous = current?.settings ?: cached?.settings
        val ownerVin = current?.authorization?.session?.vin ?: cached?.owner?.session?.vin
        mutableState.value = if (reason == null) {
            VehicleSettingsState.Loading(
                previous = previous,
                cachedVin = ownerVin,
            )
        } else {
            VehicleSettingsState.Error(
                previous = previous,
                reasonCode = reason,
                cachedVin = ownerVin,
            )
        }
        return true
    }

    override suspend fun cachedSettings(owner: TripHistoryCacheOwner?): VehicleSettingsSnapshot? {
        val cache = this.cache ?: return null
        val access = cache.begin() ?: return null
        return cache.read(access, owner)?.settings
    }

    override suspend fun forgetColdSelection() {
        val cache = this.cache ?: return
        val access = cache.begin() ?: return
        cache.forgetSelection(access)
    }

    // Bumping the revision makes every pending isCurrent check fail, so in-flight responses are
    // discarded.
    override fun clearAuthorization() {
        requestRevision.incrementAndGet()
        confirmed = null
        mutableState.value = VehicleSettingsState.NotLoaded
    }

    override fun invalidateConfirmedSettings() {
        clearAuthorization()
        cache?.invalidate()
    }

    // Shows the last known settings as Loading, then fetches from the vehicle, replacing state
    // only if this request is still current.
    override suspend fun refresh(sessionKey: SessionKey): Unit = updateMutex.withLock {
        sessionKey.requireSession()
        // Without a cache, the refresh goes ahead only when the gate advances for this key; with a
        // cache, the owner check in currentAuthorization takes its place.
        if (cache == null && !generationGate.advance(sessionKey)) return
        val authorization = currentAuthorization(sessionKey) ?: return
        val revision = requestRevision.incrementAndGet()
        val last = confirmed?.takeIf { it.authorization == authorization }?.settings
        val confirmedSnapshot = cache?.let { store ->
            val owner = authorization.owner
            val access = authorization.access
            if (owner == null || access == null) return@let null
            // Reconciliation gets isCurrent as a callback so it can stop once this request goes
            // stale.
            store.reconcile(access, owner) { isCurrent(authorization, revision) }
            store.read(access, owner)?.settings
        }
        if (!isCurrent(authorization, revision)) return
        val previous = last ?: confirmedSnapshot
        // Set non-writable so update cannot run on this snapshot until the fetch succeeds.
        confirmed = previous?.let { Confirmed(authorization, it, writable = false) }
        mutableState.value = VehicleSettingsState.Loading(previous = previous)
        requestSettings(authorization, revision, previous) {
            client.execute(TeslaEndpoints.vehicleSettings, mapOf("vin" to sessionKey.vin))
        }
    }
    // Applies transform to the writable confirmed snapshot, shows the result at once as Ready with
    // the changed fields, and sends only those fields; it throws if the session is not authorized
    // or nothing writable is loaded.
    @Throws(TeslaRepositoryException::class)
    override suspend fun update(sessionKey: SessionKey, transform: (VehicleSettingsSnapshot) -> VehicleSettingsSnapshot): Unit = updateMutex.withLock {
        sessionKey.requireSession()
        val authorization = currentAuthorization(sessionKey) ?: throw TeslaRepositoryException("settings_not_authorized")
        val current = confirmed
            ?.takeIf { it.authorization == authorization && it.writable }
            ?.settings
            ?: throw TeslaRepositoryException("settings_not_loaded")
        val transformed = transform(current)
        val fields = changedSettingFields(current, transformed)
        // An unchanged transform sends no request and keeps the current revision.
        if (fields.isEmpty()) return
        val revision = requestRevision.incrementAndGet()
        mutableState.value = VehicleSettingsState.Ready(transformed, fields)
        requestSettings(authorization, revision, current, update = true) {
            client.execute(
                TeslaEndpoints.vehicleSettingsUpdate,
                body = JSONObject()
                    .put("vin", sessionKey.vin)
                    .apply {
                        if ("has_etc" in fields) put("has_etc", transformed.hasEtc)
                        if ("trip_recording_enabled" in fields) put("trip_recording_enabled", transformed.tripRecordingEnabled)
                        if ("trip_place_names_enabled" in fields) put("trip_place_names_enabled", transformed.tripPlaceNamesEnabled)
                    }
                    .toString(),
            )
        }
    }
    // Without a cache, authorization depends only on the generation gate; with a cache it needs a
    // verified owner for this session and VIN plus a cache access from begin.
    private fun currentAuthorization(session: SessionKey): Authorization? {
        val store = cache ?: return Authorization(session, owner = null, access = null).takeIf {
            generationGate.accepts(session)
        }
        val owner = verifiedOwner()?.takeIf { it.session == session && it.selectedVin == session.vin }
            ?: return null
        val access = store.begin() ?: return null
        return Authorization(session, owner, access)
    }

    // For example, a request that captured revision 5 stops counting as current after
    // clearAuthorization raises the counter to 6, even if the session is unchanged.
    private fun isCurrent(authorization: Authorization, revision: Long): Boolean =
        requestRevision.get() == revision && currentAuthorization(authorization.session) == authorization

    // Shared tail of refresh and update: it decodes the response, checks that the VIN matches,
    // stores the result and publishes Ready, or publishes Error and keeps or drops the previous
    // snapshot.
    private suspend fun requestSettings(
        authorization: Authorization,
        revision: Long,
        previous: VehicleSettingsSnapshot?,
        update: Boolean = false,
        execute: suspend () -> HttpResponse,
    ) {
        try {
            val decoded = execute().decode(VehicleSettingsJsonCodec::decode)
            if (!isCurrent(authorization, revision)) return
            if (decoded.vin != authorization.session.vin) throw TeslaRepositoryException("settings_vin_mismatch")
            // Keep the previous recording flag when the response doesn't confirm it.
            val effective = if (!decoded.tripRecordingConfirmed && previous != null) {
                decoded.settings.copy(tripRecordingEnabled = previous.tripRecordingEnabled)
            } else decoded.settings
            val store = cache
            val owner = authorization.owner
            val access = authorization.access
            // Only responses that confirm the recording flag are written to the cache, so a value
            // carried over from previous is never persisted.
            if (store != null && owner != null && access != null && decoded.tripRecordingConfirmed) {
                store.write(access, owner, effective) { isCurrent(authorization, revision) }
            }
            // The cache write can suspend, so currency is checked again before the in-memory state
            // changes.
            if (!isCurrent(authorization, revision)) return
            confirmed = Confirmed(authorization, effective, writable = true)
            mutableState.value = VehicleSettingsState.Ready(effective)
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of showing an Error.
            if (error is CancellationException) throw error
            if (!isCurrent(authorization, revision)) return
            val reason = error.safeReason()
            // Reasons that deny settings access clear the cached entry and drop previous, so no
            // stale settings stay visible.
            val clearCachedState = reason.deniesVehicleSettingsAccess()
            if (clearCachedState) cache?.invalidate(authorization.access) { isCurrent(authorization, revision) }
            if (requestRevision.get() != revision) return
            val retained = previous.takeUnless { clearCachedState }
            // Only a failed update keeps editing possible: an update failing with a network reason
            // and a previous snapshot gives canRetryUpdate true, while any refresh failure or a
            // VIN mismatch gives false.
            val writable = update && retained != null && reason != "settings_vin_mismatch"
            confirmed = retained?.let { Confirmed(authorization, it, writable) }
            mutableState.value = VehicleSettingsState.Error(
                previous = retained,
                reasonCode = reason,
                canRetryUpdate = writable,
            )
        }
    }
}
