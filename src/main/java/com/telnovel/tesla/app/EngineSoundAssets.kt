package com.telnovel.tesla.app

import java.security.MessageDigest
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import com.telnovel.tesla.network.AndroidInstallationCredentialStore
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEndpoint
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.CoreEndpoints
import com.telnovel.tesla.network.HttpMethod
import com.telnovel.tesla.network.SignedCoreApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyStore
import java.util.zip.InflaterInputStream
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun String.soundIdentifier(): String = also { value ->
    // Accepts 1–64 lowercase letters, digits or hyphens, with no leading hyphen; otherwise throws.
    require(Regex("[a-z0-9][a-z0-9-]{0,63}").matches(value))
}

/**
 * Always 64 lowercase hex characters, two per digest byte.
 */
fun soundHash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
    .digest(bytes)
    .joinToString("") { byte -> "%02x".format(byte) }

/*
 * Downloads, verifies, caches and decrypts engine sound banks for one environment and account
 * scope, keeping all files under a per-scope directory in no-backup storage. catalog() fetches and
 * validates the sound list, and falls back to the cached list or to the selected sound when that
 * fails. select() and loadForPreview() go through prepareUnlocked(), which either reuses a
 * verified cache file or requests a grant (the content key) and the encrypted asset. The content
 * key is then stored beside the ciphertext, wrapped by an Android Keystore AES key. loadSelected()
 * tries the cache first and then refreshes from the catalog. A coroutine Mutex serializes catalog,
 * cache and selection work, and every file is written through AtomicFile.
 */


/**
 * Each instance owns one directory, and different account scopes never share cache or selection
 * files because the scope's hash is part of the path.
 */
class EngineSoundAssets(
    context: Context,
    val environment: String,
    accountScope: String
) {
    private val context: Context = context.applicationContext
    /**
     * The scope is stored only as its SHA-256 hex, giving a 64-character directory name under
     * engine-sounds/<environment>/.
     */
    private val root = File(
        context.noBackupFilesDir,
        "engine-sounds/$environment/${soundHash(accountScope.toByteArray())}"
    )
    /**
     * Built on first use. The "test" environment gets the staging host and every other value gets
     * the production host. Redirects are off, and the transport's response cap is
     * MaxEncryptedBytes. Building it also forces the credential to be created.
     */
    private val api by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val url = ApiServerSelection.baseUrlOverride() ?:
            if (environment == "test") "https://staging.northwind.example" else "https://api.acme.example"
        SignedCoreApiClient(
            ApiEnvironment(url, url),
            AndroidInstallationRequestSigner(credential),
            UrlConnectionHttpTransport(followRedirects = false, maximumResponseBytes = MaxEncryptedBytes),
            mapOf(
                "X-Device-ID" to credential.keyId,
                "X-Platform" to "android",
                "X-App-Version" to "1.5.0",
                "X-Build-Number" to "10505"
            )
        )
    }
    /**
     * Loaded or created once per instance. Its keyId serves both as the device header and as the
     * query's device key id.
     */
    private val credential by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        AndroidInstallationCredentialStore(environment).getOrCreate()
    }
    /**
     * Mutex is not reentrant, so code already holding it calls the Unlocked helpers and never the
     * public methods that lock again.
     */
    private val lock = Mutex()

    /**
     * Every request carries these parameters. version is added only when given: the sound version
     * for grant and asset requests, or the cover hash for covers.
     */
    private fun query(version: String? = null) = buildMap {
        put("platform", "android")
        put("engine_contract_version", "1")
        put("device_auth_key_id", credential.keyId)
        put("device_auth_public_key", credential.publicKeyBase64Url)
        version?.let { put("version", it) }
    }

    /**
     * The raw body is cached only after parsing and validation pass, so catalog.json only ever
     * holds a list that was valid when it was written.
     */
    suspend fun catalog(): List<EngineSoundDescriptor> = withContext(Dispatchers.IO) {
        lock.withLock {
            runCatching {
                val response = api.execute(CoreEndpoints.engineSounds, query())
                require(response.statusCode == 200) { "音色列表暂时无法加载" }
                val catalog = JSONObject(response.bodyUtf8)
                val sounds = parseCatalog(catalog)
                atomic(File(root, "catalog.json"), response.body)
                sounds
            }.getOrElse { error ->
                if (error !is Exception || error is CancellationException) throw error
                readCachedCatalog()
                    ?: selected()?.let { listOf(it) }
                    ?: throw error
            }
        }
    }

    /**
     * Any failure, including a missing file, a parse error or a validation error, gives null.
     */
    private fun readCachedCatalog(): List<EngineSoundDescriptor>? = runCatching {
        parseCatalog(JSONObject(AtomicFile(File(root, "catalog.json")).readFully().toString(Charsets.UTF_8)))
    }.getOrNull()

    private fun parseCatalog(catalog: JSONObject): List<EngineSoundDescriptor> {
        // Requiring a matching environment keeps a list fetched for one environment from being
        // cached or used in another.
        require(
            catalog.getBoolean("ok") &&
                catalog.getInt("schemaVersion") == 1 &&
                catalog.getString("environment") == environment
        )
        val array = catalog.getJSONArray("sounds")
        // The array may hold at most 200 sounds. An empty array passes and yields an empty list.
        require(array.length() <= 200)
        return (0 until array.length()).map { EngineSoundDescriptor(array.getJSONObject(it)) }
            .also { sounds ->
                require(sounds.map(EngineSoundDescriptor::id).distinct().size == sounds.size)
                sounds.forEach(::validateDescriptor)
            }
    }

    /**
     * Throws IllegalArgumentException, or JSONException when a field is missing, unless the
     * manifest matches this environment and the descriptor's own id and version.
     */
    private fun validateDescriptor(descriptor: EngineSoundDescriptor) {
        val m = descriptor.manifest
        require(
            m.getInt("schemaVersion") == 1 &&
                m.getInt("engineContractVersion") == 1 &&
                m.getString("environment") == environment &&
                m.getString("identifier") == descriptor.id &&
                m.getString("version") == descriptor.version
        )
        if (environment == "production") {
            // Only production checks testOnly. There the field must be present, because getBoolean
            // throws when it is absent.
            require(!descriptor.json.getBoolean("testOnly"))
        }
        // 28 is the smallest payload decode can handle: a 12-byte nonce plus a 16-byte GCM tag.
        require(descriptor.bytes in 28..MaxEncryptedBytes)
        require(m.getInt("plainBytes") in 1..MaxPlainBytes)
        // Both hashes must be 64 lowercase hex characters, the format soundHash produces, so later
        // comparisons are plain string equality.
        listOf("ciphertextSHA256", "plainSHA256").forEach {
            require(m.getString(it).matches(Regex("[a-f0-9]{64}")))
        }
    }

    /**
     * Reads without [lock], under the selection lock that every write of selected.json holds. A
     * missing, corrupt or no-longer-valid selection gives null.
     */
    fun selected(): EngineSoundDescriptor? = runCatching {
        EngineSoundDescriptor(
            JSONObject(
                synchronized(SelectionLock) {
                    AtomicFile(File(root, "selected.json")).readFully()
                }.toString(Charsets.UTF_8)
            )
        ).also(::validateDescriptor)
    }.getOrNull()

    /**
     * Checks presence only; loadUnlocked does the integrity checks. A leftover .bak from an
     * interrupted AtomicFile write also counts, because AtomicFile.openRead restores the backup.
     */
    fun isDownloaded(sound: EngineSoundDescriptor): Boolean {
        validateDescriptor(sound)
        val file = File(root, "${sound.cacheId}.cache")
        return file.isFile || File("${file.path}.bak").isFile
    }

    suspend fun loadCover(sound: EngineSoundDescriptor): android.graphics.Bitmap? =
        withContext(Dispatchers.IO) {
            // Returns null when the sound has no cover. A cached file is used only if it still
            // matches the cover's size, hash and dimensions; otherwise the cover is fetched again,
            // with its hash as the version parameter.
            val cover = sound.cover ?: return@withContext null
            val file = File(root, "cover-${cover.hash}.jpg")
            runCatching {
                decodeCover(cover, AtomicFile(file).readFully())
            }.getOrNull()?.let { return@withContext it }
            val response = api.execute(
                ApiEndpoint(HttpMethod.GET, cover.path.removePrefix("/")),
                query(cover.hash)
            )
            require(response.statusCode == 200)
            val bitmap = decodeCover(cover, response.body)
            // Checked after decoding, so a cancelled call writes no file.
            coroutineContext.ensureActive()
            atomic(file, response.body)
            bitmap
        }

    /**
     * First decodes only the bounds, so width and height are compared with the descriptor before
     * the full bitmap is allocated. A null full decode becomes IllegalArgumentException through
     * requireNotNull.
     */
    private fun decodeCover(cover: EngineSoundCover, data: ByteArray) =
        data.also {
            require(it.size == cover.bytes && soundHash(it) == cover.hash)
            val bounds = android.graphics.BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size, bounds)
            require(bounds.outWidth == cover.width && bounds.outHeight == cover.height)
        }.let { requireNotNull(android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size)) }

    /**
     * selected.json is written only after prepareUnlocked returns a decrypted bank, so a sound
     * that fails to load is never stored as the selection.
     */
    suspend fun select(sound: EngineSoundDescriptor) = withContext(Dispatchers.IO) {
        lock.withLock {
            prepareUnlocked(sound)
            coroutineContext.ensureActive()
            synchronized(SelectionLock) {
                atomic(
                    File(root, "selected.json"),
                    sound.json.toString().toByteArray(Charsets.UTF_8)
                )
            }
        }
    }

    /**
     * Downloads and caches the same way select does, but leaves selected.json unchanged.
     */
    suspend fun loadForPreview(sound: EngineSoundDescriptor): EngineSoundBank =
        withContext(Dispatchers.IO) {
            lock.withLock { prepareUnlocked(sound) }
        }

    /** Callers must hold [lock]. */
    private suspend fun prepareUnlocked(descriptor: EngineSoundDescriptor): EngineSoundBank {
        // Validating first means a descriptor from any source (catalog, selection file or caller)
        // is checked before any network use.
        validateDescriptor(descriptor)
        coroutineContext.ensureActive()
        if (isDownloaded(descriptor)) {
            // A corrupt cache file is ignored here and overwritten by the fresh download.
            runCatching { loadUnlocked(descriptor) }.getOrNull()?.let { return it }
        }
        val grant = api.execute(
            ApiEndpoint(HttpMethod.GET, "speed/engine-sounds/${descriptor.id}/grant"),
            query(descriptor.version)
        )
        require(grant.statusCode == 200) { "音色已更新或暂不可下载，请刷新列表" }
        val grantJson = JSONObject(grant.bodyUtf8)
        require(grantJson.getBoolean("ok"))
        val grantManifest = grantJson.getJSONObject("manifest")
        val expectedKeys = descriptor.manifest.keys().asSequence().toSet()
        val grantedKeys = grantManifest.keys().asSequence().toSet()
        // The granted manifest must have exactly the descriptor's keys with equal values. For
        // example, a changed ciphertextSHA256 or an extra key refuses the grant, which ties the
        // key to the manifest the catalog advertised.
        require(grantedKeys == expectedKeys && expectedKeys.all { grantManifest.get(it) == descriptor.manifest.get(it) })
        val key = Base64.decode(grantJson.getString("contentKey"), Base64.NO_WRAP)
        // The finally block zeroes the raw content key whether the download, decryption or caching
        // fails.
        try {
            // 32 bytes makes it an AES-256 key.
            require(key.size == 32)
            val asset = api.execute(
                ApiEndpoint(HttpMethod.GET, "speed/engine-sounds/${descriptor.id}/asset"),
                query(descriptor.version)
            )
            require(asset.statusCode == 200) { "音色下载失败" }
            // The asset is fully decrypted and checked before anything is written, so only
            // ciphertext that decrypts correctly reaches the cache.
            val bank = decode(descriptor, asset.body, key)
            coroutineContext.ensureActive()
            val wrapped = wrapKey(key, descriptor.cacheId)
            // Cache layout is a 4-byte big-endian length, the wrapped key, then the server
            // ciphertext unchanged. The wrapped key is a 12-byte IV plus 48 bytes of GCM output
            // (32 + 16), so 60 bytes, and the file is descriptor.bytes + 64 bytes.
            val payload = ByteArrayOutputStream(asset.body.size + wrapped.size + 4)
            DataOutputStream(payload).use {
                it.writeInt(wrapped.size)
                it.write(wrapped)
                it.write(asset.body)
            }
            atomic(File(root, "${descriptor.cacheId}.cache"), payload.toByteArray())
            return bank
        } finally {
            key.fill(0)
        }
    }

    /**
     * Tries the cache under the lock. On a miss, the lock is released before calling catalog(),
     * which takes the lock itself. The catalog entry with the same id is used, or the stored
     * selection when the catalog has none.
     */
    suspend fun loadSelected(): EngineSoundBank = withContext(Dispatchers.IO) {
        val selected = selected() ?: throw IllegalArgumentException("请先选择声浪")
        lock.withLock { runCatching { loadUnlocked(selected) }.getOrNull() }?.let { return@withContext it }
        val descriptor = catalog().firstOrNull { it.id == selected.id } ?: selected
        lock.withLock {
            val bank = prepareUnlocked(descriptor)
            coroutineContext.ensureActive()
            // When the catalog entry has a different cacheId, the selection moves to it, but only
            // after the new bank has loaded.
            if (descriptor.cacheId != selected.cacheId) {
                synchronized(SelectionLock) {
                    atomic(
                        File(root, "selected.json"),
                        descriptor.json.toString().toByteArray(Charsets.UTF_8)
                    )
                }
            }
            bank
        }
    }

    /** Callers must hold [lock]. */
    private fun loadUnlocked(descriptor: EngineSoundDescriptor): EngineSoundBank {
        validateDescriptor(descriptor)
        val file = File(root, "${descriptor.cacheId}.cache")
        return AtomicFile(file).openRead().use { stream ->
            val size = file.length()
            // Allowed sizes are the ciphertext plus 4 length bytes plus a wrapped key of 28 to 256
            // bytes. For 1000 bytes of ciphertext that means a file of 1032 to 1260 bytes.
            require(size in (descriptor.bytes + 32L)..(descriptor.bytes + 260L)) { "音色缓存已损坏，请重新下载" }
            DataInputStream(stream).run {
                val wrappedSize = readInt()
                require(wrappedSize in 28..256)
                val wrapped = ByteArray(wrappedSize).also(::readFully)
                val encrypted = ByteArray(descriptor.bytes).also(::readFully)
                // Trailing bytes make the file invalid.
                require(read() == -1)
                // Unwrapping fails the GCM tag check if the cacheId differs or the Keystore key
                // was replaced, so a cache file cannot be opened under another descriptor.
                val key = unwrapKey(wrapped, descriptor.cacheId)
                try {
                    decode(descriptor, encrypted, key)
                } finally {
                    key.fill(0)
                }
            }
        }
    }

    private fun decode(
        descriptor: EngineSoundDescriptor,
        encrypted: ByteArray,
        key: ByteArray
    ): EngineSoundBank {
        val m = descriptor.manifest
        // The ciphertext's length and hash are checked before any decryption work.
        require(encrypted.size == descriptor.bytes && soundHash(encrypted) == m.getString("ciphertextSHA256")) {
            "音色校验失败"
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the nonce, and the tag is 128 bits.
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, encrypted.copyOfRange(0, 12))
        )
        // This AAD binds the ciphertext to the environment, sound id, version and plaintext hash,
        // joined by newlines. Any mismatch makes doFinal throw AEADBadTagException instead of
        // returning data.
        cipher.updateAAD(
            listOf(
                "acme-engine-sound",
                "1",
                environment,
                descriptor.id,
                descriptor.version,
                "1",
                m.getString("plainSHA256")
            ).joinToString("\n").toByteArray(Charsets.UTF_8)
        )
        val compressed = cipher.doFinal(
            encrypted,
            12,
            encrypted.size - 12
        )
        // Inflates with a running limit. The loop throws as soon as the total would exceed the
        // manifest's plainBytes, so oversized output stops early rather than after full expansion.
        val plain = try {
            InflaterInputStream(ByteArrayInputStream(compressed)).use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    require(output.size().toLong() + read <= m.getInt("plainBytes")) { "音色解压大小超限" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } finally {
            // The decompressed intermediate buffer is zeroed whether or not inflation succeeded.
            compressed.fill(0)
        }
        try {
            // The exact size and SHA-256 must match the manifest, and the plaintext is zeroed in
            // the finally block after parsing.
            require(
                plain.size == m.getInt("plainBytes") &&
                    soundHash(plain) == m.getString("plainSHA256")
            )
            val value = JSONObject(plain.toString(Charsets.UTF_8))
            require(
                value.getString("identifier") == descriptor.id &&
                    value.getString("version") == descriptor.version
            )
            if (environment == "production") require(!value.getBoolean("testOnly"))
            return EngineSoundBank.decode(value)
        } finally {
            plain.fill(0)
        }
    }

    /**
     * Gets or creates one 256-bit AES-GCM key per environment in the Android Keystore. KeyLock is
     * shared by every instance, so two threads cannot both generate the same alias.
     */
    private fun deviceKey(): SecretKey = synchronized(KeyLock) {
        val alias = "acme.engine-sound.$environment.v1"
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
            init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            generateKey()
        }
    }

    /**
     * The Keystore picks a random IV on encrypt, so the IV is read back from the cipher and
     * prefixed. cacheId is the AAD, so the wrapped key opens only for the same cacheId.
     */
    private fun wrapKey(key: ByteArray, cacheId: String): ByteArray = Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.ENCRYPT_MODE, deviceKey())
        updateAAD(cacheId.toByteArray(Charsets.UTF_8))
        iv + doFinal(key)
    }

    /**
     * Reverses wrapKey: the first 12 bytes are the IV, and the rest is ciphertext plus tag.
     */
    private fun unwrapKey(wrapped: ByteArray, cacheId: String): ByteArray = Cipher.getInstance("AES/GCM/NoPadding").run {
        init(
            Cipher.DECRYPT_MODE,
            deviceKey(),
            GCMParameterSpec(128, wrapped.copyOfRange(0, 12))
        )
        updateAAD(cacheId.toByteArray(Charsets.UTF_8))
        doFinal(wrapped, 12, wrapped.size - 12)
    }

    /**
     * AtomicFile keeps the old file as a backup until finishWrite. On any Exception, failWrite
     * discards the partial data, so readers see either the old bytes or the new ones.
     */
    private fun atomic(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
    }

    companion object {
        /**
         * Caps both the stored ciphertext size and the transport's response body.
         */
        const val MaxEncryptedBytes = 16 * 1024 * 1024
        /**
         * Upper bound for the manifest's plainBytes, and therefore for the inflated plaintext.
         */
        const val MaxPlainBytes = 24 * 1024 * 1024
        private val KeyLock = Any()
        private val SelectionLock = Any()
    }
}
