/*
 * Keeps one phone-account session per context string as an AES-GCM encrypted JSON file in
 * no-backup storage, using an AES key held in the Android Keystore. write validates the session,
 * serializes it, encrypts it with the context as associated data and swaps the file in atomically;
 * read reverses each step. Both methods are synchronized on the instance. read turns any failure
 * (missing file, no key, bad tag, invalid fields) into null. Writing null deletes the file.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.telnovel.tesla.data.PhoneAccountSessionStore
import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import com.telnovel.tesla.network.PhoneAccountInputPolicy
import com.telnovel.tesla.network.PhoneAccountProvider
import com.telnovel.tesla.network.PhoneAccountSession
import java.io.File
import java.nio.charset.StandardCharsets
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore
import org.json.JSONObject

class PhoneAccountEncryptedSessionStore(
    context: Context,
    private val onSessionSaved: () -> Unit = {},
) : PhoneAccountSessionStore {
    // Shared by both methods; read's local `root` JSON variable shadows this field.
    private val root = File(context.applicationContext.noBackupFilesDir, "phone-account-encrypted-v1")
    private val keyAlias = "maodou.phone-account.session.v1"

    @Synchronized
    override fun read(context: String): PhoneAccountSession? = runCatching {
        // The file name is a hash of the context, so `read` and `write` for the same context meet
        // at one file.
        val file = AtomicFile(File(root, "${storageKey(context)}.bin"))
        // A missing file returns null before the keystore is touched.
        if (!file.baseFile.isFile) return@runCatching null
        val payload = file.readFully()
        // Payload layout is 12-byte IV, ciphertext, then 16-byte GCM tag, so the smallest accepted
        // size is 12 + 1 + 16 = 29 bytes.
        require(payload.size in 29..16384)
        val cipher = Cipher.getInstance(Transformation)
        // create = false makes `key` throw when no key exists yet, which `runCatching` turns into
        // null, so reading never creates a key.
        cipher.init(Cipher.DECRYPT_MODE, key(create = false), GCMParameterSpec(128, payload.copyOfRange(0, 12)))
        // The context is authenticated data, so a file read under a different context fails the
        // tag check in `doFinal`.
        cipher.updateAAD(context.toByteArray(StandardCharsets.UTF_8))
        val root = JSONObject(String(cipher.doFinal(payload.copyOfRange(12, payload.size)), StandardCharsets.UTF_8))
        val userId = root.getString("userId")
        val sessionToken = root.getString("sessionToken")
        val maskedPhone = root.getString("maskedPhone")
        val provider = checkNotNull(PhoneAccountProvider.decode(root.opt("provider")))
        require(
            root.optInt("schemaVersion") == 1
                && PhoneAccountInputPolicy.validUserId(userId)
                && PhoneAccountInputPolicy.validSessionToken(sessionToken)
                && provider.acceptsMaskedPhone(maskedPhone),
        )
        PhoneAccountSession(
            userId = userId,
            sessionToken = sessionToken,
            maskedPhone = maskedPhone,
            expiresAt = Instant.parse(root.getString("expiresAt")),
            usesPublishedDashboardDefault = root.opt("usesPublishedDashboardDefault") == true,
            provider = provider,
        )
    }.getOrNull()

    @Synchronized
    override fun write(context: String, session: PhoneAccountSession?) {
        val file = AtomicFile(File(root, "${storageKey(context)}.bin"))
        // A null session means sign-out: the file is removed, and the check throws if it still
        // exists.
        if (session == null) {
            file.delete()
            check(!file.baseFile.exists()) { "phone_session_save_failed" }
            return
        }
        require(
            PhoneAccountInputPolicy.validUserId(session.userId)
                && PhoneAccountInputPolicy.validSessionToken(session.sessionToken)
                && session.provider.acceptsMaskedPhone(session.maskedPhone),
        )
        val plaintext = JSONObject()
            .put("schemaVersion", 1)
            .put("userId", session.userId)
            .put("sessionToken", session.sessionToken)
            .put("maskedPhone", session.maskedPhone)
            .put("provider", session.provider.wireName)
            .put("expiresAt", session.expiresAt.toString())
            .put("usesPublishedDashboardDefault", session.usesPublishedDashboardDefault)
            .toString()
            .toByteArray(StandardCharsets.UTF_8)
        val cipher = Cipher.getInstance(Transformation)
        // No IV is supplied; the key requires randomized encryption, so the cipher picks a fresh
        // IV, read back from `cipher.iv` below.
        cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
        cipher.updateAAD(context.toByteArray(StandardCharsets.UTF_8))
        // Produces the same IV-then-ciphertext-and-tag layout that `read` splits at byte 12.
        val output = cipher.iv + cipher.doFinal(plaintext)
        root.mkdirs()
        val stream = file.startWrite()
        // On failure `failWrite` discards the partial write, leaving any earlier file as it was,
        // and the error is rethrown.
        try {
            stream.write(output)
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
        // Runs only after the file has been written, and only for SMS sessions.
        if (session.provider == PhoneAccountProvider.SMS) onSessionSaved()
    }

    // SHA-256 hex of the UTF-8 bytes of the context.
    private fun storageKey(accountPartitionKey: String): String =
        DeviceAuthCanonicalizer.sha256Hex(accountPartitionKey.toByteArray(StandardCharsets.UTF_8))

    // Returns the existing key under the alias; otherwise it throws when create is false, or
    // generates a 256-bit GCM key.
    private fun key(create: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        check(create) { "phone_session_key_unavailable" }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val Transformation = "AES/GCM/NoPadding"
    }
}
