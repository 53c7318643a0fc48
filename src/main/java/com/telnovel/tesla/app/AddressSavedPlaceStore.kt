/*
 * Keeps one saved place per AddressSavedPlaceKind, either in per-kind local preference files or,
 * for a signed-in phone account, as a server response cached under a per-account key in one shared
 * preferences file. Reads prefer that account cache when a live session exists, otherwise falling
 * back to local places that are unclaimed or owned by the account. Account syncs capture a session
 * up front and recheck it after each disk or network step, so results for a signed-out or switched
 * account are dropped. Local places saved earlier are claimed once: first an owner key and
 * environment are recorded, then an imported flag is committed together with the server response.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences
import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.data.SharedPreferencesAddressFavoriteStore
import com.telnovel.tesla.model.AddressPlace
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import org.json.JSONArray
import org.json.JSONObject

internal class AddressSavedPlaceStore(
    private val context: Context,
    private val phone: PhoneAccountRepository? = null,
    private val environment: String = "",
) {
    companion object {
        private const val LegacyOwnerKey = "legacy_owner"
        private const val LegacyEnvironmentKey = "legacy_environment"
        private const val LegacyImportedKey = "legacy_imported"
        /**
         * Lives in the companion, so every per-environment instance shares it; the claim and
         * unclaimed-read checks touch the same preference files.
         */
        private val legacyLock = Any()

        /**
         * Keyed by core base URL, so switching servers yields a separate store while earlier ones
         * stay cached here.
         */
        private val instances = mutableMapOf<String, AddressSavedPlaceStore>()

        /**
         * Builds the store from the application context, so the cached instance holds no reference
         * to the caller's context.
         */
        @Synchronized fun accountStore(context: Context): AddressSavedPlaceStore {
            val applicationContext = context.applicationContext
            val environment = ApiServerSelection.coreBaseUrl(applicationContext)
            return instances.getOrPut(environment) {
                AddressSavedPlaceStore(
                    applicationContext,
                    PhoneAccountRuntime.current(applicationContext).repository,
                    environment,
                )
            }
        }
    }

    /**
     * The file name is constant, so all environments share this file; entries are per-account keys
     * plus the legacy owner, environment and imported keys.
     */
    private val cache = context.getSharedPreferences("maodou_account_saved_places", Context.MODE_PRIVATE)
    private val sync = AddressSavedPlaceAccountSync(::activeSession)
    /**
     * Only changes in this counter matter: observe re-reads on each bump, which follows every
     * successful sync and a first claim.
     */
    private val refreshes = MutableStateFlow(0L)

    /**
     * Mixing environment into the key gives the same user id on two servers separate cache
     * entries; the same value is stored as the legacy owner.
     */
    private fun accountKey(user: String) = webV2Sha256("$environment|$user".toByteArray())

    /**
     * Lowercased enum name, used as the JSON field name in requests, responses, the cache and the
     * legacy payload.
     */
    private fun wireName(kind: AddressSavedPlaceKind) = kind.name.lowercase()

    /**
     * A null expiry counts as expired, and an expiry equal to now also fails because isAfter is
     * strict; the store's environment must still be the current selection.
     */
    fun activeSession(
        snapshot: PhoneAccountSnapshot? = phone?.state?.value,
    ): AddressSavedPlaceSession? = snapshot?.let {
        val user = it.userId
        if (
            user == null ||
            !it.loggedIn ||
            it.expiresAt?.isAfter(Instant.now()) != true ||
            environment != ApiServerSelection.coreBaseUrl(context)
        ) {
            null
        } else AddressSavedPlaceSession(environment, user, it.sessionGeneration)
    }

    fun read(kind: AddressSavedPlaceKind): AddressPlace? {
        val account = phone ?: return readLocal(kind)
        val snapshot = account.state.value
        // Without a live session, only unclaimed local places can show.
        val session = activeSession(snapshot) ?: return readUnclaimedPlace(kind, account, snapshot)
        val key = accountKey(session.userId)
        val raw = cache.getString(key, null)
        // With no cached response yet, local places show only if this account already owns them;
        // malformed cached JSON reads as null.
        return if (raw == null) readLocal(kind).takeIf { cache.getString(LegacyOwnerKey, null) == key }
        else runCatching { AddressSavedPlaceCodec.decode(JSONObject(raw).optJSONObject(wireName(kind))) }.getOrNull()
    }

    // Local places saved before account sync are shown only while signed out and not yet claimed by an account.
    private fun readUnclaimedPlace(
        kind: AddressSavedPlaceKind,
        account: PhoneAccountRepository,
        snapshot: PhoneAccountSnapshot,
    ): AddressPlace? = synchronized(legacyLock) {
        // Any trace of an account, a state change since the snapshot, a switched server, an
        // existing owner or a finished import hides legacy places.
        if (
            snapshot.loggedIn ||
            snapshot.userId != null ||
            snapshot.expiresAt != null ||
            account.state.value !== snapshot ||
            environment != ApiServerSelection.coreBaseUrl(context) ||
            cache.getString(LegacyOwnerKey, null) != null ||
            cache.getBoolean(LegacyImportedKey, false)
        ) return null
        val recordedEnvironment = cache.getString(LegacyEnvironmentKey, null)
        // Legacy places are pinned to the first environment they were shown under and stay hidden
        // elsewhere.
        if (recordedEnvironment != null && recordedEnvironment != environment) return null
        val local = readLocal(kind)?.takeIf { it.name.isNotBlank() } ?: return null
        // The pin is committed synchronously; if the write fails the place stays hidden rather
        // than shown unpinned.
        if (
            recordedEnvironment == null &&
            cache.edit().putString(LegacyEnvironmentKey, environment).commit().not()
        ) {
            cache.edit().remove(LegacyEnvironmentKey).apply()
            return null
        }
        // State and server are checked again because they may have changed during the commit.
        return local.takeIf { account.state.value === snapshot && environment == ApiServerSelection.coreBaseUrl(context) }
    }

    fun observe(kind: AddressSavedPlaceKind): Flow<AddressPlace?> = phone?.state
        ?.combine(refreshes) { _, _ -> read(kind) }
        ?.distinctUntilChanged()
        ?: observeLocal(kind)

    suspend fun refresh() {
        // Without a live session, refresh does nothing.
        val session = activeSession() ?: return
        sync.run(session) { syncWithAccount(session) }
    }

    suspend fun saveToAccount(
        kind: AddressSavedPlaceKind,
        place: AddressPlace,
        session: AddressSavedPlaceSession,
    ) {
        // A false result from the sync run becomes an error for the caller.
        if (sync.run(session) { syncWithAccount(session, kind, place) }.not()) {
            error("毛豆账号已切换")
        }
    }

    private suspend fun syncWithAccount(
        session: AddressSavedPlaceSession,
        kind: AddressSavedPlaceKind? = null,
        place: AddressPlace? = null,
    ): Boolean {
        val account = requireNotNull(phone)
        val key = accountKey(session.userId)
        val body = JSONObject()
        // Claiming can write to disk, so the session is checked again before building the request.
        val legacy = claimLegacyPlaces(session, key)
        if (session != activeSession()) return false
        legacy?.let { body.put("initialPlaces", it) }
        val point = place?.let(AddressSavedPlaceCodec::encode)
        // Saving a kind requires a place; requireNotNull throws if only the kind is given.
        kind?.let { body.put("place", wireName(it)).put("address", requireNotNull(point)) }
        val response = account.savedPlaces(body, session.userId, session.generation)
        // A response for a session that ended during the request is discarded without caching.
        if (session != activeSession()) return false
        // The whole response is rejected if any present kind fails to decode or the saved kind is
        // missing.
        if (AddressSavedPlaceKind.entries.any {
                response.has(wireName(it)) && AddressSavedPlaceCodec.decode(response.optJSONObject(wireName(it))) == null
            } || (kind != null && response.has(wireName(kind)).not())
        ) error("地址同步结果无效")
        // An unparsable previous cache is treated as absent.
        val cachedResponse = cache.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Each returned place goes with the point just sent (only for the saved kind), its
        // previously cached value and any legacy value.
        AddressSavedPlaceKind.entries.forEach { candidate ->
            val value = response.optJSONObject(wireName(candidate)) ?: return@forEach
            AddressSavedPlaceCodec.keepCountryFromMatchingPoint(
                value,
                point.takeIf { candidate == kind },
                cachedResponse?.optJSONObject(wireName(candidate)),
                legacy?.optJSONObject(wireName(candidate)),
            )
        }
        // Response and imported flag share one commit, so legacy places count as imported only
        // once the response carrying them is cached.
        if (
            cache.edit()
                .putString(key, response.toString())
                .also { if (legacy != null) it.putBoolean(LegacyImportedKey, true) }
                .commit()
                .not()
        ) error("地址保存失败，请重试")
        refreshes.value += 1
        return true
    }

    // Hands local places saved before account sync to the signed-in account, recording it as their owner.
    private fun claimLegacyPlaces(session: AddressSavedPlaceSession, key: String): JSONObject? = synchronized(legacyLock) {
        // Nothing is claimed again after an import has been recorded.
        if (
            session != activeSession() ||
            cache.getBoolean(LegacyImportedKey, false)
        ) return null
        val owner = cache.getString(LegacyOwnerKey, null)
        val oldEnvironment = cache.getString(LegacyEnvironmentKey, null)
        // Places owned by another account, or pinned to another environment, are never sent.
        if (
            (owner != null && owner != key) ||
            (oldEnvironment != null && oldEnvironment != environment)
        ) return null

        val legacy = JSONObject()
        AddressSavedPlaceKind.entries.forEach { kind ->
            readLocal(kind)?.takeIf { it.name.isNotBlank() }?.let {
                legacy.put(wireName(kind), AddressSavedPlaceCodec.encode(it))
            }
        }
        // An empty payload returns null, so no initialPlaces field is sent.
        if (legacy.length() == 0 || session != activeSession()) return null
        // Owner and environment are written only on the first claim; if that commit fails, the
        // owner is removed and the earlier environment is restored (a null value removes the key).
        if (
            owner == null &&
            cache.edit().putString(LegacyOwnerKey, key).putString(LegacyEnvironmentKey, environment).commit().not()
        ) {
            cache.edit().remove(LegacyOwnerKey).putString(LegacyEnvironmentKey, oldEnvironment).apply()
            error("无法记录旧地址归属")
        }
        // A first claim bumps the counter so read re-emits the local places now owned by this
        // account.
        if (owner == null) refreshes.value += 1
        legacy
    }

    /**
     * readLocal, observeLocal and save all derive the same per-kind file name.
     */
    private fun storageName(kind: AddressSavedPlaceKind) = "maodou_address_saved_place_${kind.name.lowercase()}"
    private fun preferences(kind: AddressSavedPlaceKind) =
        context.applicationContext.getSharedPreferences(storageName(kind), Context.MODE_PRIVATE)

    private fun readLocal(kind: AddressSavedPlaceKind): AddressPlace? {
        val store = SharedPreferencesAddressFavoriteStore(context.applicationContext, storageName(kind))
        // Only the first stored favorite counts, and only when its coordinate is usable.
        return store.favorites.value.firstOrNull()?.place?.takeIf { usableSavedPlaceCoordinate(it.coordinate) }
    }

    private fun observeLocal(kind: AddressSavedPlaceKind): Flow<AddressPlace?> = callbackFlow {
        val preferences = preferences(kind)
        // Reacts only to the key save writes.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "favorites_v1") trySend(read(kind))
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Sends the current value after registering, so a write between reading and registering is
        // not missed.
        trySend(read(kind))
        awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    /**
     * Writes only to the local per-kind file, replacing any earlier place with a one-element array
     * that has a fresh local_id and timestamp.
     */
    fun save(kind: AddressSavedPlaceKind, place: AddressPlace) {
        require(place.name.isNotBlank() && usableSavedPlaceCoordinate(place.coordinate)) { "请选择有效位置" }
        val value = JSONObject()
            .put("local_id", UUID.randomUUID().toString())
            .put("created_at", Instant.now().toString())
            .put("id", place.id)
            .put("name", place.name)
            .put("address", place.address)
            .put("latitude", place.coordinate.latitude)
            .put("longitude", place.coordinate.longitude)
            .put("coordinate_system", place.coordinate.system.name)
            .put("country_code", place.coordinate.countryCode)
            .put("category", place.category)
            .put("distance_meters", place.distanceMeters)
            .put("navigation_latitude", place.navigationCoordinate?.latitude)
            .put("navigation_longitude", place.navigationCoordinate?.longitude)
            .put("navigation_coordinate_system", place.navigationCoordinate?.system?.name)
            .put("district", place.district)
            .put("administrative_code", place.administrativeCode)
            .put("parking_price_text", place.parkingPriceText)
            .put("parking_availability_text", place.parkingAvailabilityText)
            .put("charging_summary_text", place.chargingSummaryText)
            .put("image_url", place.imageUrl)
        // Null optional values drop their keys from the JSON object; a failed synchronous commit
        // raises an error.
        if (preferences(kind).edit().putString("favorites_v1", JSONArray().put(value).toString()).commit().not()) {
            error("地址保存失败，请重试")
        }
    }
}
