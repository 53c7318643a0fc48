/*
 * Keeps one JSON document of authorization slots: a guest slot, an optional legacy slot, and one
 * account per phone user holding active, draft and optional returnTo slots plus a list of
 * profiles. Every public method locks the instance. Reads go straight to `state`, and every write
 * goes through change, which edits a copy, persists it and bumps `revision` only when the
 * serialized JSON differs. Callers read `revision` and hand it back to closeLegacyCheck and
 * adoptLegacy, which do nothing if any write happened in between. A slot value counts only if it
 * matches the lowercase UUID pattern, so malformed or missing values read as absent.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import com.telnovel.tesla.network.PhoneAccountInputPolicy
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * `allocate` must return strings matching slotPattern, because newSlot fails its check otherwise;
 * lowercase `UUID.toString()` output satisfies it.
 */
internal class TeslaAuthorizationProfileDirectory(
    private val storage: TeslaProfilePreferences,
    private val allocate: () -> String = { UUID.randomUUID().toString() },
) {
    // Lowercase 8-4-4-4-12 hex only, so uppercase UUIDs and the empty string from optString are
    // rejected.
    private val slotPattern = Regex("^[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}$")
    // Loaded once at construction, with an empty object when storage holds nothing; afterwards
    // only change replaces it, always with a new object.
    private var state = storage.read()?.let(::JSONObject) ?: JSONObject()
    // Starts at 0 for each instance and is not persisted, so it counts writes made since
    // construction.
    private val mutableRevision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = mutableRevision.asStateFlow()

    @Synchronized
    fun activeSlot(phoneUserId: String?): String {
        // A guest with an existing guest slot gets it without any write.
        if (phoneUserId == null) slot(state, "guest")?.let { return it }
        val owner = phoneUserId?.let(::owner)
        owner?.let { slot(it, "active") }?.let { return it }
        // Reached only when the slot is missing, so the lambda allocates and persists one.
        return change { root ->
            val guest = slot(root, "guest") ?: newSlot().also { root.put("guest", it) }
            phoneUserId?.let { userId ->
                val owners = root.optJSONObject("owners") ?: JSONObject().also { root.put("owners", it) }
                // An owner never takes a guest slot that is also the legacy slot. Otherwise the
                // owner inherits the current guest slot and the guest gets a fresh one; e.g.
                // guest=A, no legacy gives owner active=draft=A and guest=B.
                val base = if (guest == slot(root, "legacy")) newSlot() else guest
                val account = JSONObject()
                    .put("active", base)
                    .put("draft", base)
                owners.put(ownerKey(userId), account)
                if (base == guest) root.put("guest", newSlot())
                base
            } ?: guest
        }
    }

    // The legacy slot maps to a null scope; every other slot is its own scope.
    @Synchronized
    fun storageScope(slot: String): String? =
        slot.takeIf { it != slot(state, "legacy") }

    @Synchronized
    fun usesLegacyGuest(): Boolean {
        val legacy = slot(state, "legacy") ?: return false
        return legacy == slot(state, "guest")
    }

    @Synchronized
    fun allowsBluetooth(slot: String, phoneUserId: String?): Boolean {
        return if (phoneUserId == null) {
            // For a guest, Bluetooth is allowed only while the guest slot is the adopted legacy
            // slot.
            slot(state, "guest") == slot && slot(state, "legacy") == slot
        } else owner(phoneUserId)?.let { slot(it, "active") } == slot
    }

    @Synchronized
    fun canAdoptLegacy(phoneUserId: String?): Boolean = !state.optBoolean("legacyChecked") &&
        !state.has("legacyOwner") &&
        if (phoneUserId == null) slot(state, "legacy") == null
        else entries(owner(phoneUserId)).isEmpty()

    @Synchronized
    fun canResolveBrandUpgradeFromActiveSlot(
        phoneUserId: String?,
        slot: String,
        authorized: Boolean,
    ): Boolean = isActiveSlot(phoneUserId, slot) &&
        (authorized || !canAdoptLegacy(phoneUserId))

    @Synchronized
    fun closeLegacyCheck(expectedRevision: Long) {
        // A stale revision or an existing legacy slot leaves the check open; once set,
        // `legacyChecked` makes canAdoptLegacy false for good.
        if (mutableRevision.value != expectedRevision || slot(state, "legacy") != null) return
        change { it.put("legacyChecked", true) }
    }

    fun adoptLegacy(phoneUserId: String?, expectedRevision: Long): String? = synchronized(this) {
        // A stale revision returns null, so adoption decided on outdated state is dropped.
        if (mutableRevision.value != expectedRevision || !canAdoptLegacy(phoneUserId)) return null
        change { root ->
            val legacy = slot(root, "legacy") ?: newSlot().also { root.put("legacy", it) }
            if (phoneUserId == null) {
                root.put("guest", legacy)
                return@change legacy
            }
            val key = ownerKey(phoneUserId)
            val owners = root.optJSONObject("owners") ?: JSONObject().also { root.put("owners", it) }
            val account = owners.optJSONObject(key) ?: JSONObject().also { owners.put(key, it) }
            account.put("active", legacy).put("draft", legacy).remove("returnTo")
            // Recording the owner makes canAdoptLegacy false for every caller afterwards.
            root.put("legacyOwner", key)
            // The guest moves to a fresh slot so the owner and the guest never share the legacy
            // slot.
            if (slot(root, "guest") == legacy) root.put("guest", newSlot())
            legacy
        }
    }

    @Synchronized
    fun profiles(phoneUserId: String): List<TeslaAuthorizationProfile> =
        entries(owner(phoneUserId))

    @Synchronized
    fun selectedSlot(phoneUserId: String): String? =
        owner(phoneUserId)?.let { slot(it, "active") }

    @Synchronized
    fun isActiveSlot(phoneUserId: String?, slot: String): Boolean = (
        if (phoneUserId == null) slot(state, "guest")
        else owner(phoneUserId)?.let { slot(it, "active") }
        ) == slot

    @Synchronized
    fun matchesActiveProfile(phoneUserId: String, slot: String, teslaUserId: String): Boolean {
        val account = owner(phoneUserId) ?: return false
        if (slot(account, "active") != slot) return false
        return entries(account).any {
            it.slot == slot && it.teslaUserId == teslaUserId && !it.needsReauthorization
        }
    }

    @Synchronized
    fun cachedBrandUpgradeAuthorization(phoneUserId: String?): Boolean? {
        // Null means unknown: guest caller, no account, no valid active slot, or no profile
        // recorded for it.
        val owner = phoneUserId?.let(::owner) ?: return null
        val active = slot(owner, "active") ?: return null
        val profile = entries(owner).firstOrNull { it.slot == active } ?: return null
        return !profile.needsReauthorization
    }

    @Synchronized
    fun hasAllocatedSlots(): Boolean =
        slot(state, "guest") != null || state.optJSONObject("owners")?.length()?.let { it > 0 } == true

    @Synchronized
    fun activeProfileNeedsReauthorization(phoneUserId: String): Boolean {
        val account = owner(phoneUserId) ?: return false
        val active = slot(account, "active") ?: return false
        return entries(account).any { it.slot == active && it.needsReauthorization }
    }

    @Synchronized
    fun isAdditionalDraft(phoneUserId: String, slot: String): Boolean {
        val account = owner(phoneUserId) ?: return false
        // True for a draft opened while at least one profile already exists.
        return slot(account, "active") == slot &&
            slot(account, "draft") == slot &&
            entries(account).isNotEmpty()
    }

    fun select(phoneUserId: String, slot: String): Boolean = synchronized(this) {
        // Only slots with a recorded profile can be selected; this also proves the account exists,
        // which accountIn requires.
        if (entries(owner(phoneUserId)).none { it.slot == slot }) return false
        change { root -> root.accountIn(phoneUserId).put("active", slot).remove("returnTo") }
        true
    }

    @Synchronized
    fun selectDraft(phoneUserId: String): String {
        // Creates the owner account if needed so accountIn below does not throw.
        activeSlot(phoneUserId)
        return change { root ->
            val account = root.accountIn(phoneUserId)
            // An existing draft is reused, so repeated calls return the same slot.
            val draft = slot(account, "draft") ?: newSlot().also { account.put("draft", it) }
            val previous = slot(account, "active")
            // Remember the previously active profile so the draft can be abandoned.
            if (previous != null && entries(account).any { it.slot == previous }) {
                account.put("returnTo", previous)
            }
            account.put("active", draft)
            draft
        }
    }

    fun abandonDraft(phoneUserId: String, slot: String): Boolean = synchronized(this) {
        val account = owner(phoneUserId) ?: return false
        // Abandoning needs the slot to be both active and draft, and returnTo to still name a
        // recorded profile.
        if (slot(account, "active") != slot || slot(account, "draft") != slot) return false
        val returnTo = slot(account, "returnTo") ?: return false
        if (entries(account).none { it.slot == returnTo }) return false
        change { root ->
            val target = root.accountIn(phoneUserId)
            target.put("active", returnTo)
            target.remove("returnTo")
            target.remove("draft")
        }
        return true
    }

    @Synchronized
    fun record(
        phoneUserId: String,
        slot: String,
        snapshot: AccountRepositorySnapshot,
    ): Boolean {
        // Only the owner's active slot can be recorded into.
        if (owner(phoneUserId)?.let { slot(it, "active") } != slot) return false
        val account = snapshot.account
        val userId = account.membershipUserId?.takeIf(PhoneAccountInputPolicy::validUserId)
            ?: return false
        if (account.status != AccountStatus.CONNECTED || account.requiresDeviceAuthorization) return false
        if (account.teslaIssuer.isNullOrBlank() || account.teslaSubject.isNullOrBlank()) return false
        val selected = snapshot.vehicles.firstOrNull { it.vin == account.selectedVin }
            ?: snapshot.vehicles.firstOrNull()
        // Falls back to vehicle name and VIN tail, e.g. a blank vehicle name and a VIN ending 4321
        // give "4321"; both present are joined with " · ".
        val resolvedName = account.displayName?.takeIf(String::isNotBlank)
            ?: listOfNotNull(
                selected?.displayName?.takeIf(String::isNotBlank),
                selected?.vin?.takeLast(4)
            ).joinToString(" · ")
        val name = resolvedName.ifBlank { "Tesla" }.take(120)
        val next = TeslaAuthorizationProfile(slot, userId, name)
        val existing = entries(owner(phoneUserId))
        // Nothing to write when an equal profile is already stored.
        if (existing.contains(next)) return false
        // The same Tesla account already lives in another slot: switch to it and drop this one.
        val replacement = existing.firstOrNull { it.teslaUserId == userId && it.slot != slot }
        if (replacement != null) {
            change { root ->
                val account = root.accountIn(phoneUserId)
                account.put("active", replacement.slot)
                    .put("profiles", encode(existing.filterNot { it.slot == slot }))
                if (slot(account, "draft") == slot) account.remove("draft")
                account.remove("returnTo")
            }
            return true
        }
        change { root ->
            val account = root.accountIn(phoneUserId)
            // The slot's old entry is replaced and the new one appended last; a recorded draft
            // stops being a draft.
            account.put("profiles", encode((existing.filterNot { it.slot == slot } + next)))
            if (slot(account, "draft") == slot) {
                account.remove("draft")
                account.remove("returnTo")
            }
        }
        // False here means the profile was stored in the same slot rather than switched.
        return false
    }

    fun remove(phoneUserId: String?, slot: String, retireInstallation: Boolean = false): Unit = synchronized(this) {
        // Only the active slot can be removed; for an owner this also guarantees the account
        // exists.
        if (!isActiveSlot(phoneUserId, slot)) return
        if (phoneUserId == null) {
            // A guest's slot is replaced only when retiring the installation.
            if (retireInstallation) change { it.put("guest", newSlot()) }
            return
        }
        val remaining = entries(owner(phoneUserId)).filterNot { it.slot == slot }
        change { root ->
            val account = root.accountIn(phoneUserId)
            if (retireInstallation) {
                if (slot(account, "draft") == slot) account.remove("draft")
            }
            account.put("profiles", encode(remaining))
            // The next active slot is the first remaining profile, else the draft, else a new
            // slot; e.g. profiles [A, B] with A removed makes B active.
            account.put("active", remaining.firstOrNull()?.slot ?: slot(account, "draft") ?: newSlot())
            // With no profiles left, the active slot also becomes the draft so isAdditionalDraft
            // stays false.
            if (remaining.isEmpty()) account.put("draft", account.getString("active"))
            account.remove("returnTo")
        }
    }

    fun mergeRestored(
        phoneUserId: String,
        restored: List<TeslaAuthorizationProfile>,
        serverIds: Set<String>,
        active: String,
        retireActive: Boolean = false,
    ): Unit = synchronized(this) {
        // A merge for a slot that is no longer active is ignored.
        if (owner(phoneUserId)?.let { slot(it, "active") } != active) return
        val current = entries(owner(phoneUserId))
        val local = current.filter { it.teslaUserId in serverIds }
        // Restored entries come first, so distinctBy keeps them over local ones with the same
        // Tesla user; e.g. restored [X:u1] and local [A:u1, B:u2] give [X, B].
        val resulting = (restored + local)
            .filterNot { retireActive && it.slot == active }
            .distinctBy { it.teslaUserId }
        // The active profile counts as removed when retired or when its Tesla user is missing from
        // the server.
        val activeWasRemoved = retireActive ||
            current.any { it.slot == active && it.teslaUserId !in serverIds }
        change { root ->
            val account = root.accountIn(phoneUserId)
            account.put("profiles", encode(resulting))
            if (activeWasRemoved && slot(account, "draft") == active) account.remove("draft")
            if (resulting.any { it.slot == active }) {
                if (slot(account, "draft") == active) account.remove("draft")
                account.remove("returnTo")
            } else if (resulting.isNotEmpty()) {
                // Profiles not needing reauthorization are preferred as the new active slot.
                val replacement = resulting.firstOrNull { !it.needsReauthorization } ?: resulting.first()
                account.put("active", replacement.slot)
                if (slot(account, "draft") == replacement.slot) account.remove("draft")
                account.remove("returnTo")
            } else if (activeWasRemoved) {
                val replacement = newSlot()
                account.put("active", replacement)
                    .put("draft", replacement)
                    .remove("returnTo")
            }
        }
    }

    // Reads committed `state`; inside change lambdas accountIn on the copy is used instead.
    private fun owner(phoneUserId: String): JSONObject? =
        state.optJSONObject("owners")?.optJSONObject(ownerKey(phoneUserId))

    private fun JSONObject.accountIn(phoneUserId: String): JSONObject =
        getJSONObject("owners").getJSONObject(ownerKey(phoneUserId))

    // Owners are keyed by the SHA-256 hex of the phone user id.
    private fun ownerKey(phoneUserId: String): String {
        // Fails with IllegalArgumentException, so every method taking a non-null phone user id
        // rejects invalid ids this way.
        require(PhoneAccountInputPolicy.validUserId(phoneUserId))
        return DeviceAuthCanonicalizer.sha256Hex(phoneUserId.toByteArray(Charsets.UTF_8))
    }

    // Fails with IllegalStateException when the allocator breaks the slot format.
    private fun newSlot(): String = allocate().also { check(slotPattern.matches(it)) }

    private fun slot(json: JSONObject, key: String): String? =
        json.optString(key).takeIf { slotPattern.matches(it) }

    // Malformed entries are skipped silently; a blank name reads as "Tesla" and a missing flag as
    // false.
    private fun entries(account: JSONObject?): List<TeslaAuthorizationProfile> {
        val array = account?.optJSONArray("profiles") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val value = array.optJSONObject(index) ?: return@mapNotNull null
            val slot = slot(value, "slot") ?: return@mapNotNull null
            val teslaUserId = value.optString("teslaUserId")
                .takeIf(PhoneAccountInputPolicy::validUserId) ?: return@mapNotNull null
            val name = value.optString("name").ifBlank { "Tesla" }
            val needs = value.optBoolean("needsReauthorization")
            TeslaAuthorizationProfile(slot, teslaUserId, name, needs)
        }
    }

    // Writes every field entries reads back, so encode followed by entries preserves valid
    // profiles.
    private fun encode(profiles: List<TeslaAuthorizationProfile>): JSONArray = JSONArray(
        profiles.map { profile ->
            JSONObject()
                .put("slot", profile.slot)
                .put("teslaUserId", profile.teslaUserId)
                .put("name", profile.name)
                .put("needsReauthorization", profile.needsReauthorization)
        }
    )

    // Applies the update to a copy and persists it, bumping the revision, only if it changed.
    private fun <T> change(update: (JSONObject) -> T): T {
        // Re-parsing the serialized state gives a deep copy, so the lambda never touches `state`
        // directly.
        val next = JSONObject(state.toString())
        val result = update(next)
        val written = next.toString()
        // Updates that change nothing neither write storage nor bump the revision.
        if (written != state.toString()) {
            storage.write(written)
            state = next
            mutableRevision.value += 1
        }
        return result
    }
}
