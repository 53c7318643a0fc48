/*
 * Keys cached trip history by session, issuer and authorization generation, with selectedVin
 * defaulting to the session's vin.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey

data class TripHistoryCacheOwner(
    val session: SessionKey,
    val issuer: String,
    val authorizationGeneration: String,
    val selectedVin: String = session.vin
)
