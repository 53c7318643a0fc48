package com.telnovel.tesla.app

import com.telnovel.tesla.model.DrivingRouteCandidate

/**
 * Holds the captured arguments so route ownership is checked against the model's state at each
 * invocation, not once when created.
 */
internal class MainViewModelHandleAddressDetailDashboardOwnership(
    val model: MainViewModel,
    val brand: String,
    val selection: String,
    val phoneOwner: String,
    val teslaOwner: List<String>,
    val origin: List<AppRoute>,
    val revision: Long,
    val owner: AppRoute.AddressDetail,
    val targetIdentity: String,
    val selected: DrivingRouteCandidate,
) : () -> Boolean {
    override fun invoke(): Boolean = model.handleAddressDetailActionOwnsRoute(
        brand = brand,
        selection = selection,
        phoneOwner = phoneOwner,
        teslaOwner = teslaOwner,
        origin = origin,
        revision = revision,
        owner = owner,
        targetIdentity = targetIdentity,
        selected = selected,
    )
}
