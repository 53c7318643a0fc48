/*
 * Turns a target_celsius control parameter into a range of whole Celsius degrees, then maps a
 * chosen degree to a vehicle controls action. create only builds an offer when the route stack
 * ends on vehicle controls and the parameter's bounds overlap the keep-temperature recipe's range.
 * select re-checks that the offer still matches the current one and its owner before emitting a
 * set_temperature command or the keep-temperature recipe, depending on mode.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.VehicleControlParameter
import com.telnovel.tesla.model.VehicleControlParameterType
import com.telnovel.tesla.model.VehicleControlRecipe
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.ranges.IntRange

internal class VehicleTemperatureOffer private constructor(
    val mode: VehicleTemperatureMode,
    private val owner: HomeControlOwner,
    private val routes: List<AppRoute>,
    private val parameters: List<VehicleControlParameter>,
    val temperatures: IntRange,
) {
    /**
     * Routes are compared by identity, so an offer built from another list instance never matches,
     * even with equal contents.
     */
    fun matches(current: VehicleTemperatureOffer?): Boolean =
        current != null &&
            mode == current.mode &&
            owner == current.owner &&
            routes === current.routes &&
            parameters == current.parameters &&
            temperatures == current.temperatures

    fun select(
        temperature: Int,
        current: VehicleTemperatureOffer?,
        account: AccountSnapshot,
    ): VehicleControlsAction? {
        // An out-of-range degree, a stale offer, an account that cannot issue commands, or a
        // different owner for the same environment all yield null.
        if (
            temperature !in temperatures ||
            !matches(current) ||
            !account.canIssueVehicleCommands ||
            HomeControlOwner.from(account, owner.environment) != owner
        ) return null
        return when (mode) {
            VehicleTemperatureMode.SET -> VehicleControlsAction.Execute(
                action = "set_temperature",
                parameters = mapOf("target_celsius" to temperature),
                modalAccount = account,
            )

            VehicleTemperatureMode.KEEP -> VehicleControlsAction.ExecuteRecipe(
                recipe = VehicleControlRecipe.KEEP_TEMPERATURE,
                enabled = true,
                account = account,
                targetTemperatureCelsius = temperature,
            )
        }
    }

    companion object {
        fun create(
            mode: VehicleTemperatureMode,
            owner: HomeControlOwner,
            routes: List<AppRoute>,
            parameters: List<VehicleControlParameter>,
        ): VehicleTemperatureOffer? {
            if (routes.lastOrNull() != AppRoute.VehicleControls) return null
            // Exactly one target_celsius parameter is required; none or duplicates yield null.
            val parameter = parameters.filter { it.key == "target_celsius" }.singleOrNull() ?: return null
            if (
                parameter.type != VehicleControlParameterType.DECIMAL &&
                parameter.type != VehicleControlParameterType.INTEGER
            ) return null
            val rawMinimum = parameter.minimum?.takeIf(Double::isFinite) ?: return null
            val rawMaximum = parameter.maximum?.takeIf(Double::isFinite) ?: return null
            val supported = VehicleControlRecipe.keepTemperatureCelsius
            // Bounds are rounded inward to whole degrees, then clipped to the recipe's range; for
            // example, 15.5 and 28.2 become 16 and 28 before clipping.
            val minimum = maxOf(ceil(rawMinimum), supported.first.toDouble())
            val maximum = minOf(floor(rawMaximum), supported.last.toDouble())
            // Null when no whole degree fits, e.g. bounds 20.2 and 20.8 give 21 above 20.
            if (minimum > maximum) return null
            return VehicleTemperatureOffer(
                mode = mode,
                owner = owner,
                routes = routes,
                parameters = parameters.toList(),
                temperatures = minimum.toInt()..maximum.toInt(),
            )
        }
    }
}
