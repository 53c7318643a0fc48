/*
 * Decides whether a home-screen operation authorized earlier may still run against the latest
 * vehicle control catalog, returning the command decision to run or null. The entry point is
 * resolveAuthorizedHomeOperation. Quick and charging operations first need catalog state fetched
 * within the last minute. Each branch then re-derives the decision from current catalog data and
 * accepts it only if it still fits scopes, availability and the recorded intent. The
 * HomeChargingAction extensions supply the scopes, command, catalog control and charging-state
 * rules that the charging branch uses.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.vehiclelab.LabChargingState
import java.time.Duration
import java.time.Instant

internal const val HomeControlOAuthPrefix = "home-vehicle-control-"

/**
 * Opening the port needs only the general command scope, while start, stop and set-limit also need
 * the charging scope.
 */
internal val HomeChargingAction.requiredScopes: Set<String>
    get() = if (this == HomeChargingAction.OpenPort) {
        setOf("vehicle_cmds")
    } else {
        setOf("vehicle_cmds", "vehicle_charging_cmds")
    }

internal val HomeChargingAction.command: VehicleControlTapDecision.Execute
    get() = when (this) {
        HomeChargingAction.Start -> VehicleControlTapDecision.Execute("charge_start")
        HomeChargingAction.Stop -> VehicleControlTapDecision.Execute("charge_stop")
        HomeChargingAction.OpenPort -> VehicleControlTapDecision.Execute("open_charge_port")
        is HomeChargingAction.SetLimit -> VehicleControlTapDecision.Execute(
            "set_charge_limit",
            mapOf("percent" to percent),
        )
    }

/**
 * SetLimit accepts 50 to 100 inclusive, so 49 is refused and 100 is allowed, and only while
 * charging is starting or running.
 */
internal fun HomeChargingAction.isAvailable(state: LabChargingState): Boolean =
    when (this) {
        HomeChargingAction.Start -> state == LabChargingState.STARTING || state == LabChargingState.STOPPED
        HomeChargingAction.Stop -> state == LabChargingState.CHARGING
        HomeChargingAction.OpenPort -> state.connected
        is HomeChargingAction.SetLimit -> percent in 50..100 &&
            (state == LabChargingState.STARTING || state == LabChargingState.CHARGING)
    }

/**
 * The window runs from one minute back to five seconds ahead, so with now at 12:00:00, a fetch at
 * 11:59:30 passes and one at 11:58:59 fails.
 */
internal fun VehicleControlCatalog.hasRecentCommandState(now: Instant): Boolean =
    stateFresh && fetchedAt >= now.minus(Duration.ofMinutes(1)) && fetchedAt <= now.plusSeconds(5)

internal fun resolveAuthorizedHomeOperation(
    operation: HomeAuthorizedOperation,
    catalog: VehicleControlCatalog,
    now: Instant,
): VehicleControlTapDecision? {
    // Modal operations skip the freshness check here because modalTapDecision is given the catalog
    // and time and may itself answer RefreshRequired.
    if (operation !is HomeAuthorizedOperation.Modal && !catalog.hasRecentCommandState(now)) return null
    return when (operation) {
        is HomeAuthorizedOperation.Quick -> {
            val control = renderVehicleControl(operation.identifier, catalog)
                ?.takeIf { it.available }
                ?: return null
            // The operation's granted scopes must cover every scope the control needs now, so a
            // control that gained a scope requirement is refused.
            if (!operation.requiredScopes.containsAll(control.requiredScopes)) return null
            // For these three controls the live catalog state value takes precedence over the
            // control's own state.
            val state = when (control.identifier) {
                "windows" -> catalog.state["windowsOpen"] ?: control.state
                "charge_port" -> catalog.state["chargePortOpen"] ?: control.state
                "climate" -> catalog.state["climateOn"] ?: control.state
                else -> control.state
            }
            val decision = resolveHomeVehicleControlTap(
                identifier = control.identifier,
                state = state,
                stateFresh = control.stateFresh,
                recipeIdentifier = control.recipeIdentifier,
                actions = control.actions,
            )
            // The decision is recomputed from current state and returned only if it equals the one
            // recorded at authorization, so any change in state cancels the action.
            decision.takeIf { it == operation.decision }
        }
        is HomeAuthorizedOperation.Modal -> {
            val control = renderVehicleControl(operation.identifier, catalog) ?: return null
            if (!operation.requiredScopes.containsAll(control.requiredScopes)) return null
            // Unavailable and RefreshRequired are passed back as they are so the caller can report
            // them. Other decisions are returned only if they can resume in the original
            // direction.
            when (val decision = control.modalTapDecision(catalog, now)) {
                is VehicleControlTapDecision.Unavailable,
                is VehicleControlTapDecision.RefreshRequired,
                -> decision
                else -> decision.takeIf { it.canResumeAfterModalAuthorization(operation.originalDirection) }
            }
        }
        is HomeAuthorizedOperation.Charging -> {
            // Because let is inline, this return exits resolveAuthorizedHomeOperation, so a
            // missing or unavailable control yields null. SetLimit has no identifier, so it skips
            // this check.
            operation.action.requiredCatalogIdentifier?.let { identifier ->
                renderVehicleControl(identifier, catalog)?.takeIf { it.available } ?: return null
            }
            // Server state first, then the "charging" control's own state.
            val currentState = catalog.state.let { state ->
                val raw = state["chargingState"]
                    ?: state["chargeState"]
                    ?: catalog.controls.firstOrNull { it.action == "charging" }?.state
                // A non-string raw value is passed on as null.
                homeChargingStateFromServerValue(raw as? String)
            }
            operation.action.command.takeIf { operation.action.isAvailable(currentState) }
        }
    }
}

/**
 * Names the catalog control that must be present and available before a charging action runs.
 */
internal val HomeChargingAction.requiredCatalogIdentifier: String?
    get() = when (this) {
        HomeChargingAction.OpenPort -> "charge_port"
        HomeChargingAction.Start, HomeChargingAction.Stop -> "charging"
        is HomeChargingAction.SetLimit -> null
    }
