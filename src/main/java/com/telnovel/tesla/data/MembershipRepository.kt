/*
 * Contract for membership state: snapshot and products are observed as StateFlows, while suspend
 * calls refresh, purchase, restore, activate a vehicle or sync purchase tokens.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MembershipActivationResult
import com.telnovel.tesla.model.MembershipProduct
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.SessionKey

import kotlinx.coroutines.flow.StateFlow

interface MembershipRepository {
    val membership: StateFlow<MembershipSnapshot>
    val products: StateFlow<List<MembershipProduct>>
    /**
     * The default getter returns null, so implementations may omit live profile data and callers
     * must handle null.
     */
    val profileLiveMembership: StateFlow<ProfileMembershipLive>?
        get() = null

    /**
     * The session key is nullable, so refresh must also handle having no session.
     */
    suspend fun refresh(sessionKey: SessionKey?)

    suspend fun refreshAccount(accountKey: AccountMembershipKey)

    @Throws(TeslaRepositoryException::class)
    suspend fun purchase(productId: String)

    @Throws(TeslaRepositoryException::class)
    suspend fun restorePurchases()

    suspend fun activateVehicle(sessionKey: SessionKey): MembershipActivationResult

    @Throws(TeslaRepositoryException::class)
    suspend fun syncPurchaseWithServer(purchaseToken: String)
}
