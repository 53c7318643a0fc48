package com.telnovel.tesla.network

import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import org.json.JSONObject

/**
 * The phone side of the Wear OS companion protocol. The watch sends a request as UTF-8 JSON on
 * /maodou/watch/request:
 * {"id", "action", "expires_at_ms", "body" (a JSON object as text), "key_id", "signature"}.
 * Appearance and image requests carry an ECDSA P-256 (SHA256withECDSA) signature of
 * [proofPayload] by the watch key that the binding registered; key ids and keys follow the
 * installation credential's form (base64url uncompressed point, its SHA-256 hex as the id).
 */
internal object WearVehicleProtocol {
    val requiredScopes = setOf("vehicle_device_data", "vehicle_cmds")

    val status = ApiEndpoint(HttpMethod.GET, "speed/tesla/watch/status")
    val challenge = ApiEndpoint(HttpMethod.POST, "speed/tesla/watch/challenge")
    val bind = ApiEndpoint(HttpMethod.POST, "speed/tesla/watch/bind")

    private const val MaxMessageBytes = 64 * 1024
    private const val MaxLifetimeMillis = 5 * 60 * 1000L
    private val idPattern = Regex("[A-Za-z0-9_-]{1,64}")
    private val vinPattern = Regex("[A-HJ-NPR-Z0-9]{17}")

    enum class Action(val wireValue: String) {
        ACCOUNT("account"),
        CHALLENGE("challenge"),
        PROOF("proof"),
        APPEARANCE("appearance"),
        IMAGE("image"),
        AUTHORIZE("authorize"),
    }

    class Message(
        val id: String,
        val action: Action,
        val expiresAt: Long,
        val body: JSONObject,
        val bodyText: String,
        val keyId: String?,
        val signature: String?,
    )

    data class Parent(val baseUrl: String, val accountId: String, val generation: String) {
        companion object {
            fun parse(json: JSONObject?, baseUrl: String): Parent? {
                val account = text(json, "parent_account_id") ?: return null
                val generation = text(json, "parent_auth_generation") ?: return null
                return Parent(baseUrl, account, generation)
            }
        }
    }

    data class Binding(val id: String, val parent: Parent) {
        companion object {
            fun parse(json: JSONObject?, baseUrl: String): Binding? {
                val id = text(json, "binding_id") ?: return null
                return Binding(id, Parent.parse(json, baseUrl) ?: return null)
            }
        }
    }

    data class VehicleRefreshHint(val bindingId: String, val generation: String, val vin: String) {
        fun encode(): ByteArray = JSONObject()
            .put("binding_id", bindingId)
            .put("parent_auth_generation", generation)
            .put("vin", vin)
            .toString().toByteArray(Charsets.UTF_8)
    }

    /** Null for anything malformed, unknown, expired, or expiring more than five minutes ahead. */
    fun decode(bytes: ByteArray, now: Long): Message? = runCatching {
        if (bytes.size > MaxMessageBytes) return null
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        val id = text(json, "id")?.takeIf(idPattern::matches) ?: return null
        val action = Action.entries.firstOrNull { it.wireValue == text(json, "action") } ?: return null
        val expiresAt = (json.opt("expires_at_ms") as? Number)?.toLong() ?: return null
        if (expiresAt <= now || expiresAt > now + MaxLifetimeMillis) return null
        val bodyText = text(json, "body") ?: "{}"
        Message(id, action, expiresAt, JSONObject(bodyText), bodyText, text(json, "key_id"), text(json, "signature"))
    }.getOrNull()

    fun text(json: JSONObject?, key: String): String? = (json?.opt(key) as? String)?.takeIf(String::isNotBlank)

    fun validVin(vin: String): Boolean = vinPattern.matches(vin)

    fun proofPayload(message: Message): ByteArray =
        "maodou-watch-v1\n${message.id}\n${message.action.wireValue}\n${message.expiresAt}\n${message.bodyText}"
            .toByteArray(Charsets.UTF_8)

    /**
     * True only when the message names the binding's key and its signature verifies with that
     * key; a blank key, a key that does not hash to its id, or any decoding failure gives false.
     */
    fun verifiesAppearanceProof(message: Message, publicKey: String, keyID: String): Boolean = runCatching {
        val point = Base64.getUrlDecoder().decode(publicKey)
        require(point.size == 65 && point[0] == 0x04.toByte())
        require(keyID == DeviceAuthCanonicalizer.sha256Hex(point) && message.keyId == keyID)
        val params = java.security.AlgorithmParameters.getInstance("EC").apply {
            init(java.security.spec.ECGenParameterSpec("secp256r1"))
        }.getParameterSpec(java.security.spec.ECParameterSpec::class.java)
        val key = KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(
                ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65))),
                params,
            ),
        )
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(proofPayload(message))
            verify(Base64.getUrlDecoder().decode(message.signature ?: return false))
        }
    }.getOrDefault(false)
}
