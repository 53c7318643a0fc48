/*
 * Turns a push payload's string map into a ValidatedPushNotification, or null as soon as any check
 * fails. parse picks the type by its wire value and hands trip and charging payloads to per-type
 * parsers, which normalize case before matching identifiers against fixed patterns. The charging
 * parsers also require a url field with a fixed scheme, host and path and a duplicate-free query.
 * That query's VIN and session must then agree with the top-level fields.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.TripDetailSource
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

internal object PushNotificationContract {
    private val uuidPattern =
        Regex("^[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$")
    private val vinPattern =
        Regex("^[A-HJ-NPR-Z0-9]{17}$")
    private val chargingSessionPattern =
        Regex("^[0-9a-fA-F]{32}$")
    private val deliveryIdPattern =
        Regex("^[0-9a-f]{64}$")

    fun parse(data: Map<String, String>): ValidatedPushNotification? =
        when (PushNotificationType.entries.firstOrNull { it.wireValue == data["type"] } ?: return null) {
            PushNotificationType.MEMBERSHIP_EXPIRED ->
                ValidatedPushNotification(PushNotificationType.MEMBERSHIP_EXPIRED, AppRoute.Membership)
            PushNotificationType.TRIP_COMPLETE ->
                parseTripComplete(data)
            PushNotificationType.CHARGING_STARTED ->
                parseChargingStarted(data)
            PushNotificationType.CHARGING_COMPLETE ->
                parseChargingComplete(data)
            // Carries no route and reads no other field.
            PushNotificationType.BATTERY_CALIBRATED ->
                ValidatedPushNotification(PushNotificationType.BATTERY_CALIBRATED, null)
        }

    private fun parseTripComplete(data: Map<String, String>): ValidatedPushNotification? {
        // The id is matched case-insensitively and lowercased only when the route is built.
        val tripId = data["trip_id"]?.takeIf(uuidPattern::matches) ?: return null
        val vin = data["vin"]?.uppercase(Locale.ROOT)?.takeIf(vinPattern::matches) ?: return null
        // A missing or malformed delivery id only leaves this null; it does not reject the
        // notification.
        val messageId = data["delivery_id"]?.lowercase(Locale.ROOT)
            ?.takeIf(deliveryIdPattern::matches)
        return ValidatedPushNotification(
            PushNotificationType.TRIP_COMPLETE,
            AppRoute.TripDetail(tripId.lowercase(Locale.ROOT), vin, TripDetailSource.DEEP_LINK),
            deliveryId = messageId,
            foregroundPolicy = ForegroundNotificationPolicy.SUPPRESS
        )
    }

    private fun parseChargingStarted(data: Map<String, String>): ValidatedPushNotification? {
        // Uppercasing first lets lowercase VINs pass, and the pattern still excludes I, O and Q.
        val vin = data["vin"]?.uppercase(Locale.ROOT)?.takeIf(vinPattern::matches) ?: return null
        val dataSession = data["session_id"]
            ?.takeIf { it.isNotEmpty() }
            ?.lowercase(Locale.ROOT)
            ?.takeIf(chargingSessionPattern::matches)
        // A session id that is present must be valid.
        if (dataSession == null && !data["session_id"].isNullOrEmpty()) return null
        val query = validatedChargingQuery(data["url"], expectedPath = "/status") ?: return null
        val queryVin = query.values["vin"]?.uppercase(Locale.ROOT)
            ?.takeIf(vinPattern::matches) ?: return null
        val querySession = query.values["session_id"]?.lowercase(Locale.ROOT)
            ?.takeIf(chargingSessionPattern::matches)
        // The query session is optional, but one that is present must match the pattern.
        if (querySession == null && query.values["session_id"] != null) return null
        val editPrice = query.values["edit_price"]
        if (editPrice != null && editPrice != "1") return null
        // edit_price may only be "1", and the price editor needs a session.
        if (editPrice == "1" && querySession == null) return null
        // Without a data session, any valid query session or none is accepted; with one, the query
        // must repeat it.
        if (queryVin != vin || (dataSession != null && querySession != dataSession)) {
            return null
        }
        return ValidatedPushNotification(
            PushNotificationType.CHARGING_STARTED,
            AppRoute.ChargingStatus(
                requestedVin = queryVin,
                sessionId = querySession,
                presentPriceEditor = editPrice == "1"
            )
        )
    }

    private fun parseChargingComplete(data: Map<String, String>): ValidatedPushNotification? {
        val vin = data["vin"]?.uppercase(Locale.ROOT)?.takeIf(vinPattern::matches) ?: return null
        // Unlike the started case, a valid session is required here.
        val session = data["session_id"]?.lowercase(Locale.ROOT)
            ?.takeIf(chargingSessionPattern::matches) ?: return null
        val query = validatedChargingQuery(data["url"], expectedPath = "/session") ?: return null
        // These query values skip the patterns; equality with the checked vin and session
        // constrains them.
        val queryVin = query.values["vin"]?.uppercase(Locale.ROOT) ?: return null
        val querySession = query.values["session_id"]?.lowercase(Locale.ROOT)
        if (querySession == null || queryVin != vin || querySession != session) return null
        return ValidatedPushNotification(
            PushNotificationType.CHARGING_COMPLETE,
            AppRoute.ChargingSessionDetail(
                sessionId = session,
                requestedVin = vin,
                source = TripDetailSource.DEEP_LINK
            )
        )
    }

    private fun validatedChargingQuery(
        rawUrl: String?,
        expectedPath: String
    ): ParsedQuery? {
        // A missing url or one the URI constructor rejects both become null.
        val uri = runCatching { rawUrl?.let(::URI) }.getOrNull() ?: return null
        if (!uri.scheme.equals("maodou", ignoreCase = true) ||
            !uri.host.equals("charging", ignoreCase = true) ||
            uri.path != expectedPath ||
            uri.userInfo != null ||
            uri.port != -1 ||
            uri.fragment != null
        ) return null
        // Passing the raw query means an encoded "%26" is decoded only after splitting and stays
        // inside its value.
        return parseQuery(uri.rawQuery)
    }

    private fun parseQuery(rawQuery: String?): ParsedQuery? {
        // An empty map makes the callers fail on the missing vin.
        if (rawQuery.isNullOrEmpty()) return ParsedQuery(emptyMap())
        val values = linkedMapOf<String, String>()
        rawQuery.split('&').forEach { part ->
            if (part.isEmpty()) return null
            val separator = part.indexOf('=')
            // A part without "=" becomes a key with an empty value, so a bare "edit_price" is
            // later rejected.
            val key = separator.let { if (it >= 0) part.substring(0, it) else part }.decode()
                ?: return null
            val value = (if (separator >= 0) part.substring(separator + 1) else "").decode()
                ?: return null
            // put returns the earlier value, so "vin=A&vin=B" rejects the query.
            if (key.isEmpty() || values.put(key, value) != null) return null
        }
        return ParsedQuery(values)
    }

    /**
     * Malformed escapes such as "%zz" make URLDecoder throw, which is mapped to null; "+" decodes
     * to a space.
     */
    private fun String.decode(): String? =
        runCatching { URLDecoder.decode(this, StandardCharsets.UTF_8.name()) }.getOrNull()

    private data class ParsedQuery(val values: Map<String, String>)
}
