/*
 * Each constant pairs a source string, the OAuth scopes it needs and an optional command name.
 * NAVIGATE has no command, so canResumeControlFrom, canDispatch and acceptsQuickControlCatalog all
 * return false for it. The dispatch and catalog checks re-derive or compare the owner against the
 * live account before allowing a command.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.VehicleControlCatalog

/** OAuth 授权授予的能力。 */
internal enum class FinderOperation(
    val source: String,
    val scopes: Set<String>,
    val command: String? = null,
    ) {
    NAVIGATE(
        source = "vehicle_finder_navigation",
        scopes = FinderVehicleLocationScopes,
    ),
    /**
     * WAKE needs both the location and the command scope sets.
     */
    WAKE(
        source = "vehicle_finder_page",
        scopes = FinderVehicleLocationScopes + FinderVehicleCommandScopes,
        command = "wake_vehicle",
    ),
    HONK(
        source = "vehicle_controls",
        scopes = FinderVehicleCommandScopes,
        command = "honk_horn",
    ),
    FLASH(
        source = "vehicle_controls",
        scopes = FinderVehicleCommandScopes,
        command = "flash_lights",
    );

    fun canResumeControlFrom(
        initialAccount: AccountSnapshot?,
        verifiedOwner: HomeControlOwner,
    ): Boolean = command != null && verifiedOwner.matches(initialAccount, verifiedOwner.environment)

    fun canDispatch(
        owner: HomeControlOwner,
        account: AccountSnapshot,
        environment: String,
        membership: MembershipState,
    ): Boolean {
        // The owner must equal one freshly derived from the current account and environment, so an
        // owner from an older generation fails.
        if (command == null || owner != HomeControlOwner.from(account, environment)) return false
        if (!account.canIssueVehicleCommands || !account.grantedScopes.containsAll(scopes)) return false
        // Only ACTIVE or TRIAL membership permits dispatch.
        return membership == MembershipState.ACTIVE || membership == MembershipState.TRIAL
    }

    /** 校验实时控件分区，判断车灯/鸣笛是否可执行。 */
    fun acceptsQuickControlCatalog(
        catalog: VehicleControlCatalog,
        owner: HomeControlOwner,
        account: AccountSnapshot,
    ): Boolean {
        // Only HONK and FLASH qualify; the VINs are compared ignoring case.
        if (this != HONK && this != FLASH || !catalog.vin.equals(owner.vin, ignoreCase = true)) return false
        val control = catalog.controls.firstOrNull { it.action == command } ?: return false
        // Treated as asleep when the reason names sleep or unavailability, or when no reason is
        // given but the control requires wake or connectivity is offline or asleep.
        val asleep = control.unavailableReason in setOf("vehicle_asleep", "vehicle_unavailable") ||
            (control.unavailableReason.isNullOrBlank() &&
                (control.requiresWake ||
                    catalog.connectivityState in setOf("offline", "asleep")))
        // Example: available false, reason null, requiresWake true gives asleep true, so the check
        // continues.
        if (!(control.available && control.unavailableReason.isNullOrBlank()) && !asleep) return false
        // Controls that take parameters are rejected.
        return control.parameters.isEmpty() && account.grantedScopes.containsAll(control.requiredScopes)
    }
}
