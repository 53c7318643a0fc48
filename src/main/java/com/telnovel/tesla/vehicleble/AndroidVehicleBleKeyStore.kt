/*
 * Keeps one Android Keystore EC key pair per vehicle VIN, with a JSON metadata record in
 * SharedPreferences, and uses that key for ECDH with a vehicle's public key. ensureKeyForVin
 * generates the key and writes the record. keyForVin returns a record only when its stored public
 * key matches the live keystore key, both byte for byte and by SHA-256 fingerprint. Pairing-status
 * updates rewrite the record and move a selected-VIN pointer, which selectedPairedVin fills in by
 * itself when exactly one record is paired. An optional profile id splits both the preference file
 * and the key aliases, so removeProfileKeys can wipe one profile.
 */
package com.telnovel.tesla.vehicleble

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.EllipticCurve
import java.util.Collections
import javax.crypto.KeyAgreement
import org.json.JSONObject

/**
 * Implements VehicleBleKeyStore by storing private keys in the platform keystore and only
 * descriptive metadata in preferences.
 */
class AndroidVehicleBleKeyStore(
    context: Context,
    teslaProfile: String? = null,
) : VehicleBleKeyStore {

    /**
     * A non-null profile must be a lowercase hyphenated UUID, or construction throws
     * IllegalArgumentException. A null profile gives an empty suffix, so the preference file name
     * and aliases have no profile part.
     */
    private val profileSuffix = teslaProfile?.let { profile ->
        require(
            profile.matches(
                Regex("^[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}$"),
            ),
        )
        "_$profile"
    }.orEmpty()
    private val preferences = context.applicationContext.getSharedPreferences(
        "tesla_ble_key_metadata_v1$profileSuffix",
        Context.MODE_PRIVATE,
    )
    /**
     * The AndroidKeyStore provider must be loaded with a null parameter before aliases or entries
     * can be read.
     */
    private val androidKeyStore: KeyStore = KeyStore.getInstance(
        ANDROID_KEY_STORE,
    ).apply { load(null) }

    override fun keyForVin(vin: String): StoredVehicleKey? {
        val canonicalVin = vin.requireCanonicalVin()
        // Records are keyed by a hash of the canonical VIN, so the raw VIN never appears as a
        // preference key.
        val encodedRecord = preferences.getString(metadataKey(canonicalVin), null)
            ?: return null
        // Corrupt JSON or a stored VIN that fails canonical checks is treated as no record, not as
        // an error.
        val record = runCatching {
            decodeRecord(JSONObject(encodedRecord))
        }.getOrNull() ?: return null
        // Rejects a record whose contents name a different VIN than the key it was found under.
        if (record.vin != canonicalVin) return null
        // In profile mode, only aliases built with this profile's suffix are accepted, so a record
        // pointing at another profile's or an unprofiled key is ignored.
        if (
            profileSuffix.isNotEmpty() &&
            record.keyAlias != keyAlias(canonicalVin)
        ) {
            return null
        }
        if (!androidKeyStore.containsAlias(record.keyAlias)) return null
        val publicKey = androidKeyStore.getCertificate(
            record.keyAlias,
        )?.publicKey as? ECPublicKey ?: return null
        val publicKeyBytes = publicKey.toUncompressedSec1()
        val metadataPublicKey = runCatching {
            Base64.decode(record.publicKeySec1Base64, Base64.NO_WRAP)
        }.getOrNull() ?: return null
        // MessageDigest.isEqual compares in constant time. The fingerprint must also agree, so a
        // record edited in only one field fails.
        return if (
            MessageDigest.isEqual(publicKeyBytes, metadataPublicKey) &&
            publicKeyBytes.sha256Hex() == record.publicKeyFingerprint
        ) {
            record
        } else {
            null
        }
    }

    override fun selectedPairedVin(): String? {
        val selectedVin = preferences.getString(SELECTED_VIN_KEY, null)
        // An empty stored value means the selection was explicitly cleared, so no scan is done and
        // null is returned.
        if (selectedVin != null) {
            val selectedRecordIsPaired = selectedVin.isNotEmpty() &&
                runCatching { keyForVin(selectedVin) }.getOrNull()
                    ?.pairingStatus == StoredPairingStatus.PAIRED
            return if (selectedRecordIsPaired) selectedVin else null
        }
        // With no selection ever stored, every record_ entry is decoded and checked against the
        // keystore to find paired VINs.
        val pairedVins = preferences.all
            .filterKeys { it.startsWith("record_") }
            .values
            .mapNotNull {
                (it as? String)?.let { value ->
                    runCatching { decodeRecord(JSONObject(value)).vin }.getOrNull()
                }
            }
            .distinct()
            .filter { keyForVin(it)?.pairingStatus == StoredPairingStatus.PAIRED }
        // Zero or several paired VINs give null and leave the selection unset, so an ambiguous
        // choice is never made.
        val onlyPairedVin = pairedVins.singleOrNull() ?: return null
        // Storing the single match lets later calls take the fast path above.
        selectPairedVin(onlyPairedVin)
        return onlyPairedVin
    }

    /**
     * A null VIN, or one that is not currently paired, is stored as an empty string. A malformed
     * VIN throws from requireCanonicalVin.
     */
    override fun selectPairedVin(vin: String?) {
        val canonicalVin = vin
            ?.requireCanonicalVin()
            ?.takeIf { keyForVin(it)?.pairingStatus == StoredPairingStatus.PAIRED }
        // Skips the write when the stored value already matches.
        if (preferences.getString(SELECTED_VIN_KEY, null) == canonicalVin.orEmpty()) {
            return
        }
        preferences.edit().putString(SELECTED_VIN_KEY, canonicalVin.orEmpty()).apply()
    }

    override fun ensureKeyForVin(vin: String): StoredVehicleKey {
        val canonicalVin = vin.requireCanonicalVin()
        // An existing, verified record is returned unchanged, so repeated calls never create a
        // second key.
        keyForVin(canonicalVin)?.let { return it }
        // Keystore keys with PURPOSE_AGREE_KEY need API 31, so older devices fail before anything
        // is generated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw TeslaBleException("android_keystore_ecdh_requires_api_31", retryable = false)
        }

        val alias = keyAlias(canonicalVin)
        // If the alias already exists but its metadata was missing or stale, the existing key is
        // reused and only the record is rebuilt.
        if (!androidKeyStore.containsAlias(alias)) {
            runCatching {
                val parameters = KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_AGREE_KEY,
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setUserAuthenticationRequired(false)
                    .build()
                KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    ANDROID_KEY_STORE,
                ).run {
                    initialize(parameters)
                    generateKeyPair()
                }
            }.onFailure {
                // Throwing inside onFailure escapes runCatching and wraps the provider error with
                // a stable code.
                throw TeslaBleException(
                    "android_keystore_ecdh_key_generation_failed",
                    retryable = false,
                    cause = it,
                )
            }
        }

        val publicKey = androidKeyStore.getCertificate(
            alias,
        )?.publicKey as? ECPublicKey
            ?: throw TeslaBleException("android_keystore_public_key_missing", retryable = false)
        val publicKeyBytes = publicKey.toUncompressedSec1()
        val record = StoredVehicleKey(
            vin = canonicalVin,
            keyAlias = alias,
            publicKeyFingerprint = publicKeyBytes.sha256Hex(),
            publicKeySec1Base64 = Base64.encodeToString(
                publicKeyBytes,
                Base64.NO_WRAP,
            ),
            createdAtEpochMilliseconds = System.currentTimeMillis(),
        )
        // Metadata is written only after the key exists, so a record never refers to an alias that
        // was never created.
        persist(record)
        return record
    }

    override fun publicKeySec1(vin: String): ByteArray? {
        val record = keyForVin(vin) ?: return null
        val publicKey = androidKeyStore
            .getCertificate(record.keyAlias)
            ?.publicKey as? ECPublicKey
            ?: return null
        return publicKey.toUncompressedSec1()
    }

    /**
     * Checks run in order: platform level, then metadata verification, then the private key
     * handle.
     */
    override fun deriveSharedSecret(vin: String, peerPublicKeySec1: ByteArray): ByteArray {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw TeslaBleException("android_keystore_ecdh_requires_api_31", retryable = false)
        }
        val record = keyForVin(vin)
            ?: throw TeslaBleException("vehicle_key_missing", retryable = false)
        // Returns a keystore handle whose key material stays in the keystore, and the alias has no
        // password.
        val privateKey = androidKeyStore.getKey(
            record.keyAlias,
            null,
        )
            ?: throw TeslaBleException("vehicle_private_key_missing", retryable = false)
        // Decoding happens inside runCatching, so a peer_public_key_invalid error is rewrapped as
        // vehicle_ecdh_failed with the original as its cause.
        return runCatching {
            KeyAgreement.getInstance(
                "ECDH",
                ANDROID_KEY_STORE,
            ).run {
                init(privateKey)
                doPhase(
                    peerPublicKeySec1.decodeP256PublicKey(),
                    /* lastPhase = */ true,
                )
                generateSecret()
            }
        }.getOrElse {
            throw TeslaBleException("vehicle_ecdh_failed", retryable = false, cause = it)
        }
    }

    override fun updatePairingStatus(
        vin: String,
        status: StoredPairingStatus,
        remoteAddress: String?,
    ): StoredVehicleKey {
        // Creates a key and record first if the VIN has none, so the status can be set for a VIN
        // that is not yet known.
        val existingRecord = ensureKeyForVin(vin)
        val updatedRecord = existingRecord.copy(
            pairingStatus = status,
            lastPairingAtEpochMilliseconds = if (status == StoredPairingStatus.PAIRED) {
                System.currentTimeMillis()
            } else {
                existingRecord.lastPairingAtEpochMilliseconds
            },
            remoteAddress = remoteAddress ?: existingRecord.remoteAddress,
        )
        persist(updatedRecord)
        // Pairing selects this VIN. Any other status clears the selection only if this VIN was the
        // selected one.
        if (status == StoredPairingStatus.PAIRED) {
            selectPairedVin(updatedRecord.vin)
        } else if (preferences.getString(SELECTED_VIN_KEY, null) == updatedRecord.vin) {
            selectPairedVin(null)
        }
        return updatedRecord
    }

    override fun remove(vin: String) {
        val canonicalVin = vin.requireCanonicalVin()
        // Falls back to the computed alias when the metadata is unreadable, so an orphaned
        // keystore entry is still deleted.
        val alias = keyForVin(canonicalVin)?.keyAlias ?: keyAlias(canonicalVin)
        if (androidKeyStore.containsAlias(alias)) {
            androidKeyStore.deleteEntry(alias)
        }
        preferences.edit()
            .remove(metadataKey(canonicalVin))
            .apply()
        if (preferences.getString(SELECTED_VIN_KEY, null) == canonicalVin) {
            selectPairedVin(null)
        }
    }

    fun removeProfileKeys() {
        // Only valid in profile mode, or IllegalStateException is thrown, so this cannot wipe the
        // unprofiled store.
        check(profileSuffix.isNotEmpty())
        // The trailing underscore stops one profile's prefix from matching a longer suffix.
        val profileAliasPrefix = "speed_tesla_ble${profileSuffix}_"
        Collections.list(
            androidKeyStore.aliases(),
        )
            .filter { it.startsWith(profileAliasPrefix) }
            .forEach { androidKeyStore.deleteEntry(it) }
        // commit runs synchronously, so a failed clear is reported as an error instead of being
        // lost as with apply.
        if (!preferences.edit().clear().commit()) {
            error("tesla_ble_profile_keys_clear_failed")
        }
    }

    private fun persist(record: StoredVehicleKey) {
        // Optional fields are left out when null, which decodeRecord reads back as null.
        val encodedRecord = JSONObject()
            .put("vin", record.vin)
            .put("keyAlias", record.keyAlias)
            .put("publicKeyFingerprint", record.publicKeyFingerprint)
            .put("publicKeySec1Base64", record.publicKeySec1Base64)
            .put("createdAt", record.createdAtEpochMilliseconds)
            .put("pairingStatus", record.pairingStatus.name)
            .apply {
                record.lastPairingAtEpochMilliseconds?.let { put("lastPairingAt", it) }
                record.remoteAddress?.let { put("remoteAddress", it) }
            }
        preferences.edit()
            .putString(metadataKey(record.vin), encodedRecord.toString())
            .apply()
    }

    /**
     * Missing required fields throw JSONException, which keyForVin turns into null. An unknown or
     * absent status becomes UNPAIRED, and a lastPairingAt of 0 or absent becomes null.
     */
    private fun decodeRecord(payload: JSONObject): StoredVehicleKey =
        StoredVehicleKey(
            vin = payload.getString("vin").requireCanonicalVin(),
            keyAlias = payload.getString("keyAlias"),
            publicKeyFingerprint = payload.getString("publicKeyFingerprint"),
            publicKeySec1Base64 = payload.getString("publicKeySec1Base64"),
            createdAtEpochMilliseconds = payload.getLong("createdAt"),
            pairingStatus = runCatching {
                StoredPairingStatus.valueOf(payload.optString("pairingStatus"))
            }.getOrDefault(StoredPairingStatus.UNPAIRED),
            lastPairingAtEpochMilliseconds = payload.optLong("lastPairingAt")
                .takeIf { it > 0L },
            remoteAddress = payload.optString("remoteAddress")
                .takeIf { it.isNotBlank() },
        )

    private fun metadataKey(vin: String): String =
        "record_" + vin.sha256Hex()

    /**
     * With no profile, the alias is "speed_tesla_ble_" plus the first 24 hex characters of the VIN
     * hash.
     */
    private fun keyAlias(vin: String): String =
        "speed_tesla_ble" + profileSuffix + "_" + vin.sha256Hex().take(24)

    /**
     * Builds the 65-byte uncompressed point: one 0x04 byte, then 32 bytes of X and 32 bytes of Y.
     */
    private fun ECPublicKey.toUncompressedSec1(): ByteArray =
        byteArrayOf(0x04) +
            w.affineX.toFixedUnsigned(32) +
            w.affineY.toFixedUnsigned(32)

    /**
     * toByteArray gives signed big-endian bytes. A 32-byte value with its top bit set comes back
     * as 33 bytes starting with 0x00, which are trimmed to 32. A 31-byte value gets one zero
     * prepended.
     */
    private fun BigInteger.toFixedUnsigned(size: Int): ByteArray {
        val bytes = toByteArray()
        val unsignedBytes = if (bytes.size > size && bytes.first().toInt() == 0) {
            bytes.drop(1).toByteArray()
        } else {
            bytes
        }
        require(unsignedBytes.size <= size) { "P-256 coordinate is too large" }
        return ByteArray(size - unsignedBytes.size) + unsignedBytes
    }

    /**
     * Gives 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    private fun ByteArray.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(this)
            .joinToString(separator = "") { "%02x".format(it) }

    private fun String.sha256Hex(): String =
        toByteArray(Charsets.UTF_8).sha256Hex()

    private fun ByteArray.decodeP256PublicKey(): PublicKey {
        // Only the 65-byte uncompressed form is accepted, and compressed or otherwise sized inputs
        // are rejected.
        if (size != 65 || first().toInt() != 0x04) {
            throw TeslaBleException("peer_public_key_invalid", retryable = false)
        }
        // Signum 1 makes the coordinate bytes read as unsigned, even when the top bit is set.
        val x = BigInteger(
            1,
            copyOfRange(1, 33),
        )
        val y = BigInteger(
            1,
            copyOfRange(33, 65),
        )
        val source = p256Parameters()
        return KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(
                ECPoint(x, y),
                source,
            ),
        )
    }

    /**
     * Builds the curve domain used to rebuild the peer point: prime field, coefficients a and b,
     * generator, order and cofactor 1.
     */
    private fun p256Parameters(): ECParameterSpec {
        val p = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16)
        val a = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16)
        val b = BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16)
        val x = BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16)
        val y = BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16)
        val order = BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16)
        return ECParameterSpec(
            EllipticCurve(
                ECFieldFp(p),
                a,
                b,
            ),
            ECPoint(
                x,
                y,
            ),
            order,
            1,
        )
    }

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val SELECTED_VIN_KEY = "selected_paired_vin"
    }
}
