/*
 * Decides, for each pair of account state and session generation, whether the profile VIN
 * membership cache is hidden or shown for a target VIN. Every cache call carries a check that the
 * pair is still current, so the cache can tell whether it is acting on the latest emission.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState

internal class ProfileVinMembershipRefresh(
    private val model: MainViewModel,
    private val phone: PhoneAccountRuntime,
) {

    suspend fun refresh(value: Pair<AccountRepositoryState, Long>) {
        val (state, generation) = value
        val targetVin = state.profileVinMembershipOwner(model.environmentName)
        // A missing phone session user, or a state that needs invalidation, hides the cache and
        // forgets it.
        if (phone.sessionUserId() == null ||
            state.needsProfileVinMembershipInvalidation(targetVin)
        ) {
            model.profileVinMembershipCache?.hide(forget = true) {
                isCurrent(state, generation)
            }
            return
        }
        // With no target VIN and nothing restorable, the cache is hidden but not forgotten;
        // otherwise show runs, possibly with a null VIN.
        if (targetVin == null &&
            !state.canRestoreProfileVinMembership()
        ) {
            model.profileVinMembershipCache?.hide(forget = false) {
                isCurrent(state, generation)
            }
            return
        }
        model.profileVinMembershipCache?.show(targetVin) {
            isCurrent(state, generation)
        }
    }

    // True while neither the account state nor the phone session has moved on.
    private fun isCurrent(
        state: AccountRepositoryState,
        generation: Long,
    ): Boolean = model.accountRepository.state.value == state &&
        phone.repository.state.value.sessionGeneration == generation
}
