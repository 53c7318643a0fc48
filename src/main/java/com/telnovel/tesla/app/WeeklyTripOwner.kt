/*
 * Identifies the session and authorization a weekly trip load belongs to, so its results can be
 * checked against the current account.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.SessionKey

internal data class WeeklyTripOwner(
    val sessionKey: SessionKey,
    val issuer: String?,
    val authorizationGeneration: String?
) {
    /**
     * Issuer, subject and generation must be equal (null equals null), while the VIN comparison
     * ignores case.
     */
    fun matches(account: AccountSnapshot): Boolean =
        account.teslaIssuer == issuer &&
            account.teslaSubject == sessionKey.accountSubject &&
            account.authorizationGeneration == authorizationGeneration &&
            sessionKey.vin.equals(account.selectedVin, ignoreCase = true)
}
