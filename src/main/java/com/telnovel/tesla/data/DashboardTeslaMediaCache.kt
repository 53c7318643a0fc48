/*
 * Keeps the last known media track per vehicle in one JSON record that belongs to one account
 * digest. The record can also hold a selected vehicle, bound to an offline phone key. Each public
 * operation runs under one lock: it parses the whole record through load, edits it, and writes it
 * back through save, while clear simply saves null. read, remember and forgetVehicle require the
 * stored account to match. readOffline checks only the phone key and returns the selected
 * vehicle's row. Records that are too large, malformed or over the row limit read as absent.
 */
package com.telnovel.tesla.data

import android.content.Context
import android.content.SharedPreferences
import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal class DashboardTeslaMediaCache(
    private val load: () -> String?,
    private val save: (String?) -> Unit,
    private val lock: Any = Any(),
) {
    /**
     * The preferences file name includes a digest of the environment, profile slot and
     * installation key id, so each combination gets its own file.
     */
    constructor(
        context: Context,
        environment: String,
        profileSlot: String,
        installationKeyId: String,
    ) : this(
        context.getSharedPreferences(
            "dashboard_tesla_media_${mediaCacheDigest(
                environment,
                profileSlot,
                installationKeyId,
            )}",
            Context.MODE_PRIVATE,
        ),
    )

    /**
     * Android returns the same SharedPreferences instance for a given name, so caches that use the
     * same file share this lock.
     */
    private constructor(preferences: SharedPreferences) : this(
        load = { preferences.getString("snapshots_v1", null) },
        save = { preferences.edit().putString("snapshots_v1", it).apply() },
        lock = preferences,
    )

    /**
     * Returns null when the account differs, when there is no row for the VIN, or when the row
     * fails to parse.
     */
    internal fun read(owner: DashboardTeslaMediaOwner): CachedTeslaMedia? = synchronized(lock) {
        ((record(owner)?.let(::rows) ?: emptyMap())[owner.vin])?.let(::readEntry)
    }

    internal fun readOffline(owner: DashboardTeslaMediaOfflineOwner): CachedTeslaMedia? = synchronized(lock) {
        // The offline path skips the account check and trusts only the phone key.
        val record = record()?.takeIf { it.optString("phone") == owner.key } ?: return@synchronized null
        rows(record)[record.optString("selected")]?.let(::readEntry)
    }

    internal fun confirmSelection(
        owner: DashboardTeslaMediaOwner,
        offlineOwner: DashboardTeslaMediaOfflineOwner,
    ): Unit = synchronized(lock) {
        val existing = record(owner)
        if (existing != null &&
            existing.optString("phone") == offlineOwner.key &&
            existing.optString("selected") == owner.vin
        ) return
        // A record that belongs to another account is replaced with an empty one, so its rows are
        // dropped.
        val record = existing ?: JSONObject().put("account", owner.accountKey).put("rows", JSONArray())
        save(record
            .put("selected", owner.vin)
            .put("phone", offlineOwner.key)
            .toString())
    }

    internal fun forgetSelection(): Unit = synchronized(lock) {
        // Does nothing when no vehicle is selected.
        val record = record()?.takeIf { it.has("selected") } ?: return
        record.remove("phone")
        record.remove("selected")
        save(record.toString())
    }

    internal fun forgetVehicle(owner: DashboardTeslaMediaOwner): Unit = synchronized(lock) {
        val record = record(owner) ?: return
        val values = rows(record).filterKeys { it != owner.vin }
        // The selection is cleared only when it points at the vehicle being removed.
        if (record.optString("selected") == owner.vin) {
            record.remove("phone")
            record.remove("selected")
        }
        save(record.put("rows", JSONArray(values.values.toList())).toString())
    }

    /**
     * Any missing or invalid field yields null instead of throwing; playing is always false for
     * cached data.
     */
    private fun readEntry(row: JSONObject): CachedTeslaMedia? = runCatching {
        CachedTeslaMedia(
            capturedAt = Instant.parse(row.getString("capturedAt")),
            track = row.optJSONObject("track")?.let {
                val title = it.getString("title")
                val artist = it.getString("artist")
                // A failed require is caught by runCatching, so a track with a blank title and a
                // blank artist makes the whole entry null.
                require(title.isNotBlank() || artist.isNotBlank())
                MediaSnapshot(
                    title = title,
                    artist = artist,
                    playing = false,
                    source = it.getString("source"),
                    contentItemIdentifier = it.opt("id") as? String,
                )
            },
        )
    }.getOrNull()

    internal fun remember(
        owner: DashboardTeslaMediaOwner,
        capturedAt: Instant,
        track: MediaSnapshot?,
    ): Unit = synchronized(lock) {
        val record = record(owner) ?: JSONObject().put("account", owner.accountKey)
        val rows = rows(record)
        val existing = rows[owner.vin]
            ?.optString("capturedAt")
            ?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // Only strictly newer captures replace a row; an existing timestamp that cannot be parsed
        // allows the overwrite.
        if (existing != null && capturedAt <= existing) return
        val row = JSONObject()
            .put("vin", owner.vin)
            .put("capturedAt", capturedAt.toString())
        track?.let {
            // If any field is longer than 512 characters, the whole write is abandoned, not just
            // the track.
            if (listOfNotNull(it.title, it.artist, it.source, it.contentItemIdentifier)
                .any { value -> value.length > MaxFieldLength }
            ) return
            row.put("track", JSONObject()
                .put("title", it.title)
                .put("artist", it.artist)
                .put("source", it.source)
                .put("id", it.contentItemIdentifier))
        }
        // Keep room for the new row within the row limit.
        val values = rows.filterKeys { it != owner.vin }.values.toList()
            .takeLast(MaxRows - 1) + row
        val next = record
            .put("rows", JSONArray(values))
            .toString()
        // A result over 256 KiB is silently not saved, because record() would reject it on read.
        if (next.length <= MaxCacheLength) save(next)
    }

    internal fun clear() = synchronized(lock) { save(null) }

    private fun record(owner: DashboardTeslaMediaOwner? = null): JSONObject? = runCatching {
        load()?.takeIf { it.length <= MaxCacheLength }?.let(::JSONObject)
    }.getOrNull()?.takeIf { owner == null || it.optString("account") == owner.accountKey }

    private fun rows(root: JSONObject?): Map<String, JSONObject> = runCatching {
        val rows = root?.optJSONArray("rows") ?: return@runCatching emptyMap()
        // More than 16 rows, or any bad row, empties the whole set; for a duplicate VIN, the later
        // row wins.
        if (rows.length() > MaxRows) return@runCatching emptyMap()
        buildMap<String, JSONObject> {
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                put(row.getString("vin"), row)
            }
        }
    }.getOrDefault(emptyMap())

    private companion object {
        const val MaxRows = 16
        const val MaxCacheLength = 256 * 1024
        const val MaxFieldLength = 512
    }
}

/**
 * Encoding the parts as a JSON array keeps their boundaries, so ("a","bc") and ("ab","c") hash
 * differently.
 */
internal fun mediaCacheDigest(vararg parts: String): String =
    DeviceAuthCanonicalizer.sha256Hex(JSONArray(parts.toList()).toString().encodeToByteArray())
