/*
 * Decides whether a new-user benefit attempt still stands for the given route preferences.
 */
package com.telnovel.tesla.app

internal class NewUserBenefitOwnershipCheck(
    private val model: MainViewModel,
    private val attempt: NewUserBenefitAuthorization,
) {
    /**
     * Short-circuits: when authenticated is true, ownsNewUserBenefit is never consulted.
     */
    suspend operator fun invoke(preferences: List<AppRoute>, authenticated: Boolean): Boolean =
        authenticated || model.ownsNewUserBenefit(attempt, preferences)
}
