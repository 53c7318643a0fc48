/*
 * Returns the authenticated flag unchanged, with no ownership check of its own.
 */
package com.telnovel.tesla.app

internal class NewUserBenefitPassThrough {
    suspend operator fun invoke(authenticated: Boolean): Boolean = authenticated
}
