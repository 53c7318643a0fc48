/*
 * Keeps one opaque ARGB paint colour per vehicle model id in a JSON file and exposes the current
 * map and revision as a StateFlow. The file is read once when the instance is built, and every
 * later read goes through the flow. save runs on the IO dispatcher under a mutex, writes the file
 * first, and only then publishes the new snapshot. shared gives one process-wide instance, while
 * atDirectory builds an uncached one for a chosen directory.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.util.AtomicFile

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

class GenericVehiclePaintRepository private constructor(
    context: Context,
    storageDirectory: File? = null
) {
    private val file = File(
        storageDirectory ?: File(context.applicationContext.noBackupFilesDir, "generic-vehicle-license-plate"),
        "paint-colors.json"
    )
    private val mutex = Mutex()
    /**
     * read() runs on the constructing thread, so building an instance does file I/O on that
     * thread.
     */
    private val mutableState = MutableStateFlow(read())
    val state: StateFlow<GenericVehiclePaintSnapshot> = mutableState.asStateFlow()

    suspend fun save(modelId: String, argb: Long) = withContext(Dispatchers.IO) {
        // Ids such as "cw-vehicle-3-12" pass; any other id throws IllegalArgumentException to the
        // caller.
        require("^cw-vehicle-[0-9]+-[0-9]+$".toRegex().matches(modelId))
        mutex.withLock {
            // The infix calls group from the left, so the RGB bits are kept and alpha is forced
            // opaque: 0x12345678 becomes 0xFF345678.
            val encoded = argb and 0xffffff or 0xff000000
            val current = mutableState.value
            // An unchanged colour returns early, so there is no file write, no new revision and no
            // flow emission.
            if (current.colors[modelId] == encoded) return@withContext
            val colors = current.colors + (modelId to encoded)
            val revision = UUID.randomUUID().toString()
            writeGenericVehicleAppearanceFile(
                file,
                JSONObject()
                    .put("schemaVersion", 1)
                    .put("revision", revision)
                    .put("colors", JSONObject().also { object_ ->
                        colors.forEach { (id, value) ->
                            object_.put(id, "#%06X".format(value and 0xFFFFFF))
                        }
                    })
                    .toString()
                    .toByteArray()
            )
            // If the write throws, this line is skipped, so the published state stays as it was.
            mutableState.value = GenericVehiclePaintSnapshot(colors, revision)
        }
    }

    /**
     * A missing file, bad JSON, another schemaVersion or a bad revision all yield an empty default
     * snapshot.
     */
    private fun read() = runCatching {
        val object_ = JSONObject(String(AtomicFile(file).readFully()))
        require(object_.optInt("schemaVersion") == 1)
        val revision = object_.getString("revision")
        // The revision must parse as a UUID and match its canonical form, ignoring case.
        require(UUID.fromString(revision).toString().equals(revision, true))
        val colors = object_.getJSONObject("colors")
        GenericVehiclePaintSnapshot(
            colors.keys().asSequence().mapNotNull { id ->
                val value = colors.optString(id)
                // A bad id or colour drops only that entry; "#1A2B3C" loads as 0xFF1A2B3C.
                if ("^cw-vehicle-[0-9]+-[0-9]+$".toRegex().matches(id) &&
                    "^#[A-Fa-f0-9]{6}$".toRegex().matches(value)
                ) id to (0xff000000 or value.drop(1).toLong(16)) else null
            }.toMap(),
            revision
        )
    }.getOrDefault(GenericVehiclePaintSnapshot())

    companion object {
        @Volatile
        private var instance: GenericVehiclePaintRepository? = null

        // This uses double-checked locking, so the context matters only on the first call.
        fun shared(context: Context): GenericVehiclePaintRepository =
            instance ?: synchronized(this) {
                instance ?: GenericVehiclePaintRepository(context).also {
                    instance = it
                }
            }

        // Each call builds a new instance, which is not cached.
        fun atDirectory(context: Context, directory: File): GenericVehiclePaintRepository =
            GenericVehiclePaintRepository(context, directory)
    }
}
