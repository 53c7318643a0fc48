/*
 * Decodes membership JSON into a MembershipSnapshot and derives its state from the active flag,
 * kind and expiry. Both entry points run inside decodeObject, which hands them the parsed root
 * object. decode reads a nested membership object whose keys may be camelCase or snake_case.
 * decodeVINInfo reads a flat object keyed by a numeric level. Expiry is compared with the server's
 * time when the JSON has one, and otherwise with the caller's now, so tests can fix the clock.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import java.time.Instant
import org.json.JSONObject

object MembershipJsonCodec {
    fun decode(json: String, now: Instant = Instant.now()): JsonDecodeResult<MembershipSnapshot> =
        decodeObject(json) { root ->
            val membership = root.requiredObject("membership")
            val active = membership.requiredBoolean("active", "\$.membership")
            val rawKind = membership.nullableString("kind", "\$.membership")
            // kind and source are lowercased, so "Trial" still matches the trial check below.
            val kind = rawKind?.lowercase()
            val rawSource = membership.nullableString("source", "\$.membership")
            val source = rawSource?.lowercase()
            // The camelCase key wins whenever it is present, even with a JSON null value. Only
            // when it is absent is the snake_case key read.
            val userId = if (membership.has("userId")) {
                membership.nullableString("userId", "\$.membership")
            } else {
                membership.nullableString("user_id", "\$.membership")
            }
            val expiresAt = if (membership.has("expiresAt")) {
                membership.nullableInstant("expiresAt", "\$.membership")
            } else {
                membership.nullableInstant("expires_at", "\$.membership")
            }
            val startsAt = if (membership.has("startsAt")) {
                membership.nullableInstant("startsAt", "\$.membership")
            } else {
                membership.nullableInstant("starts_at", "\$.membership")
            }
            // Precedence is productID, then productId, then product_id.
            val productId = when {
                membership.has("productID") -> membership.nullableString("productID", "\$.membership")
                membership.has("productId") -> membership.nullableString("productId", "\$.membership")
                else -> membership.nullableString("product_id", "\$.membership")
            }
            val membershipServerTime = membership.nullableInstant("serverTime", "\$.membership")
            // A serverTime inside membership takes precedence over one at the root.
            val serverTime = membershipServerTime ?: root.nullableInstant("serverTime")
            val effectiveNow = serverTime ?: now
            val state = when {
                // Expiry is checked first, and an equal time counts as expired. For example,
                // expiresAt 10:00 with server time 10:00 gives EXPIRED even when active is true.
                expiresAt != null && !expiresAt.isAfter(effectiveNow) -> MembershipState.EXPIRED
                active && kind == "trial" -> MembershipState.TRIAL
                active -> MembershipState.ACTIVE
                else -> MembershipState.REQUIRED
            }
            MembershipSnapshot(state, userId, kind, source, productId, startsAt, expiresAt, serverTime)
        }

    fun decodeVINInfo(json: String, now: Instant = Instant.now()): JsonDecodeResult<MembershipSnapshot> =
        decodeObject(json) { root ->
            val level = root.requiredInt("level", "\$", 0)
            // Levels 1 to 3 map to fixed kinds. Any other level falls back to membershipType,
            // whichever of its two key spellings is present.
            val kind = when (level) {
                1 -> "month"
                2 -> "year"
                3 -> "lifetime"
                else -> root.stringAlias("membershipType", "membership_type")?.lowercase()
            }
            val source = root.stringAlias("membershipKind", "membership_kind")?.lowercase()
            val expiresAt = root.instantAlias("expiresAt", "expires_at")
            val serverTime = root.instantAlias("serverTime", "server_time")
            // Active needs level above 0, a known kind and no expiry. For example, level 0 with
            // membershipType "month" gives REQUIRED, while level 5 with "year" gives ACTIVE.
            val active = level > 0 && kind in setOf("month", "year", "lifetime") && !(expiresAt != null && !expiresAt.isAfter(serverTime ?: now))
            val state = when {
                expiresAt != null && !expiresAt.isAfter(serverTime ?: now) -> MembershipState.EXPIRED
                // Unlike decode, TRIAL here depends on membershipKind rather than on the derived
                // kind.
                active && source == "trial" -> MembershipState.TRIAL
                active -> MembershipState.ACTIVE
                else -> MembershipState.REQUIRED
            }
            // The snapshot's kind receives the lowercased membershipKind, source keeps
            // membershipSource's original case, and productId is mapped from the derived kind.
            MembershipSnapshot(
                state = state,
                kind = source,
                source = root.stringAlias("membershipSource", "membership_source"),
                productId = when (kind) {
                    "month" -> "com.telnovel.tesla.month"
                    "year" -> "com.telnovel.tesla.year"
                    "lifetime" -> "com.telnovel.tesla.pro.lifetime"
                    else -> null
                },
                startsAt = root.instantAlias("startsAt", "starts_at"),
                expiresAt = expiresAt,
                serverTime = serverTime,
            )
        }
}

/**
 * Reads primary if the key exists, even with a null value, and otherwise reads alternate.
 */
internal fun JSONObject.stringAlias(primary: String, alternate: String): String? {
    return nullableString(primary.takeIf(::has) ?: alternate)
}

/**
 * Same key choice as stringAlias, but parsed as an Instant.
 */
internal fun JSONObject.instantAlias(primary: String, alternate: String): Instant? {
    return nullableInstant(primary.takeIf(::has) ?: alternate)
}
