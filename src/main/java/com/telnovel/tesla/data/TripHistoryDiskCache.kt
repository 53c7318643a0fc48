/*
 * Keeps trip-history response payloads as small JSON files in one directory per environment,
 * profile slot and installation key, and guards them with revision counters. A caller first calls
 * begin to get an Access snapshot, then passes it to read or write. Both recheck that snapshot
 * under the profile lock, so any invalidation that bumps a counter makes every older Access
 * useless. Every instance built for the same directory shares one lock and one set of counters. A
 * separate proof file names the one owner whose entries may be opened while offline, through
 * offlineOwner and beginOffline.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class TripHistoryDiskCache(
    directory: File,
    environment: String,
    profileSlot: String,
    installationKeyId: String,
    private val activePhoneOwner: () -> TripHistoryPhoneOwner?,
    private val now: () -> Instant = { Instant.now() },
) {
  // Snapshot taken by begin. The vehicle prefix groups all of a vehicle's files so they can be
  // deleted together, and the stem also folds in the authorization generation.
  internal data class Access(
      val owner: TripHistoryCacheOwner,
      val phone: TripHistoryPhoneOwner,
      val vehiclePrefix: String,
      val stem: String,
      val profileRevision: Long,
      val vehicleRevision: Long,
  )

  // Counters that only ever increase while the process runs, except that invalidateProfile clears
  // the per-vehicle map. Any change to them makes outstanding Access values stale.
  private class ProfileRevisions {
    var profile: Long = 0L
    val vehicles = mutableMapOf<String, Long>()
  }

  internal data class Entry(val payload: String, val fetchedAt: Instant)

  private val environment = environment
  // The directory name is a digest, so environment, slot and key never appear in paths.
  private val profile = File(directory, digest(listOf(environment, profileSlot, installationKeyId)))
  // Records the owner whose cached trips may be shown while offline.
  private val offlineProof = File(profile, "selected-vin")
  // Shared by every cache instance that points at the same profile directory.
  private val revisions =
      profiles.getOrPut(profile.absolutePath) { ProfileRevisions() }

  // Returns null for an owner that fails isValid or when no phone owner is active. The counters
  // are read under the lock so the snapshot matches the current state.
  internal fun begin(owner: TripHistoryCacheOwner): Access? = synchronized(revisions) {
    if (!owner.isValid()) return null
    val phone = activePhoneOwner() ?: return null
    val vehiclePrefix = vehiclePrefix(owner, phone)
    Access(
        owner = owner,
        phone = phone,
        vehiclePrefix = vehiclePrefix,
        stem =
            digest(
                listOf(
                    phone.userId,
                    owner.issuer,
                    owner.session.accountSubject,
                    owner.authorizationGeneration,
                    owner.session.vin,
                )),
        profileRevision = revisions.profile,
        vehicleRevision = revisions.vehicles[vehiclePrefix] ?: 0L,
    )
  }

  // The JVM monitor is reentrant, so read and write can call this while already holding the lock.
  internal fun isCurrent(access: Access): Boolean = synchronized(revisions) {
    access.profileRevision == revisions.profile &&
        access.vehicleRevision == (revisions.vehicles[access.vehiclePrefix] ?: 0L) &&
        access.phone == activePhoneOwner()
  }

  internal suspend fun read(access: Access, request: String): Entry? = withContext(Dispatchers.IO) {
    synchronized(revisions) {
      if (!isCurrent(access)) return@withContext null
      val key = entryKey(access, request)
      val record = readJson(File(profile, "$key.json")) ?: return@withContext null
      // The stored key must equal the key derived from the file name. This rejects a record that
      // was copied or renamed into another entry's file.
      if (record.optInt("version") != SchemaVersion || record.optString("key") != key) {
        return@withContext null
      }
      val payload = record.opt("payload") as? String ?: return@withContext null
      // Long.MIN_VALUE marks a missing or non-numeric timestamp, and such a record is treated as
      // absent.
      val fetchedAt = record.optLong("fetched_at", Long.MIN_VALUE)
      if (fetchedAt == Long.MIN_VALUE) return@withContext null
      Entry(payload, Instant.ofEpochMilli(fetchedAt))
    }
  }

  internal suspend fun write(
      access: Access,
      request: String,
      payload: String,
      canProveOfflineAccess: Boolean,
      stillAuthorized: () -> Boolean,
  ): Instant {
    // The timestamp is taken before the IO switch. It is returned even when the write is skipped.
    val fetchedAt = now()
    withContext(Dispatchers.IO) {
      synchronized(revisions) {
        // The length check counts characters. writeJson checks the encoded byte size again.
        if (!isCurrent(access) || !stillAuthorized() || payload.length > MaxFileBytes) return@withContext
        val record =
            JSONObject()
                .put("version", SchemaVersion)
                .put("key", entryKey(access, request))
                .put("fetched_at", fetchedAt.toEpochMilli())
                .put("payload", payload)
        val entry = File(profile, "${entryKey(access, request)}.json")
        if (!writeJson(entry, record)) return@withContext
        // The phone owner or authorization can change while the file is written. If so, the new
        // entry is removed rather than left behind for a stale owner.
        if (!isCurrent(access) || !stillAuthorized()) {
          entry.delete()
          return@withContext
        }
        // Offline proof is only recorded when the selected VIN is the session's VIN.
        if (canProveOfflineAccess && access.owner.selectedVin == access.owner.session.vin) {
          writeJson(
              offlineProof,
              JSONObject()
                  .put("version", SchemaVersion)
                  .put("phone", phoneKey(access.phone))
                  .put("issuer", access.owner.issuer)
                  .put("subject", access.owner.session.accountSubject)
                  .put("authorization_generation", access.owner.authorizationGeneration)
                  .put("vin", access.owner.session.vin)
                  .put("session_generation", access.owner.session.generation),
          )
        }
        // Keep only the newest entries and remove leftover temporary files.
        val files = profile.listFiles().orEmpty()
        // The listing is taken after the new entry is written, so it counts toward the 24 kept
        // files. The proof file has no .json suffix and is never pruned here.
        files
            .filter { it.name.endsWith(".json") }
            .sortedByDescending { it.lastModified() }
            .drop(MaxEntries)
            .forEach(File::delete)
        // Removes temporary files left by earlier failed moves.
        files
            .filter { it.name.startsWith("trip-") && it.name.endsWith(".tmp") }
            .forEach(File::delete)
      }
    }
    return fetchedAt
  }

  suspend fun offlineOwner(): TripHistoryCacheOwner? = withContext(Dispatchers.IO) {
    synchronized(revisions) {
      readOfflineOwner()
    }
  }

  internal suspend fun beginOffline(owner: TripHistoryCacheOwner): Access? =
      withContext(Dispatchers.IO) {
        // begin runs inside the same lock, so the proof cannot change between the comparison and
        // the snapshot.
        synchronized(revisions) { if (readOfflineOwner() == owner) begin(owner) else null }
      }

  suspend fun reconcileOfflineOwner(owner: TripHistoryCacheOwner) = withContext(Dispatchers.IO) {
    synchronized(revisions) {
      val offlineOwner = readOfflineOwner()
      // A different stored owner bumps the profile revision, which makes every outstanding Access
      // stale, and then drops the proof.
      if (offlineOwner != null && offlineOwner != owner) {
        revisions.profile += 1L
        offlineProof.delete()
      }
    }
  }

  // Bumps only this vehicle's counter and deletes files by prefix. The proof is also removed when
  // it belongs to this phone and to the same vehicle prefix.
  internal fun invalidateVehicle(access: Access) = synchronized(revisions) {
    val vehiclePrefix = access.vehiclePrefix
    revisions.vehicles[vehiclePrefix] = (revisions.vehicles[vehiclePrefix] ?: 0L) + 1L
    profile
        .listFiles(FileFilter { file -> file.name.startsWith("$vehiclePrefix-") })
        ?.forEach(File::delete)
    if (activePhoneOwner() == access.phone &&
            readOfflineOwner()?.let { offlineOwner ->
              vehiclePrefix(offlineOwner, access.phone)
            } == vehiclePrefix) {
      offlineProof.delete()
    }
  }

  // Counters for vehicles restart at zero, but the profile bump still invalidates old snapshots.
  // Deleting the directory only succeeds once its files are gone.
  fun invalidateProfile() {
    synchronized(revisions) {
      revisions.profile += 1L
      revisions.vehicles.clear()
      profile.listFiles().orEmpty().forEach(File::delete)
      profile.delete()
    }
  }

  // Returns null when no phone owner is active, the proof is missing or malformed, the schema
  // differs, or the proof belongs to another phone. A missing session_generation defaults to -1,
  // which fails isValid.
  private fun readOfflineOwner(): TripHistoryCacheOwner? {
    val phone = activePhoneOwner() ?: return null
    val proof = readJson(offlineProof) ?: return null
    if (proof.optInt("version") != SchemaVersion ||
        proof.optString("phone") != phoneKey(phone)) {
      return null
    }
    return TripHistoryCacheOwner(
            session =
                SessionKey(
                    environment = environment,
                    accountSubject = proof.optString("subject"),
                    vin = proof.optString("vin"),
                    generation = proof.optLong("session_generation", -1L),
                ),
            issuer = proof.optString("issuer"),
            authorizationGeneration = proof.optString("authorization_generation"))
        .takeIf { it.isValid() }
  }

  // The VIN pattern allows 17 characters from uppercase letters without I, O and Q, plus digits.
  private fun TripHistoryCacheOwner.isValid(): Boolean =
      session.environment == environment &&
          session.generation >= 0 &&
          issuer.isNotBlank() &&
          authorizationGeneration.isNotBlank() &&
          session.accountSubject.isNotBlank() &&
          VinPattern.matches(session.vin) &&
          VinPattern.matches(selectedVin)

  // The vehicle prefix leads the key so invalidateVehicle can match files by name prefix.
  private fun entryKey(access: Access, request: String): String =
      "${access.vehiclePrefix}-${digest(listOf(access.stem, request))}"

  private fun readJson(file: File): JSONObject? =
      try {
        // Empty files and files over 2,000,000 bytes are treated as absent.
        if (!file.isFile || file.length() !in 1..MaxFileBytes.toLong()) null
        else JSONObject(file.readText())
      } catch (_: IOException) {
        null
      } catch (_: JSONException) {
        null
      }

  // Writes a temporary file in the same directory, then moves it over the target atomically. The
  // finally block removes the temporary file if the move did not happen. Returns false when the
  // data is too large, the directory cannot be created, or IO fails.
  private fun writeJson(file: File, record: JSONObject): Boolean {
    val bytes = record.toString().encodeToByteArray()
    if (bytes.size > MaxFileBytes || !profile.isDirectory && !profile.mkdirs()) return false
    var temporary: File? = null
    return try {
      temporary = File.createTempFile("trip-", ".tmp", profile)
      temporary.writeBytes(bytes)
      Files.move(
          temporary.toPath(),
          file.toPath(),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING,
      )
      true
    } catch (_: IOException) {
      false
    } finally {
      temporary?.delete()
    }
  }

  private companion object {
    val profiles = ConcurrentHashMap<String, ProfileRevisions>()
    private const val SchemaVersion = 1
    private const val MaxEntries = 24
    private const val MaxFileBytes = 2_000_000
    val VinPattern = Regex("^[A-HJ-NPR-Z0-9]{17}$")

    /**
     * Leaves out the authorization generation, so one prefix covers the vehicle's entries across
     * authorization generations. Only the first 24 characters of the digest are kept.
     */
    fun vehiclePrefix(owner: TripHistoryCacheOwner, phone: TripHistoryPhoneOwner): String =
        digest(
            listOf(
                phone.userId,
                owner.issuer,
                owner.session.accountSubject,
                owner.session.vin,
            ))
            .take(24)

    fun phoneKey(phone: TripHistoryPhoneOwner): String = digest(listOf(phone.userId))

    /**
     * Encoding the parts as a JSON array keeps their boundaries distinct: ["ab","c"] and
     * ["a","bc"] give different input.
     */
    fun digest(parts: List<String?>): String =
        DeviceAuthCanonicalizer.sha256Hex(JSONArray(parts).toString().encodeToByteArray())
  }
}
