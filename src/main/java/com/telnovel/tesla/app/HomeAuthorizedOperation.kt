/*
 * Describes a home-screen action waiting for authorization; each variant reports a source tag and
 * the scopes it needs. Quick and Modal take their scopes from the caller and have a fixed tag,
 * while Charging derives both from its action.
 */
package com.telnovel.tesla.app

internal sealed interface HomeAuthorizedOperation {
    val source: String
    val requiredScopes: Set<String>

    data class Quick(
        val identifier: String,
        val decision: VehicleControlTapDecision,
        override val requiredScopes: Set<String>,
    ) : HomeAuthorizedOperation {
        override val source = "vehicle_controls"
    }

    data class Modal(
        val identifier: String,
        val originalDirection: VehicleControlTapDecision?,
        override val requiredScopes: Set<String>,
    ) : HomeAuthorizedOperation {
        override val source = "vehicle_controls_page"
    }

    data class Charging(
        val action: HomeChargingAction,
    ) : HomeAuthorizedOperation {
        /**
         * Only SetLimit gets its own tag; every other charging action shares one.
         */
        override val source: String
            get() = if (action is HomeChargingAction.SetLimit) {
                "home_charging_limit"
            } else {
                "home_charging_action"
            }
        override val requiredScopes: Set<String>
            get() = action.requiredScopes
    }
}
