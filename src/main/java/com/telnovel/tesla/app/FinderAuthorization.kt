/*
 * Tracks one vehicle-finder authorization attempt. It keeps the account as it was before OAuth,
 * and acceptOAuth checks the callback's repository snapshot once, stores that account as verified
 * and, on the selection path, records the VINs the user may pick. canSelect and verifiedOwner read
 * that stored state later, so they only return positive results after acceptOAuth has succeeded.
 * The operation supplies the scopes every check demands.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus

/** 车辆查找授权状态。它只接受本次 OAuth 回调刚建立的车辆凭证。 */
internal class FinderAuthorization(
    private val initialAccount: AccountSnapshot?,
    private val environment: String,
    val operation: FinderOperation = FinderOperation.NAVIGATE,
) {
    /**
     * Normalized VIN selected before OAuth, or null when none was selected.
     */
    val initialVin: String? = initialAccount?.selectedVin.normalizedVinOrNull()
    /**
     * Set only by a successful acceptOAuth; once non-null, every further callback is refused.
     */
    private var verified: AccountSnapshot? = null
    /**
     * Filled only on the selection path; otherwise it stays empty and canSelect is false for any
     * VIN.
     */
    private var selectableVins: Set<String> = emptySet()

    /**
     * True only when issuer, subject, normalized VIN and generation all equal the pre-OAuth
     * values; if both accounts are null, every comparison holds.
     */
    fun acceptsInitialAccount(account: AccountSnapshot?): Boolean =
        account?.teslaIssuer == initialAccount?.teslaIssuer &&
            account?.teslaSubject == initialAccount?.teslaSubject &&
            account?.selectedVin.normalizedVinOrNull() == initialVin &&
            account?.authorizationGeneration == initialAccount?.authorizationGeneration

    fun acceptOAuth(snapshot: AccountRepositorySnapshot, requiresSelection: Boolean): Boolean {
        if (verified != null) return false
        val account = snapshot.account
        if (account.status != AccountStatus.CONNECTED || account.requiresDeviceAuthorization) return false
        val issuer = account.teslaIssuer?.takeIf(String::isNotBlank) ?: return false
        val subject = account.teslaSubject?.takeIf(String::isNotBlank) ?: return false
        val generation = account.authorizationGeneration?.takeIf(String::isNotBlank) ?: return false
        // An unchanged generation means the credential was not created by this callback: initial
        // "g1" and callback "g1" give false.
        if (generation == initialAccount?.authorizationGeneration) return false
        if (!account.grantedScopes.containsAll(operation.scopes)) return false
        // Issuer and subject are pinned only when the initial account had non-blank values;
        // otherwise any identity is accepted.
        if (!initialAccount?.teslaIssuer.isNullOrBlank() && initialAccount?.teslaIssuer != issuer) return false
        if (!initialAccount?.teslaSubject.isNullOrBlank() && initialAccount?.teslaSubject != subject) return false
        val vin = account.selectedVin.normalizedVinOrNull()
        if (requiresSelection) {
            // The selection path needs no VIN before or after OAuth and at least one vehicle whose
            // VIN normalizes.
            if (initialVin != null || vin != null) return false
            selectableVins = snapshot.vehicles.mapNotNull { it.vin.normalizedVinOrNull() }.toSet()
            if (selectableVins.isEmpty()) return false
        } else {
            // The callback must carry a VIN, and it must equal initialVin when one existed;
            // initial null with callback VIN set passes.
            if (vin == null || initialVin != null && initialVin != vin) return false
        }
        verified = account
        return true
    }

    fun canSelect(vin: String): Boolean = vin.normalizedVinOrNull() in selectableVins

    fun canResumeControl(owner: HomeControlOwner): Boolean = operation.canResumeControlFrom(initialAccount, owner)

    /** 仅返回本次 OAuth 已验证并在当前快照仍有效的车辆控制所有者。 */
    fun verifiedOwner(account: AccountSnapshot): HomeControlOwner? {
        val verifiedAccount = verified ?: return null
        val owner = HomeControlOwner.from(account, environment) ?: return null
        // Re-checks the current account against the stored identity and generation, so a later
        // generation change makes this null.
        if (owner.issuer != verifiedAccount.teslaIssuer ||
            owner.subject != verifiedAccount.teslaSubject ||
            owner.generation != verifiedAccount.authorizationGeneration ||
            account.status != AccountStatus.CONNECTED ||
            account.requiresDeviceAuthorization ||
            !account.grantedScopes.containsAll(operation.scopes)
        ) return null
        val currentVin = verifiedAccount.selectedVin.normalizedVinOrNull()
        // With a stored VIN the owner must match it; without one, the owner's VIN must be among
        // the selectable VINs.
        if (if (currentVin != null) currentVin != owner.vin else !canSelect(owner.vin)) return null
        return owner
    }
}
