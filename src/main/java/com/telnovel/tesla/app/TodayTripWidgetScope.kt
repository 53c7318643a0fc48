/*
 * Builds the identity of one widget session: a fingerprint for detecting scope changes, plus a
 * separate key for vehicle appearance.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SessionKey
import org.json.JSONArray

internal data class TodayTripWidgetScope(
    val session: SessionKey,
    val visualAccount: String,
    val authorizationGeneration: String?,
) {
    /**
     * Covers environment, account, VIN, generation and authorization generation, in that order, as
     * JSON array text passed to widgetDigest.
     */
    val fingerprint: String =
        JSONArray(listOf(session.environment, visualAccount, session.vin, session.generation, authorizationGeneration)).toString().widgetDigest()
    val appearanceScope: String = widgetAppearanceScope(session.environment, visualAccount, session.vin)
}
