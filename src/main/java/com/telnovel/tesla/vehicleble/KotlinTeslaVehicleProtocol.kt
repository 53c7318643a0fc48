/*
 * Implements the vehicle BLE command protocol. It builds the key-whitelisting request and decodes
 * pairing replies, and runs a handshake per VIN and domain that turns a key-store shared secret
 * into an AES key and verifies an HMAC over the session info. It then encrypts each command with
 * AES-GCM and authenticates and decrypts the matching reply. ensureSession must succeed for a
 * command's VIN and domain before buildAuthenticatedCommand, which records a pending request that
 * decodeCommandResponse later finds by request UUID or routing address. sessions and
 * pendingRequests are shared state guarded by synchronized(this).
 */
package com.telnovel.tesla.vehicleble

import android.os.SystemClock
import com.telnovel.tesla.model.VehicleDriveSnapshot
import com.telnovel.tesla.model.VehicleNavigationRouteSnapshot
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Encodes tag-length-value metadata sorted by ascending tag: each entry is one tag byte, one
 * length byte and the value, and 0xFF ends the list. Callers hash or HMAC the result, so both ends
 * must produce identical bytes. Example: [(2, "AB"), (0, [5])] gives 00 01 05 02 02 41 42 FF.
 * Values longer than 255 bytes throw because the length must fit in one byte, and tags are
 * truncated to their low byte.
 */
fun serializeTeslaMetadata(values: Array<Pair<Int, ByteArray>>): ByteArray {
    val frame = mutableListOf<Byte>()
    values.sortedBy(Pair<Int, ByteArray>::first).forEach { (tag, value) ->
        if (value.size > 255) {
            throw TeslaBleException("metadata_value_too_long", false)
        }
        frame += tag.toByte()
        frame += value.size.toByte()
        value.forEach(frame::add)
    }
    // End-of-metadata marker
    frame += 0xFF.toByte()
    return frame.toByteArray()
}

/**
 * Returns true only when the reply's source domain is the expected one and both routing addresses
 * are exactly 16 bytes with equal contents, so a short or empty stored address never matches.
 */
fun responseMatchesRequestContext(
    expectedDomain: Int,
    expectedRoutingAddress: ByteArray,
    fromDomain: Int,
    toRoutingAddress: ByteArray,
): Boolean {
    return expectedDomain == fromDomain &&
        expectedRoutingAddress.size == ROUTING_ADDRESS_LENGTH &&
        toRoutingAddress.size == ROUTING_ADDRESS_LENGTH &&
        expectedRoutingAddress.contentEquals(toRoutingAddress)
}

/**
 * ensureSession generates routing addresses of this length, and later replies must echo them at
 * this length.
 */
private const val ROUTING_ADDRESS_LENGTH = 16

/**
 * random, clock and elapsedRealtime are injectable. elapsedRealtime measures time since each
 * handshake, and clock only stamps drive snapshots.
 */
internal class KotlinTeslaVehicleProtocol(
    private val keyStore: VehicleBleKeyStore,
    private val random: SecureRandom = SecureRandom(),
    private val clock: Clock = Clock.systemUTC(),
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
) : TeslaVehicleProtocol {
    override val isAvailable: Boolean = true

    // Established sessions keyed by canonical VIN and domain. An entry is stored only after a
    // handshake whose HMAC tag verified.
    private val sessions = linkedMapOf<SessionKey, Session>()
    // Sent commands awaiting replies, keyed by the Base64 of their 16-byte request UUID. Insertion
    // order lets the oldest entry be evicted first.
    private val pendingRequests = linkedMapOf<String, PendingRequest>()

    // Builds the whitelist request as nested protobuf. The key info and the driver role form the
    // key, Android form-factor metadata is added, both are wrapped in a permission change, then in
    // a container typed with the present-key signature type, and finally in an outer field 1. No
    // session is involved, so this can run before any handshake.
    override fun buildAddPublicKeyToWhitelist(vin: String, publicKeySec1: ByteArray): ByteArray {
        requireCanonicalVin(vin)
        // Only an uncompressed SEC1 point is accepted: 65 bytes starting with 0x04, followed by
        // two 32-byte coordinates.
        if (publicKeySec1.size != 65 || publicKeySec1[0] != 0x04.toByte()) {
            throw TeslaBleException("vehicle_public_key_invalid", retryable = false)
        }
        val publicKeyInfo = ProtoWriter()
            .bytes(1, publicKeySec1)
            .toByteArray()
        val key = ProtoWriter()
            .bytes(1, publicKeyInfo)
            .varint(4, ROLE_DRIVER)
            .toByteArray()
        val keyMetadata = ProtoWriter().varint(1, KEY_FORM_FACTOR_ANDROID).toByteArray()
        val permissionChange = ProtoWriter()
            .bytes(5, key)
            .bytes(6, keyMetadata)
            .toByteArray()
        val unsigned = ProtoWriter().bytes(16, permissionChange).toByteArray()
        val signatureTag = ProtoWriter().bytes(2, unsigned).varint(3, VCSEC_SIGNATURE_TYPE_PRESENT_KEY).toByteArray()
        return ProtoWriter().bytes(1, signatureTag).toByteArray()
    }

    // Classifies a pairing reply as Ignore, Waiting, Success or Rejected. It tries the routed
    // envelope first and otherwise parses the raw payload as the message itself, so replies with
    // or without routing are both handled.
    override fun decodePairingResponse(payload: ByteArray): TeslaPairingResponse {
        val routable = runCatching { parseRoutable(payload) }.getOrNull()
        // A routed reply from any domain other than vehicle security is not treated as pairing; a
        // reply without a domain is still examined.
        if (routable?.fromDomain != null && routable.fromDomain != DOMAIN_VEHICLE_SECURITY) {
            return TeslaPairingResponse.Ignore
        }
        // A nonzero protocol fault in the envelope rejects pairing with the fault number in the
        // reason.
        routable?.protocolFault?.takeIf { it != 0L }?.let { fault ->
            return TeslaPairingResponse.Rejected("pairing_protocol_fault_$fault")
        }
        val message = runCatching { parseProto(routable?.payload ?: payload) }.getOrNull()
            ?: return TeslaPairingResponse.Ignore
        // Field 46 carries a nominal error. Code 0 is ignored, known codes map to named reasons,
        // and only codes 2, 3 and 5 are retryable. For example, 5 gives a retryable
        // pairing_vehicle_not_in_park, while 9 gives pairing_nominal_error_9, not retryable.
        bytes(message, 46)?.let { nominal ->
            val code = varint(parseProto(nominal), 1)?.toInt() ?: 0
            if (code == 0) return TeslaPairingResponse.Ignore
            val reason = NOMINAL_PAIRING_REJECTION_CODES[code]
                ?: "pairing_nominal_error_$code"
            return TeslaPairingResponse.Rejected(reason, retryable = code in setOf(2, 3, 5))
        }
        val keyAction = bytes(message, 4) ?: return TeslaPairingResponse.Ignore
        val action = parseProto(keyAction)
        val code = varint(action, 1)?.toInt() ?: 0
        // Status code 1 in the field-4 action reports waiting with pairing_waiting_for_card before
        // any reason is read.
        if (code == 1) {
            return TeslaPairingResponse.Waiting("pairing_waiting_for_card")
        }
        // Without a reason submessage, code 2 is a retryable rejection and every other code is
        // ignored.
        val reason = bytes(action, 3)
            ?: return if (code == 2) {
                TeslaPairingResponse.Rejected("pairing_vehicle_rejected", retryable = true)
            } else {
                TeslaPairingResponse.Ignore
            }
        val reasonFields = parseProto(reason)
        val infotainmentReason = varint(reasonFields, 1)?.toInt() ?: 0
        // When field 3 is absent, the action's status code is used as the vcsec reason.
        val vcsecReason = varint(reasonFields, 3)?.toInt() ?: code

        // Order matters: already-present (13) wins over every other check, and wait codes are
        // checked before rejection. Examples: infotainment 25 gives Waiting with
        // requiresNewRequest true; infotainment 0 with vcsec 1 gives Waiting("pairing_wait_0");
        // infotainment 24 gives a retryable pairing_ui_denied.
        return when {
            infotainmentReason == WHITELIST_ALREADY_PRESENT -> TeslaPairingResponse.Success
            vcsecReason == 0 && infotainmentReason == 0 -> TeslaPairingResponse.Success
            PAIRING_WAIT_CODES.containsKey(infotainmentReason) -> {
                TeslaPairingResponse.Waiting(
                    PAIRING_WAIT_CODES.getValue(infotainmentReason),
                    requiresNewRequest = infotainmentReason == 25,
                )
            }
            infotainmentReason == 0 && vcsecReason == 1 -> {
                TeslaPairingResponse.Waiting("pairing_wait_$infotainmentReason")
            }
            else -> {
                TeslaPairingResponse.Rejected(
                    PAIRING_REJECTION_CODES[infotainmentReason] ?: "pairing_rejected_$infotainmentReason",
                    retryable = infotainmentReason in PAIRING_RETRYABLE_INFORMATION,
                )
            }
        }
    }

    // Runs the handshake for the command's VIN and domain unless a session is already stored. It
    // sends the local public key with a fresh routing address and UUID, and waits up to 10 s for a
    // matching reply. It then verifies the HMAC tag and stores the derived key, epoch, counter and
    // vehicle clock. Any failure throws and stores nothing.
    override suspend fun ensureSession(
        vin: String,
        command: TeslaVehicleCommand,
        transport: TeslaBleTransport,
    ) {
        val canonicalVin = requireCanonicalVin(vin)
        val domain = domainForCommand(command)
        val key = SessionKey(canonicalVin, domain)
        // The lock is held only for this lookup; the exchange below runs without it.
        synchronized(this) {
            if (sessions[key] != null) {
                return
            }
        }
        val publicKey = keyStore.publicKeySec1(canonicalVin)
            ?: throw TeslaBleException("vehicle_public_key_missing", retryable = false)
        // Replies for this session must target this routing address to pass the accept check here
        // and responseMatchesRequestContext later.
        val routingAddress = randomBytes(16)
        val requestUuid = randomBytes(16)
        // Field 6 names the destination domain and field 7 carries our routing address as source.
        // The same UUID goes in fields 50 and 51, and it serves as the HMAC challenge if the reply
        // does not echo one.
        val request = ProtoWriter()
            .message(6) { varint(1, domain.toLong()) }
            .message(7) { bytes(2, routingAddress) }
            .message(14) { bytes(1, publicKey) }
            .bytes(50, requestUuid)
            .bytes(51, requestUuid)
            .toByteArray()
        // A frame is accepted only if it parses, carries session info, echoes our UUID or omits
        // it, comes from the requested domain and targets our routing address. Other frames on the
        // shared stream are skipped.
        val response = exchange(transport, request, HANDSHAKE_TIMEOUT_MILLIS) { responseBytes ->
            val routable = runCatching { parseRoutable(responseBytes) }.getOrNull()
            routable != null &&
                routable.sessionInfo != null &&
                (routable.requestUuid == null || routable.requestUuid.contentEquals(requestUuid)) &&
                routable.fromDomain == domain &&
                routable.toRoutingAddress?.contentEquals(routingAddress) == true
        }
        val routable = parseRoutable(response)
        // A nonzero fault aborts the handshake; faults 1, 2, 6, 15, 17, 24, 25 and 26 are marked
        // retryable.
        routable.protocolFault?.takeIf { it != 0L }?.let { fault ->
            throw TeslaBleException("tesla_protocol_fault_$fault", retryable = protocolFaultRetryable(fault))
        }
        val sessionInfoBytes = routable.sessionInfo
            ?: throw TeslaBleException("session_info_missing", retryable = true)
        val sessionInfo = parseProto(sessionInfoBytes)
        // Status field 5 equal to SESSION_KEY_NOT_WHITELISTED means the vehicle refused this key,
        // reported as a non-retryable authorization failure.
        if ((varint(sessionInfo, 5) ?: 0L) == SESSION_KEY_NOT_WHITELISTED) {
            throw TeslaBleException("vehicle_key_not_authorized", retryable = false)
        }
        val vehicleEphemeralKey = bytes(sessionInfo, 2)
            ?: throw TeslaBleException("session_peer_key_missing", retryable = false)
        val sharedSecret = keyStore.deriveSharedSecret(canonicalVin, vehicleEphemeralKey)
        // The secret is left-padded with zeros to 32 bytes so it hashes the same as its
        // fixed-width form; for example, a 31-byte secret gains one leading 0x00. Anything longer
        // than 32 bytes is rejected.
        if (sharedSecret.size > P256_COORDINATE_LENGTH) {
            throw TeslaBleException("session_shared_secret_invalid", retryable = false)
        }
        val fixedSharedSecret = ByteArray(P256_COORDINATE_LENGTH - sharedSecret.size) + sharedSecret
        // The AES-128 session key is the first 16 bytes of SHA-1 over the padded secret.
        val sessionKey = sha1(fixedSharedSecret).copyOf(16)
        val signatureData = routable.signatureData
            ?: throw TeslaBleException("session_signature_missing", retryable = false)
        // The expected tag is found at signatureData field 6, then field 1 inside that.
        val hmacTag = bytes(parseProto(signatureData), 6)
            ?.let(::parseProto)
            ?.let { bytes(it, 1) }
            ?: throw TeslaBleException("session_info_tag_missing", retryable = false)
        // The tagging key is HMAC-SHA256 of the session key over a fixed label, so session-info
        // tags are never computed with the raw session key.
        val tagSigningSession = hmacSha256(sessionKey, "session info".toByteArray())
        // Binds the tag to the signature type, the VIN and the challenge. The challenge is the
        // echoed UUID when present, otherwise ours; this metadata is serialized and prepended to
        // the session-info bytes.
        val taggedFields = arrayOf(
            TAG_SIGNATURE_TYPE to byteArrayOf(SIGNATURE_HMAC.toByte()),
            TAG_PERSONALIZATION to canonicalVin.toByteArray(Charsets.UTF_8),
            TAG_CHALLENGE to (routable.requestUuid ?: requestUuid),
        )
        val expectedHmac = hmacSha256(tagSigningSession, serializeTeslaMetadata(taggedFields) + sessionInfoBytes)
        // MessageDigest.isEqual takes the same time wherever the arrays differ.
        if (!MessageDigest.isEqual(expectedHmac, hmacTag)) {
            throw TeslaBleException("session_info_tag_invalid", retryable = false)
        }

        // Missing epoch, counter or clock fields default to empty or zero. counter holds the last
        // value used, and establishedAtElapsed ties the vehicle clock to local monotonic time.
        val session = Session(
            vin = canonicalVin,
            domain = domain,
            publicKey = publicKey,
            routingAddress = routingAddress,
            sharedKey = sessionKey,
            epoch = bytes(sessionInfo, 3) ?: byteArrayOf(),
            counter = varint(sessionInfo, 1) ?: 0L,
            clockTime = fixed32(sessionInfo, 4) ?: 0L,
            establishedAtElapsed = elapsedRealtime(),
        )
        synchronized(this) {
            sessions[key] = session
        }
    }

    // Encrypts one command under an existing session and returns the routed message. It throws a
    // retryable error if ensureSession has not stored a session for this VIN and domain. It also
    // registers a PendingRequest so decodeCommandResponse can authenticate the reply.
    override suspend fun buildAuthenticatedCommand(vin: String, command: TeslaVehicleCommand): ByteArray {
        val canonicalVin = requireCanonicalVin(vin)
        val domain = domainForCommand(command)
        val session = synchronized(this) {
            sessions[SessionKey(canonicalVin, domain)]
        } ?: throw TeslaBleException("tesla_session_not_established", retryable = true)
        val plaintext = buildApplicationPayload(command)
        // Incrementing under the lock gives concurrent commands distinct counters; after a
        // handshake that reported 7, the first command sends 8.
        val counter = synchronized(this) {
            session.counter += 1L
            session.counter
        }
        // Vehicle time is estimated as the handshake clock plus whole seconds elapsed since then,
        // clamped at zero. Expiry adds 30 s and wraps to 32 bits. Example: clockTime 1000 and 4.5
        // s elapsed give expiresAt = 1000 + 4 + 30 = 1034.
        val elapsedSeconds = ((elapsedRealtime() - session.establishedAtElapsed) / 1_000L).coerceAtLeast(0L)
        val expiresAt = (session.clockTime + elapsedSeconds + COMMAND_TTL_SECONDS) and 0xFFFFFFFFL
        // This metadata is not sent in this form. Its SHA-256 becomes the GCM associated data,
        // binding domain, VIN, epoch, expiry, counter and flags to the ciphertext.
        val metadata = serializeTeslaMetadata(
            arrayOf(
                TAG_SIGNATURE_TYPE to byteArrayOf(SIGNATURE_AES_GCM_PERSONALIZED.toByte()),
                TAG_DOMAIN to byteArrayOf(domain.toByte()),
                TAG_PERSONALIZATION to canonicalVin.toByteArray(Charsets.UTF_8),
                TAG_EPOCH to session.epoch,
                TAG_EXPIRES_AT to uint32BigEndian(expiresAt),
                TAG_COUNTER to uint32BigEndian(counter),
                TAG_FLAGS to uint32BigEndian(FLAG_ENCRYPT_RESPONSE),
            ),
        )
        val publicKeyInfo = ProtoWriter().bytes(1, session.publicKey).toByteArray()
        // A fresh random 12-byte nonce is drawn for every command, since GCM must never reuse a
        // nonce under one key.
        val nonce = randomBytes(12)
        // The GCM tag is sent in the signature data, separately from the ciphertext.
        val authenticated = aesGcmEncrypt(session.sharedKey, nonce, sha256(metadata), plaintext)
        // The cipher output ends with the 16-byte tag, so it is split into ciphertext and tag
        // here.
        val ciphertext = authenticated.copyOf(authenticated.size - GCM_TAG_LENGTH)
        val tag = authenticated.copyOfRange(authenticated.size - GCM_TAG_LENGTH, authenticated.size)
        val aes = ProtoWriter()
            .bytes(1, session.epoch)
            .bytes(2, nonce)
            .varint(3, counter)
            .fixed32(4, expiresAt)
            .bytes(5, tag)
            .toByteArray()
        val sessionInfoTag = ProtoWriter().bytes(1, publicKeyInfo).bytes(5, aes).toByteArray()
        // The request hash used to verify the reply is the signature-type byte followed by this
        // command's GCM tag, 17 bytes in all.
        val expectedTag = byteArrayOf(SIGNATURE_AES_GCM_PERSONALIZED.toByte()) + tag
        // A fresh UUID, unrelated to the nonce, keys the pending entry and is echoed by the reply.
        val requestUuid = randomBytes(16)
        synchronized(this) {
            // expectsDriveState makes decodeCommandResponse ignore a plain Accepted for this
            // request and keep waiting for the drive state.
            pendingRequests[base64(requestUuid)] = PendingRequest(
                sessionKey = SessionKey(canonicalVin, domain),
                requestHash = expectedTag,
                routingAddress = session.routingAddress.copyOf(),
                expectsDriveState = command.name.lowercase() == "get_drive_state",
            )
            // The oldest entries are evicted until at most 20 remain; a later reply naming an
            // evicted UUID is ignored.
            while (pendingRequests.size > MAX_PENDING_REQUESTS) {
                pendingRequests.keys.firstOrNull()?.let(pendingRequests::remove)
            }
        }
        // Field 10 holds the ciphertext, 13 the key info plus epoch, nonce, counter, expiry and
        // tag, and 52 asks for an encrypted reply.
        return ProtoWriter()
            .message(6) { varint(1, domain.toLong()) }
            .message(7) { bytes(2, session.routingAddress) }
            .bytes(10, ciphertext)
            .bytes(13, sessionInfoTag)
            .bytes(50, requestUuid)
            .bytes(51, requestUuid)
            .varint(52, FLAG_ENCRYPT_RESPONSE)
            .toByteArray()
    }

    // Drops one VIN-and-domain session along with its pending requests. Their late replies are
    // then ignored, and the next command needs a new handshake.
    override fun invalidateSession(vin: String, command: TeslaVehicleCommand) {
        val key = SessionKey(requireCanonicalVin(vin), domainForCommand(command))
        synchronized(this) {
            sessions.remove(key)
            pendingRequests.entries.removeAll { it.value.sessionKey == key }
        }
    }

    // Forgets outstanding requests for this VIN and domain but keeps the session key usable.
    override fun clearPendingRequests(vin: String, command: TeslaVehicleCommand) {
        val key = SessionKey(requireCanonicalVin(vin), domainForCommand(command))
        synchronized(this) {
            pendingRequests.entries.removeAll { it.value.sessionKey == key }
        }
    }

    // Drops every domain's session for the VIN. The collected keys are reused to purge the pending
    // requests tied to those sessions.
    override fun invalidateSessions(vin: String) {
        val canonicalVin = requireCanonicalVin(vin)
        synchronized(this) {
            val domains = sessions.keys.filter { it.vin == canonicalVin }.toSet()
            domains.forEach(sessions::remove)
            pendingRequests.entries.removeAll { it.value.sessionKey in domains }
        }
    }

    // Turns one incoming frame into a response for a pending command. A frame that doesn't parse
    // or matches no pending request is Ignore and changes nothing. Once a frame matches, a fault,
    // missing authentication part, failed decryption or replayed counter rejects it and removes
    // the request. A verified reply is decoded according to its source domain, and any non-Ignore
    // result removes the request.
    override fun decodeCommandResponse(payload: ByteArray): TeslaVehicleCommandResponse {
        val message = runCatching { parseRoutable(payload) }.getOrNull()
            ?: return TeslaVehicleCommandResponse.Ignore
        // The lookup takes the lock because pendingRequests is shared with the build and
        // invalidate paths.
        val request = synchronized(this) { pendingRequestFor(message) }
            ?: return TeslaVehicleCommandResponse.Ignore
        // A nonzero fault in the envelope status ends the request without decrypting.
        message.protocolFault?.takeIf { it != 0L }?.let { fault ->
            removePendingRequest(request)
            return TeslaVehicleCommandResponse.Rejected("tesla_protocol_fault_$fault")
        }
        val encryptedPayload = message.payload ?: return TeslaVehicleCommandResponse.Ignore
        val fromDomain = message.fromDomain ?: return TeslaVehicleCommandResponse.Ignore
        val session = synchronized(this) { sessions[request.sessionKey] }
            ?: return rejectPending(request, "tesla_session_missing")
        // Reply authentication sits at signatureData field 9: nonce in field 1, counter in field 2
        // and GCM tag in field 3.
        val signatureTag = message.signatureData
            ?.let(::parseProto)
            ?.let { bytes(it, 9) }
            ?: return rejectPending(request, "response_authentication_missing")
        val authentication = parseProto(signatureTag)
        val nonce = bytes(authentication, 1)
            ?: return rejectPending(request, "response_nonce_missing")
        val responseCounter = varint(authentication, 2) ?: 0L
        val tag = bytes(authentication, 3)
            ?: return rejectPending(request, "response_tag_missing")
        // The associated data is rebuilt from the reply's domain, counter, flags and fault plus
        // the stored request hash. A reply therefore decrypts only if it answers this exact
        // request under this session key.
        val taggedFields = arrayOf(
            TAG_SIGNATURE_TYPE to byteArrayOf(SIGNATURE_AES_GCM_RESPONSE.toByte()),
            TAG_DOMAIN to byteArrayOf(fromDomain.toByte()),
            TAG_PERSONALIZATION to session.vin.toByteArray(Charsets.UTF_8),
            TAG_COUNTER to uint32BigEndian(responseCounter),
            TAG_FLAGS to uint32BigEndian(message.flags),
            TAG_REQUEST_HASH to request.requestHash,
            TAG_FAULT to uint32BigEndian(message.protocolFault ?: 0L),
        )
        val plaintext = runCatching {
            // The tag is appended back because the cipher expects ciphertext followed by tag; a
            // tag mismatch throws and becomes response_authentication_failed.
            aesGcmDecrypt(session.sharedKey, nonce, sha256(serializeTeslaMetadata(taggedFields)), encryptedPayload + tag)
        }.getOrNull() ?: return rejectPending(request, "response_authentication_failed")
        // The counter reaches this request's own tracker only after decryption succeeds, so only
        // authenticated counters are recorded.
        if (!request.responseCounters.accept(responseCounter)) {
            return rejectPending(request, "response_counter_replayed")
        }
        val response = if (fromDomain == DOMAIN_VEHICLE_SECURITY) {
            decodeVcsecCommandResponse(plaintext)
        } else {
            decodeCarServerResponse(plaintext, session.vin)
        }
        // For a drive-state request, a bare Accepted is not the answer: it is ignored and the
        // request stays pending for the reply carrying the state.
        if (request.expectsDriveState && response is TeslaVehicleCommandResponse.Accepted) {
            return TeslaVehicleCommandResponse.Ignore
        }
        if (response !is TeslaVehicleCommandResponse.Ignore) {
            removePendingRequest(request)
        }
        return response
    }

    // Maps a command name, case-insensitive with aliases, to its plaintext protobuf. Lock, unlock
    // and wake set an RKE value in field 2, trunks set a flag inside field 4, and infotainment
    // actions nest inside field 2. Unknown names throw a non-retryable error.
    internal fun buildApplicationPayload(command: TeslaVehicleCommand): ByteArray {
        return when (command.name.lowercase()) {
            "unlock", "unlock_vehicle" ->
                ProtoWriter().varint(2, RKE_UNLOCK, includeDefault = true).toByteArray()
            "lock", "lock_vehicle" ->
                ProtoWriter().varint(2, RKE_LOCK, includeDefault = true).toByteArray()
            "wake", "wake_up" ->
                ProtoWriter().varint(2, RKE_WAKE).toByteArray()
            "honk", "honk_horn" ->
                carServerVehicleAction(27)
            "flash", "flash_lights" ->
                carServerVehicleAction(26)
            "rear_trunk", "trunk", "open_rear_trunk" ->
                ProtoWriter().message(4) { varint(5, 1L) }.toByteArray()
            "front_trunk", "frunk", "open_front_trunk" ->
                ProtoWriter().message(4) { varint(6, 1L) }.toByteArray()
            "actuate_trunk" ->
                when (command.parameters["which_trunk"]?.lowercase()) {
                    "front" -> ProtoWriter().message(4) { varint(6, 1L) }.toByteArray()
                    "rear" -> ProtoWriter().message(4) { varint(5, 1L) }.toByteArray()
                    else -> throw TeslaBleException("ble_trunk_parameter_invalid", retryable = false)
                }
            "get_drive_state" ->
                ProtoWriter()
                    .message(2) {
                        // Empty nested messages 2, 1 and 4 form the request; the reply's state is
                        // read from field 2 then 5 in decodeCarServerResponse.
                        message(1) { message(4) {} }
                    }
                    .toByteArray()
            else -> throw TeslaBleException("ble_command_unsupported_${command.name}", retryable = false)
        }
    }

    // Wraps an empty submessage at the given field inside field 2; honk uses 27 and flash uses 26.
    private fun carServerVehicleAction(field: Int): ByteArray =
        ProtoWriter().message(2) { message(field) {} }.toByteArray()

    // Decodes security-domain replies. An empty decrypted message means success, and a nominal
    // error in field 46 rejects. A field-4 status whose operation is WAIT rejects as vcsec_busy.
    // Anything else, including unparseable bytes or an absent status, is Ignore.
    internal fun decodeVcsecCommandResponse(payload: ByteArray): TeslaVehicleCommandResponse {
        val message = runCatching { parseProto(payload) }.getOrNull()
            ?: return TeslaVehicleCommandResponse.Ignore
        if (message.isEmpty()) return TeslaVehicleCommandResponse.Accepted
        bytes(message, 46)?.let { nominal ->
            val error = varint(parseProto(nominal), 1) ?: 0L
            return TeslaVehicleCommandResponse.Rejected("vcsec_nominal_error_$error")
        }
        val status = bytes(message, 4)?.let(::parseProto)
        val operation = status?.let { varint(it, 1)?.toInt() ?: 0 }
        return if (operation == VCSEC_OPERATION_WAIT) {
            TeslaVehicleCommandResponse.Rejected("vcsec_busy")
        } else {
            TeslaVehicleCommandResponse.Ignore
        }
    }

    // Decodes infotainment replies. Field 1 holds an action result, and field 2 then 5 holds a
    // drive state. A zero or absent result gives DriveState when a drive state and VIN are both
    // present, otherwise Accepted. A nonzero result rejects with the UTF-8 reason at field 1, 2,
    // 1, or "unknown" if that is blank.
    internal fun decodeCarServerResponse(
        payload: ByteArray,
        vin: String? = null,
    ): TeslaVehicleCommandResponse {
        val message = parseProto(payload)
        val response = bytes(message, 1)?.let(::parseProto)
        val driveState = bytes(message, 2)?.let(::parseProto)?.let { bytes(it, 5) }
        // Neither part is present, so this decoder recognizes no answer.
        if (response == null && driveState == null) {
            return TeslaVehicleCommandResponse.Ignore
        }
        // Example: result 1 with reason bytes "busy" gives car_server_rejected_busy.
        val result = response?.let { varint(it, 1) } ?: 0L
        if (result == 0L) {
            if (driveState != null && vin != null) {
                return TeslaVehicleCommandResponse.DriveState(decodeDriveState(driveState, vin))
            }
            return TeslaVehicleCommandResponse.Accepted
        }
        val reason = response?.let { inner ->
            bytes(inner, 2)?.let(::parseProto)?.let { bytes(it, 1) }?.toString(Charsets.UTF_8)
        }?.takeIf { it.isNotBlank() } ?: "unknown"
        return TeslaVehicleCommandResponse.Rejected("car_server_rejected_$reason")
    }

    // Converts the drive-state message into a snapshot in metric units. Floats come from fixed32
    // bit patterns, and values that fail their range checks become null rather than throwing.
    internal fun decodeDriveState(
        payload: ByteArray,
        vin: String,
    ): VehicleDriveSnapshot {
        // Reinterprets the 32 bits as an IEEE float; NaN or infinity becomes null.
        fun floatValue(fields: List<ProtoField>, number: Int): Double? = fixed32(fields, number)
            ?.let { java.lang.Float.intBitsToFloat(it.toInt()).toDouble() }
            ?.takeIf { it.isFinite() }

        val message = parseProto(payload)
        val positionFields = bytes(message, 12)?.let(::parseProto)
        // A route snapshot exists when any field from 7 to 12 is present; the destination text
        // defaults to empty, and the coordinates come from nested field 12.
        val routeFields = if (message.any { it.number in 7..12 }) {
            // Negative values of fields 9 and 8 are dropped. Field 9 is scaled by 1609.344 metres
            // per mile, so 2.5 becomes 4023.36, and field 8 is scaled by 60. Field 11 above 100 is
            // dropped.
            VehicleNavigationRouteSnapshot(
                bytes(message, 7)?.toString(Charsets.UTF_8).orEmpty(),
                positionFields?.let { floatValue(it, 1) },
                positionFields?.let { floatValue(it, 2) },
                floatValue(message, 9)?.takeIf { it >= 0.0 }?.times(1_609.344),
                floatValue(message, 8)?.takeIf { it >= 0.0 }?.times(60.0),
                floatValue(message, 11)?.takeIf { it <= 100.0 }?.toInt(),
            )
        } else {
            null
        }
        // Speed is treated as miles per hour and scaled by 1.609344; float 30.0 in field 106 gives
        // 48.28. A negative or NaN float falls back to varint field 102, which is accepted only
        // within the unsigned 32-bit range.
        val rawSpeed = fixed32(message, 106)
            ?.let { java.lang.Float.intBitsToFloat(it.toInt()).toDouble() }
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?: varint(message, 102)?.takeIf { it in 0..UInt.MAX_VALUE.toLong() }?.toDouble()
        // Gear is the number of the last field with bytes inside field 1; 2 to 5 map to P, R, N
        // and D, and anything else maps to null.
        val groupField = bytes(message, 1)
            ?.let(::parseProto)
            ?.lastOrNull { it.bytes != null }
            ?.number
        // Power is varint 103 as an Int. Odometer is varint 105 in hundredths of a mile, so
        // 1234567 gives 12345.67 × 1.609344 ≈ 19868.4 km.
        return VehicleDriveSnapshot(
            vin = requireCanonicalVin(vin),
            speedKilometersPerHour = rawSpeed?.times(1.609344),
            powerKilowatts = varint(message, 103)?.toInt()?.toDouble(),
            gear = when (groupField) {
                2 -> "P"
                3 -> "R"
                4 -> "N"
                5 -> "D"
                else -> null
            },
            capturedAt = clock.instant(),
            navigationRoute = routeFields,
            odometerKilometers = varint(message, 105)
                ?.takeIf { it in 0L..Int.MAX_VALUE.toLong() }
                ?.let { it.toDouble() / 100.0 * 1.609344 },
        )
    }

    // Must agree with buildApplicationPayload's names. Unknown names fall to the security domain,
    // where building the payload then throws.
    private fun domainForCommand(command: TeslaVehicleCommand): Int =
        when (command.name.lowercase()) {
            "unlock", "unlock_vehicle", "lock", "lock_vehicle", "wake", "wake_up",
            "rear_trunk", "trunk", "open_rear_trunk",
            "front_trunk", "frunk", "open_front_trunk",
            "actuate_trunk" ->
                DOMAIN_VEHICLE_SECURITY
            "honk", "honk_horn", "flash", "flash_lights", "get_drive_state" -> DOMAIN_INFOTAINMENT
            else -> DOMAIN_VEHICLE_SECURITY
        }

    // The class's own exchange: it collects until accepts matches and throws a retryable timeout
    // error. The timer starts only after write returns, so write time is not counted.
    private suspend fun exchange(
        transport: TeslaBleTransport,
        request: ByteArray,
        timeoutMillis: Long,
        accepts: (ByteArray) -> Boolean,
    ): ByteArray = coroutineScope {
        // Start listening before writing so an early response is not missed.
        val response = async(start = CoroutineStart.UNDISPATCHED) {
            transport.incomingFrames.first { candidate -> accepts(candidate) }
        }
        transport.write(request)
        // Throwing out of coroutineScope cancels the still-listening async collector.
        val received = withTimeoutOrNull(timeoutMillis) {
            response.await()
        } ?: throw TeslaBleException("tesla_ble_response_timeout", retryable = true)
        received
    }

    // Reads field 10 as payload, 12 as status with the fault at 2, 13 as signature data, 15 as
    // session info, 50 as UUID and 52 as flags. Replies carry the source domain in field 7 and our
    // routing address in field 6, the reverse of requests. Absent fields stay null, and flags
    // default to 0.
    private fun parseRoutable(payload: ByteArray): Routable {
        val message = parseProto(payload)
        val status = bytes(message, 12)?.let(::parseProto)
        val signatureData = bytes(message, 13)
        val sessionInfo = bytes(message, 15)
        val uuid = bytes(message, 50)
        val fromDomain = bytes(message, 7)
            ?.let(::parseProto)
            ?.let { varint(it, 1) }
            ?.toInt()
        val toRoutingAddress = bytes(message, 6)
            ?.let(::parseProto)
            ?.let { bytes(it, 2) }
        val protocolFault = status?.let { varint(it, 2) }
        val flags = varint(message, 52) ?: 0L
        return Routable(
            payload = bytes(message, 10),
            sessionInfo = sessionInfo,
            signatureData = signatureData,
            requestUuid = uuid,
            fromDomain = fromDomain,
            toRoutingAddress = toRoutingAddress,
            protocolFault = protocolFault,
            flags = flags,
        )
    }

    // Called under the lock. With a UUID, only that entry is tried, and it must still match the
    // domain and routing address. Without one, a reply matches by context and is accepted only if
    // exactly one pending request fits, so an ambiguous reply gets null.
    private fun pendingRequestFor(message: Routable): PendingRequest? {
        val fromDomain = message.fromDomain ?: return null
        val routingAddress = message.toRoutingAddress ?: return null
        val requestUuid = message.requestUuid
        if (requestUuid != null) {
            val pending = pendingRequests[base64(requestUuid)] ?: return null
            if (!responseMatchesRequestContext(
                    expectedDomain = pending.sessionKey.domain,
                    expectedRoutingAddress = pending.routingAddress,
                    fromDomain = fromDomain,
                    toRoutingAddress = routingAddress,
                )
            ) {
                return null
            }
            return pending
        }
        val matches = pendingRequests.values.filter {
            responseMatchesRequestContext(
                expectedDomain = it.sessionKey.domain,
                expectedRoutingAddress = it.routingAddress,
                fromDomain = fromDomain,
                toRoutingAddress = routingAddress,
            )
        }
        return matches.singleOrNull()
    }

    // Deletes the entry holding this exact object, whatever key it was stored under.
    private fun removePendingRequest(request: PendingRequest) {
        synchronized(this) {
            pendingRequests.entries.removeAll { it.value === request }
        }
    }

    // Used for failures after a reply has matched: the pending entry is dropped so the request
    // ends with this reason.
    private fun rejectPending(
        request: PendingRequest,
        reasonCode: String,
    ): TeslaVehicleCommandResponse.Rejected {
        removePendingRequest(request)
        return TeslaVehicleCommandResponse.Rejected(reasonCode)
    }

    // A 16-byte tag is 128 bits; the output is ciphertext followed by the tag.
    private fun aesGcmEncrypt(key: ByteArray, nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_LENGTH * 8, nonce))
            updateAAD(aad)
        }.doFinal(plaintext)

    private fun aesGcmDecrypt(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertextAndTag: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_LENGTH * 8, nonce))
            updateAAD(aad)
        }.doFinal(ciphertextAndTag)

    // Used twice in the handshake: once to derive the tagging key and once to compute the
    // session-info tag.
    private fun hmacSha256(key: ByteArray, value: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(value)

    private fun sha1(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(value)

    private fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)

    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    // Writes the low 32 bits big-endian, so 1034 becomes 00 00 04 0A and any higher bits are
    // dropped.
    private fun uint32BigEndian(value: Long): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(value.toInt()).array()

    // Standard Base64 with padding, so a 16-byte UUID becomes 24 characters.
    private fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private companion object {
        const val HANDSHAKE_TIMEOUT_MILLIS = 10_000L
        // Added to the estimated vehicle time to set each command's expiry.
        const val COMMAND_TTL_SECONDS = 30L
        const val P256_COORDINATE_LENGTH = 32
        const val MAX_PENDING_REQUESTS = 20
        const val GCM_TAG_LENGTH = 16
        const val DOMAIN_VEHICLE_SECURITY = 2
        const val DOMAIN_INFOTAINMENT = 3
        const val KEY_FORM_FACTOR_ANDROID = 7L
        const val ROLE_DRIVER = 3L
        const val RKE_UNLOCK = 0L
        const val RKE_LOCK = 1L
        const val RKE_WAKE = 30L
        const val SESSION_KEY_NOT_WHITELISTED = 1L
        const val WHITELIST_ALREADY_PRESENT = 13
        val PAIRING_WAIT_CODES = mapOf(
            14 to "pairing_card_required",
            23 to "pairing_local_auth_not_started",
            25 to "pairing_waiting_for_tap_timeout",
        )
        val PAIRING_RETRYABLE_INFORMATION = setOf(4, 5, 18, 24, 26, 27, 28)
        val PAIRING_REJECTION_CODES = mapOf(
            4 to "pairing_keychain_full",
            5 to "pairing_no_permission_to_add",
            6 to "pairing_invalid_public_key",
            18 to "pairing_keychain_full",
            19 to "pairing_role_missing",
            20 to "pairing_service_role_disallowed",
            24 to "pairing_ui_denied",
            26 to "pairing_ui_ack_timeout",
            27 to "pairing_valet_mode",
            28 to "pairing_cancelled",
        )
        val NOMINAL_PAIRING_REJECTION_CODES = mapOf(
            2 to "pairing_closures_open",
            3 to "pairing_already_in_progress",
            4 to "pairing_disabled_for_user_command",
            5 to "pairing_vehicle_not_in_park",
            6 to "pairing_unauthorized",
            7 to "pairing_not_allowed_over_transport",
        )
        // Bit 1, value 2, is set both on commands and in their metadata to request an encrypted
        // reply.
        const val FLAG_ENCRYPT_RESPONSE = 1L shl 1
        const val CLOSURE_MOVE = 1L
        const val VCSEC_SIGNATURE_TYPE_PRESENT_KEY = 2L
        const val VCSEC_OPERATION_OK = 0
        const val VCSEC_OPERATION_WAIT = 1
        const val VCSEC_OPERATION_ERROR = 2
        // Metadata tag numbers: serializeTeslaMetadata sorts by them, so these values fix the byte
        // order of the hashed metadata.
        const val TAG_SIGNATURE_TYPE = 0
        const val TAG_DOMAIN = 1
        const val TAG_PERSONALIZATION = 2
        const val TAG_EPOCH = 3
        const val TAG_EXPIRES_AT = 4
        const val TAG_COUNTER = 5
        const val TAG_CHALLENGE = 6
        const val TAG_FLAGS = 7
        const val TAG_REQUEST_HASH = 8
        const val TAG_FAULT = 9
        const val SIGNATURE_HMAC = 6
        const val SIGNATURE_AES_GCM_PERSONALIZED = 5
        const val SIGNATURE_AES_GCM_RESPONSE = 9

        fun protocolFaultRetryable(fault: Long): Boolean =
            fault in setOf(1L, 2L, 6L, 15L, 17L, 24L, 25L, 26L)
    }

    // One session per VIN and domain, so security and infotainment each have their own handshake
    // and key.
    private data class SessionKey(val vin: String, val domain: Int)

    // requestHash feeds the reply's associated data, and each command gets its own fresh
    // responseCounters tracker.
    private data class PendingRequest(
        val sessionKey: SessionKey,
        val requestHash: ByteArray,
        val routingAddress: ByteArray,
        val expectsDriveState: Boolean,
        val responseCounters: TeslaResponseCounterTracker = TeslaResponseCounterTracker(),
    )

    // counter is the only mutable field and is changed only under the protocol's lock. clockTime
    // is the vehicle time at handshake, paired with establishedAtElapsed.
    private data class Session(
        val vin: String,
        val domain: Int,
        val publicKey: ByteArray,
        val routingAddress: ByteArray,
        val sharedKey: ByteArray,
        val epoch: ByteArray,
        var counter: Long,
        val clockTime: Long,
        val establishedAtElapsed: Long,
    )

    // The parsed envelope: every field but flags is null when absent.
    private data class Routable(
        val payload: ByteArray?,
        val sessionInfo: ByteArray?,
        val signatureData: ByteArray?,
        val requestUuid: ByteArray?,
        val fromDomain: Int?,
        val toRoutingAddress: ByteArray?,
        val protocolFault: Long?,
        val flags: Long,
    )
}
