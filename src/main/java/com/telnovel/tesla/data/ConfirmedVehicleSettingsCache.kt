/*
 * Stores confirmed vehicle settings snapshots for one signed-in account in a single JSON file,
 * inside a directory named by a hash of the environment, profile slot and installation key id.
 * Callers first take an Access from begin(), which captures the active phone owner, its session
 * generation and the shared gate's revision. Every read, write, reconcile and forget call
 * re-checks that capture under a lock shared per file path, and does nothing once it is stale.
 * invalidate raises the revision and deletes the file, so every Access taken before it stops
 * working. Writes go through a temporary file and an atomic move, and the new file is deleted
 * again if the access or authorization lapsed meanwhile.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleSettingsSnapshot
import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ConfirmedVehicleSettingsCache(
    directory: File,
    private val environment: String,
    profileSlot: String,
    installationKeyId: String,
    private val activePhoneOwner: () -> TripHistoryPhoneOwner?,
    private val phoneSessionGeneration: () -> Long,
) {
    /**
     * The same digest names the profile directory and is stored as "scope" in the file; readRecord
     * rejects a file whose scope differs.
     */
    private val scopeKey = settingsDigest(environment, profileSlot, installationKeyId)
    private val profile = File(directory, scopeKey)
    private val file = File(profile, "confirmed.json")

    // One lock per cache file, shared by every instance that points at the same path.
    private val gate = gates.computeIfAbsent(file.absolutePath) { Gate() }

    /**
     * Returned by read: the owner rebuilt from the stored account and VIN, plus that VIN's
     * snapshot.
     */
    data class Entry(
        val owner: TripHistoryCacheOwner,
        val settings: VehicleSettingsSnapshot,
    )

    data class Access internal constructor(
        val phone: TripHistoryPhoneOwner,
        val phoneGeneration: Long,
        val revision: Long,
    )

    /**
     * Returns null when no phone owner is active; the revision is taken under the gate, so it
     * cannot interleave with invalidate.
     */
    internal fun begin(): Access? = synchronized(gate) {
        activePhoneOwner()?.let { Access(it, phoneSessionGeneration(), gate.revision) }
    }

    /**
     * An Access stays current only while no invalidate has run since begin and the same phone
     * owner and session generation are still active.
     */
    internal fun isCurrent(access: Access): Boolean = synchronized(gate) {
        access.revision == gate.revision &&
            access.phone == activePhoneOwner() &&
            access.phoneGeneration == phoneSessionGeneration()
    }

    /**
     * With an owner, its VIN overrides the stored selection and its account must equal the stored
     * one; without an owner, the file's selectedVin is used. If there is no owner and no
     * selection, the result is null.
     */
    internal suspend fun read(
        access: Access,
        owner: TripHistoryCacheOwner? = null,
    ): Entry? = withContext(Dispatchers.IO) {
        synchronized(gate) {
            if (!isCurrent(access)) return@withContext null
            val record = readRecord(access.phone) ?: return@withContext null
            val vin = owner?.session?.vin ?: record.selectedVin
            if (owner != null && (!valid(owner) || Account(owner) != record.account)) return@withContext null
            vin ?: return@withContext null
            val settings = record.settings[vin] ?: return@withContext null
            Entry(
                owner = TripHistoryCacheOwner(
                    session = SessionKey(
                        environment,
                        record.account.subject,
                        vin,
                        record.account.sessionGeneration,
                    ),
                    issuer = record.account.issuer,
                    authorizationGeneration = record.account.authorizationGeneration,
                ),
                settings = settings,
            )
        }
    }

    /**
     * Deletes the whole file when it cannot be read for this phone or belongs to another account.
     * Otherwise the selection becomes the owner's VIN if that VIN has stored settings, else null,
     * and the file is rewritten only if the selection changed.
     */
    internal suspend fun reconcile(
        access: Access,
        owner: TripHistoryCacheOwner,
        stillAuthorized: () -> Boolean,
    ) = withContext(Dispatchers.IO) {
        synchronized(gate) {
            if (!isCurrent(access) || !stillAuthorized()) return@withContext
            val record = readRecord(access.phone)
                ?.takeIf { valid(owner) && it.account == Account(owner) }
            if (record == null) {
                file.delete()
                return@withContext
            }
            val selected = owner.session.vin.takeIf(record.settings::containsKey)
            if (selected != record.selectedVin) writeRecord(access, record.copy(selectedVin = selected), stillAuthorized)
        }
    }

    /**
     * A stored record for a different account is discarded, not merged, and the written record
     * always selects the owner's VIN.
     */
    internal suspend fun write(
        access: Access,
        owner: TripHistoryCacheOwner,
        snapshot: VehicleSettingsSnapshot,
        stillAuthorized: () -> Boolean,
    ): Unit = withContext(Dispatchers.IO) {
        synchronized(gate) {
            if (!valid(owner) || !isCurrent(access) || !stillAuthorized()) return@withContext
            val account = Account(owner)
            // The map keeps file order, so with 16 stored VINs and a new one, the first is dropped
            // and the new VIN goes last, giving 16 (MaxEntries); rewriting a stored VIN moves it
            // to the end.
            val existing = readRecord(access.phone)?.takeIf { it.account == account }
            // Keep the most recent entries of other vehicles and put the current one last.
            val settings = (existing?.settings ?: emptyMap()).entries
                .filterNot { it.key == owner.session.vin }
                .takeLast(MaxEntries - 1)
                .associate { it.key to it.value } + (owner.session.vin to snapshot)
            writeRecord(
                access,
                Record(
                    account = account,
                    selectedVin = owner.session.vin,
                    settings = settings,
                ),
                stillAuthorized,
            )
        }
    }

    /**
     * If clearing the selection cannot be written, the file is deleted so the old selection cannot
     * be read back; no authorization check applies here.
     */
    internal suspend fun forgetSelection(access: Access) = withContext(Dispatchers.IO) {
        synchronized(gate) {
            if (!isCurrent(access)) return@withContext
            val record = readRecord(access.phone) ?: return@withContext
            if (record.selectedVin != null && !writeRecord(access, record.copy(selectedVin = null)) { true }) file.delete()
        }
    }

    /**
     * With no access, only stillAuthorized decides. Raising the revision makes every outstanding
     * Access stale, including those of other instances sharing this path's gate.
     */
    internal fun invalidate(access: Access? = null, stillAuthorized: () -> Boolean = { true }) = synchronized(gate) {
        if (access == null || isCurrent(access)) if (stillAuthorized()) {
            gate.revision += 1
            file.delete()
        }
    }

    private fun readRecord(phone: TripHistoryPhoneOwner): Record? {
        // Missing, empty or over 16 KiB files read as absent.
        if (!file.isFile || file.length() !in 1L..MaxFileBytes) return null
        return try {
            val root = JSONObject(file.readText())
            // A file written for another schema, scope or phone user is ignored rather than
            // deleted.
            if (root.optInt("version") != SchemaVersion ||
                root.optString("scope") != scopeKey ||
                root.optString("phone") != settingsDigest(phone.userId)
            ) return null
            val account = Account(
                issuer = root.getString("issuer"),
                subject = root.getString("subject"),
                authorizationGeneration = root.getString("generation"),
                sessionGeneration = root.getLong("session_generation"),
            )
            // Any blank identity field or negative session generation rejects the whole record.
            if (account.issuer.isBlank() || account.subject.isBlank() ||
                account.authorizationGeneration.isBlank() || account.sessionGeneration < 0
            ) return null
            val settingsArray = root.getJSONArray("settings")
            if (settingsArray.length() > MaxEntries) return null
            val settings = mutableMapOf<String, VehicleSettingsSnapshot>()
            repeat(settingsArray.length()) { index ->
                val item = settingsArray.getJSONObject(index)
                val vin = item.getString("vin")
                // One malformed VIN rejects the whole file rather than just that entry; the
                // pattern allows 17 digits or capital letters except I, O and Q.
                if (!VinPattern.matches(vin)) return null
                // Flags must be stored as real JSON booleans.
                val snapshot = VehicleSettingsSnapshot(
                    hasEtc = item.get("has_etc") as? Boolean ?: return null,
                    tripRecordingEnabled = item.get("trip_recording_enabled") as? Boolean ?: return null,
                    tripPlaceNamesEnabled = item.get("trip_place_names_enabled") as? Boolean ?: return null,
                    revision = item.getLong("revision"),
                )
                // A negative revision likewise rejects the whole file.
                if (snapshot.revision < 0) return null
                settings[vin] = snapshot
            }
            // A selected_vin that names no stored entry reads as no selection.
            val selected = root.optString("selected_vin").takeIf(settings::containsKey)
            Record(account, selected, settings)
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
    }

    private fun writeRecord(
        access: Access,
        record: Record,
        stillAuthorized: () -> Boolean,
    ): Boolean {
        // The profile directory is created on first write; if that fails, nothing is written.
        if (!profile.isDirectory && !profile.mkdirs()) return false
        val settings = JSONArray()
        record.settings.forEach { (vin, snapshot) ->
            settings.put(
                JSONObject()
                    .put("vin", vin)
                    .put("has_etc", snapshot.hasEtc)
                    .put("trip_recording_enabled", snapshot.tripRecordingEnabled)
                    .put("trip_place_names_enabled", snapshot.tripPlaceNamesEnabled)
                    .put("revision", snapshot.revision),
            )
        }
        val root = JSONObject()
            .put("version", SchemaVersion)
            .put("scope", scopeKey)
            .put("phone", settingsDigest(access.phone.userId))
            .put("issuer", record.account.issuer)
            .put("subject", record.account.subject)
            .put("generation", record.account.authorizationGeneration)
            .put("session_generation", record.account.sessionGeneration)
            .put("selected_vin", record.selectedVin)
            .put("settings", settings)
        var temporary: File? = null
        return try {
            // Write to a temporary file first, then atomically replace the cache file;
            // the result is dropped again if access was revoked meanwhile.
            temporary = File.createTempFile("settings-", ".tmp", profile)
            temporary.writeText(root.toString())
            // Checked before the move so a revoked access never replaces the live file.
            if (!isCurrent(access) || !stillAuthorized()) return false
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            // A second check after the move catches revocation during it and removes the file just
            // written.
            if (isCurrent(access) && stillAuthorized()) {
                true
            } else {
                file.delete()
                false
            }
        } catch (_: IOException) {
            false
        } finally {
            // After a successful move the temporary path no longer exists; after a failure this
            // removes the partial file.
            temporary?.delete()
        }
    }

    /**
     * The owner must match this cache's environment, have a non-negative generation and non-blank
     * identity, and its session VIN must equal its selected VIN and match the VIN pattern.
     */
    private fun valid(owner: TripHistoryCacheOwner): Boolean =
        owner.session.environment == environment &&
            owner.session.generation >= 0 &&
            owner.session.accountSubject.isNotBlank() &&
            owner.issuer.isNotBlank() &&
            owner.authorizationGeneration.isNotBlank() &&
            owner.session.vin == owner.selectedVin &&
            owner.session.vin.matches(VinPattern)

    /**
     * Equality of all four fields decides whether a stored record belongs to an owner, so a new
     * session or authorization generation makes older data foreign.
     */
    private data class Account(
        val issuer: String,
        val subject: String,
        val authorizationGeneration: String,
        val sessionGeneration: Long,
    ) {
        constructor(owner: TripHistoryCacheOwner) : this(
            issuer = owner.issuer,
            subject = owner.session.accountSubject,
            authorizationGeneration = owner.authorizationGeneration,
            sessionGeneration = owner.session.generation,
        )
    }

    private data class Record(
        val account: Account,
        val selectedVin: String?,
        val settings: Map<String, VehicleSettingsSnapshot>,
    )

    /**
     * Shared per file path through gates; revision is only read or changed while holding this
     * object's monitor.
     */
    private class Gate {
        var revision = 0L
    }

    private companion object {
        /**
         * Must equal the file's "version", so changing it makes existing files read as absent.
         */
        const val SchemaVersion = 1
        const val MaxEntries = 16
        const val MaxFileBytes = 16L * 1024L
        val VinPattern = Regex("^[A-HJ-NPR-Z0-9]{17}$")
        val gates = ConcurrentHashMap<String, Gate>()

        /**
         * Hashing a JSON array of the parts keeps boundaries distinct: ("ab","c") and ("a","bc")
         * give different digests.
         */
        fun settingsDigest(vararg parts: String?): String =
            DeviceAuthCanonicalizer.sha256Hex(JSONArray(parts.toList()).toString().encodeToByteArray())
    }
}
