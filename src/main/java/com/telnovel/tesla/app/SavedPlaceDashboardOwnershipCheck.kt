/*
 * Asks the model, with no arguments, whether it still owns the route for this tab and brand.
 */
package com.telnovel.tesla.app

internal class SavedPlaceDashboardOwnershipCheck(
    private val model: MainViewModel,
    private val originTab: AppDestination,
    private val brand: String,
) : () -> Boolean {
    override fun invoke(): Boolean = model.ownsRoute(originTab, brand)
}
