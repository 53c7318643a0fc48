/*
 * Keeps one signing key pair per environment and optional profile scope in the Android Keystore
 * and exposes it as an InstallationCredential. getOrCreate generates the pair on first use,
 * existing only reads it, and delete removes it. All three hold a lock shared by every instance,
 * so generation, reads and deletion do not interleave within the process. readCredential derives
 * the key id and encoded public key from the uncompressed public point and wraps the private key
 * in a signing closure.
 */
package com.telnovel.tesla.network

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class AndroidInstallationCredentialStore(
    environmentName: String,
    profileScope: String? = null
) {
    /**
     * The environment name is lowercased, so "Prod" and "prod" map to the same key. A scope
     * appends a suffix, so each scope gets its own key.
     */
    private val alias: String = buildString {
        append("maodou.device-auth.v2.")
        append(environmentName.lowercase())
        if (profileScope != null) {
            require(Regex("").matches(profileScope))
            append(".tesla.").append(profileScope)
        }
    }

    fun getOrCreate(): InstallationCredential =
        synchronized(creationLock) {
            val keyStore = loadKeyStore()
            // A new pair is generated only when the alias is absent, so repeated calls return the
            // same key and key id.
            if (!keyStore.containsAlias(alias)) {
                val generator = KeyPairGenerator.getInstance(
                    "",
                    "AndroidKeyStore"
                )
                // The key is limited to signing with SHA-256 digests and is usable without user
                // authentication.
                generator.initialize(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec(""))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(false)
                        .build()
                )
                generator.generateKeyPair()
            }
            // Both branches read the credential back from the store, so a fresh key and an
            // existing one yield the same shape.
            keyStore.readCredential()
        }

    /**
     * Lets callers check for a key without creating one, and returns null when the alias is
     * absent.
     */
    fun existing(): InstallationCredential? =
        synchronized(creationLock) {
            val keyStore = loadKeyStore()
            if (keyStore.containsAlias(alias)) keyStore.readCredential() else null
        }

    /**
     * After deletion the next getOrCreate generates a new pair, so keyId changes.
     */
    fun delete() {
        synchronized(creationLock) {
            loadKeyStore().deleteEntry(alias)
        }
    }

    /**
     * The AndroidKeyStore instance must be loaded before use, and it is loaded with no input
     * stream.
     */
    private fun loadKeyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun KeyStore.readCredential(): InstallationCredential {
        // Throws IllegalStateException if the entry vanished between the alias check and this
        // read.
        val privateKey = checkNotNull(getKey(alias, null)) as PrivateKey
        val publicKey = getCertificate(alias).publicKey as ECPublicKey
        // Builds the uncompressed point as a 0x04 prefix followed by X and then Y, each passed
        // through toFixedUnsigned(32).
        val uncompressedPublicKey = byteArrayOf(0x04) +
            publicKey.w.affineX.toFixedUnsigned(32) +
            publicKey.w.affineY.toFixedUnsigned(32)
        // The key id is the hex SHA-256 of those bytes, so it stays stable for a key and changes
        // when the key is regenerated.
        val keyId = DeviceAuthCanonicalizer.sha256Hex(uncompressedPublicKey)
        val publicKeyBase64 = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(uncompressedPublicKey)
        // Each sign call creates its own Signature instance, so calls share no signing state.
        return InstallationCredential(
            keyId = keyId,
            publicKeyBase64Url = publicKeyBase64,
            sign = { canonicalPayload ->
                Signature.getInstance("").run {
                    initSign(privateKey)
                    update(canonicalPayload)
                    sign()
                }
            }
        )
    }

    /**
     * Kept in the companion so the lock is shared across all store instances.
     */
    private companion object {
        val creationLock = Any()
    }
}
