/*
 * Builds the fixed list of user-facing vehicle controls and joins a fetched control catalog onto
 * it. Each entry claims either plain catalog actions or a recipe. Rendering looks up each claimed
 * action by name in the catalog, drops controls the catalog does not mention, and merges the
 * matched descriptors into a single rendered control. The output always follows the order of the
 * list below, not the order of the catalog.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.model.VehicleControlParameter
import com.telnovel.tesla.model.VehicleControlRecipe

/**
 * Mapping from one entity identifier to the actions or recipe that control the same
 * user-facing vehicle function.
 */
private data class CanonicalVehicleControl(
    val identifier: String,
    val displayName: String,
    val group: VehicleControlGroup,
    val actions: List<CanonicalVehicleControlAction> = emptyList(),
    val recipeIdentifier: String? = null,
    val recipeParameters: List<VehicleControlParameter> = emptyList(),
    val homeItem: Boolean = false,
)

/**
 * Uses the identifier as the display name, adds actions without parameters, and defaults homeItem
 * to true, unlike the data class.
 */
private fun control(identifier: String, group: VehicleControlGroup, vararg actions: String, homeItem: Boolean = true) =
    CanonicalVehicleControl(identifier, identifier, group, actions.map { CanonicalVehicleControlAction(it) }, homeItem = homeItem)

/** The user-facing controls, each joining the catalog actions that drive one vehicle function. */
private val CanonicalVehicleControls = listOf(
    control("vehicle_lock", VehicleControlGroup.COMMON, "lock_vehicle", "unlock_vehicle"),
    control("climate", VehicleControlGroup.COMMON, "start_climate", "stop_climate"),
    control("charging", VehicleControlGroup.COMMON, "charge_start", "charge_stop"),
    control("charge_port", VehicleControlGroup.COMMON, "open_charge_port", "close_charge_port"),
    control("front_trunk", VehicleControlGroup.COMMON, "open_front_trunk"),
    control("rear_trunk", VehicleControlGroup.COMMON, "open_rear_trunk"),
    control("windows", VehicleControlGroup.COMMON, "window_vent", "window_close"),
    control("sentry_mode", VehicleControlGroup.SECURITY, "set_sentry_mode"),
    control("honk_horn", VehicleControlGroup.SECURITY, "honk_horn"),
    control("flash_lights", VehicleControlGroup.SECURITY, "flash_lights"),
    control("wake_vehicle", VehicleControlGroup.SECURITY, "wake_vehicle", homeItem = false),
    control("seat_heat", VehicleControlGroup.CLIMATE, "set_seat_heat"),
    control("steering_wheel_heat", VehicleControlGroup.CLIMATE, "set_steering_wheel_heat"),
    control("max_defrost", VehicleControlGroup.CLIMATE, "set_max_defrost"),
    control("bioweapon_mode", VehicleControlGroup.MODES, "set_bioweapon_mode"),
    control("low_power_mode", VehicleControlGroup.MODES, "set_low_power_mode"),
) + VehicleControlRecipe.entries.map {
    // Adds one MODES control per recipe, with no actions; it is matched to the catalog through its
    // recipe identifier alone.
    CanonicalVehicleControl(it.identifier, it.identifier, VehicleControlGroup.MODES, recipeIdentifier = it.identifier, homeItem = true)
}

/** Catalog state fields that report a control's state when its actions carry none. */
private val CanonicalControlStateFields = mapOf(
    "vehicle_lock" to "locked",
    "climate" to "climateOn",
    "charging" to "chargingState",
    "charge_port" to "chargePortOpen",
    "windows" to "windowsOpen",
)

/**
 * LinkedHashSet keeps the list order; wake_vehicle is the only entry left out.
 */
internal fun homeSelectableControlIdentifiers(): Set<String> =
    CanonicalVehicleControls.filter { it.homeItem }.mapTo(LinkedHashSet()) { it.identifier }

/**
 * Joins the catalog's actions into the canonical controls. A control shows when the catalog
 * returns any of its actions (or its recipe); actions no control claims are dropped.
 */
internal fun renderVehicleControlCatalog(catalog: VehicleControlCatalog?): List<RenderedVehicleControl> {
    catalog ?: return emptyList()
    // If two descriptors share an action name, associateBy keeps the last one.
    val byAction = catalog.controls.associateBy { it.action }
    return CanonicalVehicleControls.mapNotNull { canonical ->
        val recipe = canonical.recipeIdentifier?.let(VehicleControlRecipe::fromIdentifier)
        // A recipe control matches the catalog entry whose action equals the recipe identifier. If
        // fromIdentifier finds no recipe, the empty action list makes the control drop out.
        val descriptors = if (recipe != null) listOfNotNull(byAction[recipe.identifier])
        else canonical.actions.mapNotNull { byAction[it.identifier] }
        // One matched action is enough: a catalog with only unlock_vehicle still shows
        // vehicle_lock, and that descriptor supplies its name.
        val first = descriptors.firstOrNull() ?: return@mapNotNull null
        val available = descriptors.any { it.available }
        // If any matched action is available, the control is available and shows no reason. For
        // example, lock unavailable plus unlock available gives available true and a null reason.
        // State comes from the recipe first, then the first descriptor that has a state, then the
        // mapped catalog state field.
        RenderedVehicleControl(
            identifier = canonical.identifier,
            displayName = first.displayName,
            group = canonical.group,
            available = available,
            unavailableReason = if (available) null else first.unavailableReason,
            requiresWake = descriptors.any { it.requiresWake },
            requiredScopes = descriptors.flatMapTo(LinkedHashSet()) { it.requiredScopes },
            actions = descriptors.associate { it.action to RenderedVehicleControlAction(it.action, it.parameters) },
            recipeIdentifier = recipe?.identifier,
            recipeParameters = first.parameters.takeIf { recipe != null }.orEmpty(),
            homeItem = canonical.homeItem,
            state = recipe?.activeIn(catalog) ?: descriptors.firstNotNullOfOrNull { it.state }
                ?: CanonicalControlStateFields[canonical.identifier]?.let { catalog.state[it] },
            stateFresh = catalog.stateFresh,
        )
    }
}

/**
 * Renders the whole catalog and picks one control, giving null when it is absent or the catalog is
 * null.
 */
internal fun renderVehicleControl(identifier: String, catalog: VehicleControlCatalog?): RenderedVehicleControl? =
    renderVehicleControlCatalog(catalog).firstOrNull { it.identifier == identifier }
