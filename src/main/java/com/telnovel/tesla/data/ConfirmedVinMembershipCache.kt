/*
 * Stores one membership snapshot per environment, profile slot and installation key as a small
 * JSON file, and publishes the loaded or written record through display. Callers take an Access
 * from begin, then pass it to remember or refuse. An Access stays usable only while the gate's
 * revision, the active phone session and the verified owner all still match what begin captured.
 * Every invalidation bumps the revision, so Access values issued before it stop working. All file
 * and display changes happen while holding the gate lock.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

internal class ConfirmedVinMembershipCache(
    directory: File,
    private val environment: String,
    private val profileSlot: String,
    installationKeyId: String,
    private val activePhone: () -> ProfileMembershipPhoneSession?,
    private val verifiedOwner: () -> TripHistoryCacheOwner?
) {
    /**
     * The file name and the stored scope both come from this digest, and read rejects a file whose
     * scope does not match.
     */
    private val scopeKey = digest(environment, profileSlot, installationKeyId)
    private val file = File(directory, "$scopeKey.json")
    // One gate per cache file, shared by every instance that points at the same path.
    private val gate = gates.getOrPut(file.absolutePath) { Gate() }
    private val mutableDisplay = MutableStateFlow<ProfileVinMembership?>(null)
    val display: StateFlow<ProfileVinMembership?> = mutableDisplay.asStateFlow()

    /**
     * Returns null unless the verified owner belongs to this session, passes isValid, and an
     * active phone session exists.
     */
    internal fun begin(session: SessionKey): Access? =
        synchronized(gate) {
            val owner = verifiedOwner()?.takeIf { it.session == session && isValid(it) } ?: return@synchronized null
            Access(owner, activePhone() ?: return@synchronized null, gate.revision)
        }

    /**
     * If the write fails while the access is still current, the cache is invalidated, so no older
     * file or display value outlives the failed update.
     */
    internal suspend fun remember(access: Access, membership: MembershipSnapshot, offset: Duration) = withContext(Dispatchers.IO) {
        synchronized(gate) {
            if (!isCurrent(access)) return@synchronized
            val record = ProfileVinMembership(access.owner, access.phone, profileSlot, membership, offset)
            if (write(access, membership, offset)) {
                mutableDisplay.value = record
            } else if (isCurrent(access)) {
                invalidateLocked()
            }
        }
    }

    internal suspend fun refuse(access: Access) = withContext(Dispatchers.IO) {
        synchronized(gate) {
            if (isCurrent(access)) invalidateLocked()
        }
    }

    /**
     * stillCurrent is checked before and after the read, and the active phone is read twice, so a
     * record loaded while either changed is dropped. A valid record with a different owner than
     * expected is deleted; with expected null, any valid record is shown.
     */
    suspend fun show(
        expected: TripHistoryCacheOwner?,
        stillCurrent: () -> Boolean
    ) = withContext(Dispatchers.IO) {
        synchronized(gate) {
            if (!stillCurrent()) return@synchronized
            val phone = activePhone()
            val record = phone?.let { read(it) }
            if (activePhone() != phone || !stillCurrent()) return@synchronized
            if (record != null && expected != null && record.owner != expected) {
                file.delete()
                mutableDisplay.value = null
            } else {
                mutableDisplay.value = record
            }
        }
    }

    /**
     * forget also bumps the revision and deletes the file, making every outstanding Access stale;
     * otherwise only the display is cleared.
     */
    suspend fun hide(forget: Boolean, stillCurrent: () -> Boolean) = withContext(Dispatchers.IO) {
        synchronized(gate) {
            if (!stillCurrent()) return@synchronized
            if (forget) invalidateLocked() else mutableDisplay.value = null
        }
    }

    fun retire() = synchronized(gate) { invalidateLocked() }

    private fun isCurrent(access: Access): Boolean =
        access.revision == gate.revision &&
            access.phone == activePhone() &&
            access.owner == verifiedOwner()

    /**
     * Callers must hold the gate lock; the revision bump affects every instance sharing this file.
     */
    private fun invalidateLocked() {
        gate.revision += 1
        mutableDisplay.value = null
        file.delete()
    }

    private fun read(phone: ProfileMembershipPhoneSession): ProfileVinMembership? {
        // Missing, empty or over-4,096-byte files are ignored; JSON errors, unknown state names
        // and bad instants are caught by runCatching and give null.
        if (!file.isFile || file.length() !in 1..4_096) return null
        return runCatching {
            val root = JSONObject(file.readText())
            // A file from another scope or phone user is skipped but left on disk.
            if (root.getInt("version") != 1 ||
                root.getString("scope") != scopeKey ||
                root.getString("phone") != digest(phone.userId)
            ) return null
            val owner = TripHistoryCacheOwner(
                SessionKey(
                    environment = environment,
                    accountSubject = root.getString("subject"),
                    vin = root.getString("vin"),
                    generation = root.getLong("generation")
                ),
                issuer = root.getString("issuer"),
                authorizationGeneration = root.getString("authorization_generation")
            )
            if (!isValid(owner)) return null
            val record = MembershipSnapshot(
                state = MembershipState.valueOf(root.getString("state")),
                kind = root.optionalString("kind"),
                source = root.optionalString("source"),
                productId = root.optionalString("product"),
                startsAt = root.optionalString("starts_at")?.let(Instant::parse),
                expiresAt = root.optionalString("expires_at")?.let(Instant::parse),
                serverTime = root.optionalString("server_time")?.let(Instant::parse)
            )
            // UNKNOWN snapshots are never served from disk.
            if (record.state == MembershipState.UNKNOWN) return null
            val offset = Duration.parse(root.getString("server_offset"))
            // Throws for offsets that push the clock out of range, which discards the record.
            Instant.now().plus(offset)
            ProfileVinMembership(owner, phone, profileSlot, record, offset)
        }.getOrNull()
    }

    private fun write(
        access: Access,
        record: MembershipSnapshot,
        offset: Duration
    ): Boolean {
        val owner = access.owner
        val body = JSONObject()
            .put("version", 1)
            .put("scope", scopeKey)
            .put("phone", digest(access.phone.userId))
            .put("subject", owner.session.accountSubject)
            .put("vin", owner.session.vin)
            .put("generation", owner.session.generation)
            .put("issuer", owner.issuer)
            .put("authorization_generation", owner.authorizationGeneration)
            .put("state", record.state.name)
            .put("kind", record.kind)
            .put("source", record.source)
            .put("product", record.productId)
            .put("starts_at", record.startsAt?.toString())
            .put("expires_at", record.expiresAt?.toString())
            .put("server_time", record.serverTime?.toString())
            .put("server_offset", offset.toString())
        // A missing parent directory is created; failure returns false so remember can invalidate.
        val parent = file.parentFile ?: return false
        if (!parent.isDirectory && !parent.mkdirs()) return false
        var temporary: File? = null
        return try {
            // The temp file is written in the same directory and then moved atomically over the
            // target, so readers see either the old file or the new one in full. Currency is
            // checked before the move and again after it, and a file written for an Access that
            // went stale is removed.
            temporary = File.createTempFile("membership-", ".tmp", parent)
            temporary.writeText(body.toString())
            if (!isCurrent(access)) {
                temporary.delete()
                return false
            }
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            if (!isCurrent(access)) {
                file.delete()
                return false
            }
            true
        } catch (e: IOException) {
            false
        } finally {
            // After a successful move the temporary path no longer exists, so this delete only
            // matters on the failure paths.
            temporary?.delete()
        }
    }

    /**
     * Requires this cache's environment, a non-blank issuer, subject and authorization generation,
     * and a non-negative generation. The session VIN must equal selectedVin and be 17 capitals or
     * digits, excluding I, O and Q.
     */
    private fun isValid(owner: TripHistoryCacheOwner): Boolean =
        owner.session.environment == environment &&
            owner.issuer.isNotBlank() &&
            owner.session.accountSubject.isNotBlank() &&
            owner.authorizationGeneration.isNotBlank() &&
            owner.session.generation >= 0 &&
            owner.session.vin == owner.selectedVin &&
            VinPattern.matches(owner.session.vin)

    internal data class Access(
        val owner: TripHistoryCacheOwner,
        val phone: ProfileMembershipPhoneSession,
        val revision: Long
    )

    /**
     * The revision is read and changed only while synchronized on its Gate.
     */
    private class Gate(var revision: Long = 0)

    private companion object {
        private val VinPattern = Regex("^[A-HJ-NPR-Z0-9]{17}$")
        private val gates = ConcurrentHashMap<String, Gate>()

        // The parts are wrapped in a JSON array before hashing, so their boundaries are kept:
        // ("ab","c") and ("a","bc") hash differently.
        fun digest(vararg parts: String): String =
            DeviceAuthCanonicalizer.sha256Hex(
                JSONArray(parts.toList()).toString().encodeToByteArray()
            )

        // Gives null for absent, JSON-null or blank values. write's null fields are removed by
        // JSONObject.put, so they come back as null here.
        fun JSONObject.optionalString(key: String): String? = optString(key).takeIf { !isNull(key) && it.isNotBlank() }
    }
}

internal val ActiveMembershipStates = setOf(MembershipState.ACTIVE, MembershipState.TRIAL)
