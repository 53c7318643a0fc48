/*
 * Checks one vehicle model manifest and decrypts its asset. The constructor reads the fields with
 * JSONObject getters, which throw when a field is missing. init then rejects a wrong identifier,
 * malformed hashes or inconsistent sizes. decrypt checks the ciphertext's size and hash, opens it
 * with AES-GCM and then runs validateAsset on the plaintext.
 */
package com.telnovel.tesla.app

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * One Android vehicle model release as its manifest describes it: an AES-GCM ciphertext
 * (12-byte nonce first, 128-bit tag) of a GLB asset, with the hashes and sizes of both.
 */
internal class AndroidVehicleModelPackage(val manifest: JSONObject, expectedIdentifier: String) {
    val identifier: String = manifest.getString("identifier")
    val version: String = manifest.getString("assetVersion")
    val assetHash: String = manifest.getString("assetSHA256")
    val ciphertextHash: String = manifest.getString("ciphertextSHA256")
    val encryptedBytes: Long = manifest.getLong("encryptedBytes")
    val assetBytes: Long = manifest.getLong("assetBytes")
    val profile: JSONObject = manifest.getJSONObject("profile")

    init {
        require(identifier == expectedIdentifier) { "车型清单不匹配" }
        require(Sha256.matches(assetHash) && Sha256.matches(ciphertextHash)) { "车型清单无效" }
        // The 28 bytes are the 12-byte nonce plus the 16-byte (128-bit) tag, so a 1000-byte asset
        // needs encryptedBytes of 1028.
        require(encryptedBytes == assetBytes + 28 && assetBytes > 0) { "车型清单无效" }
    }

    fun validateAsset(bytes: ByteArray) {
        // The size is compared first, so the hash is computed only when the length already
        // matches.
        require(bytes.size.toLong() == assetBytes && sha256(bytes) == assetHash) { "车型资源校验失败" }
    }

    fun decrypt(encrypted: ByteArray): ByteArray {
        require(encrypted.size.toLong() == encryptedBytes && sha256(encrypted) == ciphertextHash) { "车型资源校验失败" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(Base64.decode(manifest.getString("contentKey"), Base64.NO_WRAP), "AES"),
            GCMParameterSpec(128, encrypted.copyOfRange(0, 12)),
        )
        // Authenticated data joins identifier, version and asset hash with newlines; a mismatch in
        // any makes doFinal throw.
        cipher.updateAAD("$identifier\n$version\n$assetHash".toByteArray(Charsets.UTF_8))
        // Decrypts everything after the nonce, tag included, and returns the plaintext only if
        // validateAsset passes.
        return cipher.doFinal(encrypted, 12, encrypted.size - 12).also(::validateAsset)
    }

    private companion object {
        /**
         * Full-match lowercase hex, which is the same form sha256 produces, so comparisons are
         * case-consistent.
         */
        val Sha256 = Regex("[a-f0-9]{64}")

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
