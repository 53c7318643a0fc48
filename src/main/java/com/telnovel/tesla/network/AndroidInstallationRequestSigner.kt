/*
 * Signs an outgoing request by adding authentication parameters to a copy of its query and then
 * appending a signature over their canonical form. It copies the parameters, adds the version, key
 * id, timestamp, nonce and optional body hash, and canonicalizes them with the method and path. It
 * then signs the result with the credential.
 */
package com.telnovel.tesla.network

import java.time.Clock
import java.util.Base64
import java.util.UUID

/**
 * The clock and nonce generator are injectable, so a timestamp and nonce can be fixed.
 */
internal class AndroidInstallationRequestSigner(
    private val credential: InstallationCredential,
    private val clock: Clock = Clock.systemUTC(),
    private val nonce: () -> String = { UUID.randomUUID().toString().lowercase() }
) : InstallationRequestSigner {
    override fun sign(request: UnsignedRequest): SignedQuery {
        // Epoch milliseconds as a string, reused for every timestamp field in this request.
        val now = clock.millis().toString()
        // The copy keeps the caller's insertion order and leaves request.query unchanged.
        val query = LinkedHashMap(request.query)
        query.putIfAbsent("", now)
        // Assignments overwrite any auth values the caller supplied.
        query["auth_version"] = "2"
        query["auth_key_id"] = credential.keyId
        query["auth_ts"] = now
        query["auth_nonce"] = nonce()
        // The body hash is added only when a JSON body exists, so any change to the body changes
        // the signature.
        request.jsonBody?.let {
            query["body_sha256"] = DeviceAuthCanonicalizer.sha256Hex(it)
        }
        // Drops any incoming auth_sign so it is not part of the signed payload.
        query.remove("auth_sign")
        val canonical = DeviceAuthCanonicalizer.payload(
            method = request.method,
            path = request.endpoint.canonicalPath,
            parameters = query
        )
        val signature = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(credential.sign(canonical.toByteArray(Charsets.UTF_8)))
        // Added after signing, so it is the only parameter the signature does not cover.
        query["auth_sign"] = signature
        return SignedQuery(query.toMap())
    }
}
