/*
 * Names the session, issuer and authorization generation that a charging detail was loaded for.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.SessionKey

data class ChargingDetailAccount(
    val session: SessionKey,
    val issuer: String?,
    val authorizationGeneration: String?,
) {
    /**
     * A null issuer or generation matches only null, and only the VIN comparison ignores case.
     */
    internal fun matches(account: AccountSnapshot) =
        session.accountSubject == account.teslaSubject &&
                issuer == account.teslaIssuer &&
                authorizationGeneration == account.authorizationGeneration &&
                session.vin.equals(account.selectedVin, ignoreCase = true)
}
