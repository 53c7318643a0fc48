/*
 * Lets callers ask, with no arguments, whether the model still owns this nearby search.
 */
package com.telnovel.tesla.app

internal class NearbySearchOwnershipCheck(
    private val model: MainViewModel,
    private val search: MainViewModel.NearbySearch,
) : () -> Boolean {
    override fun invoke(): Boolean = model.ownsRequest(search)
}
