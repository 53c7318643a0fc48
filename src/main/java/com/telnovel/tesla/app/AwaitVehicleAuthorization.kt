/*
 * Drives a pending Bluetooth vehicle authorization step by step. awaitVehicleAuthorization loops,
 * and on each pass asks resolveVehicleAuthorizationContinuation for the next step, using the
 * account, the permission grant and the live Bluetooth availability. The loop then waits, opens
 * pairing, cancels, or cancels and shows a failure snackbar. The pending request lives in a shared
 * MutableState, and clearing or replacing it ends the loop at its next check. The Bluetooth wait
 * start time is kept in a caller-owned Ref, so the 10-second timeout still counts across restarts
 * of the loop.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.telnovel.tesla.auth.TeslaCapabilityRequirement
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private suspend fun awaitVehicleAuthorization(
    pending: PendingVehicleAuthorization,
    account: AccountSnapshot,
    requirement: TeslaCapabilityRequirement,
    requiresReauthorization: Boolean,
    bluetoothWaitStartedAt: Ref.ObjectRef<Long?>,
    onRefreshVehicleBleAvailability: () -> Unit,
    onAction: (TeslaAuthorizationAction) -> Unit,
    authorizationHostRoute: AppRoute,
    coroutineScope: CoroutineScope,
    pendingVehicleAuthorizationState: MutableState<PendingVehicleAuthorization?>,
    latestBluetoothAvailabilityState: State<BluetoothAvailability>,
    requiredBluetoothPermissions: Array<String>,
    context: Context,
    snackbarHostState: SnackbarHostState,
) {
    // Re-evaluates the pending authorization until it is resolved or replaced.
    while (currentCoroutineContext().isActive &&
        pendingVehicleAuthorizationState.value == pending
    ) {
        // elapsedRealtime is monotonic and ignores wall-clock changes. One reading serves both the
        // elapsed-time calculation and the stamping of a new wait start, so the two never disagree
        // within a pass.
        val nowMillis = SystemClock.elapsedRealtime()
        when (
            val continuation =
                resolveVehicleAuthorizationContinuation(
                    pending = pending,
                    account = account,
                    requirement = requirement,
                    requiresReauthorization = requiresReauthorization,
                    bluetoothAvailability = latestBluetoothAvailabilityState.value,
                    hasBluetoothPermission = hasBluetoothPermissions(requiredBluetoothPermissions, context),
                    bluetoothWaitElapsedMillis =
                        bluetoothWaitStartedAt.element?.let { startedAt -> nowMillis - startedAt } ?: 0L,
                )
        ) {
            // Returns without clearing the pending state, so the request stays pending while the
            // permission prompt is up. The loop has ended here and must be started again to
            // continue.
            VehicleAuthorizationContinuation.WAITING_PERMISSION -> return
            VehicleAuthorizationContinuation.WAITING_BLUETOOTH -> {
                // Only the first waiting pass stamps the start, and later passes keep it so the
                // elapsed time grows. For example, with a start at 5,000 ms, a pass at 15,000 ms
                // sees 10,000 ms elapsed and the resolver returns TIMED_OUT.
                if (bluetoothWaitStartedAt.element == null) {
                    bluetoothWaitStartedAt.element = nowMillis
                }
                onRefreshVehicleBleAvailability()
                // The refresh is requested before this 250 ms pause, so the next pass can read
                // updated availability from latestBluetoothAvailabilityState.
                delay(250L)
            }
            VehicleAuthorizationContinuation.OPEN_PAIRING -> {
                // Clearing the state before onAction makes the while condition false, so the loop
                // ends after this pass.
                cancelPendingVehicleAuthorization(pendingVehicleAuthorizationState)
                onAction(
                    TeslaAuthorizationAction.OpenVehiclePairing(
                        identity = pending.identity,
                        host = authorizationHostRoute,
                    ),
                )
            }
            VehicleAuthorizationContinuation.CANCEL_IDENTITY_CHANGED -> {
                cancelPendingVehicleAuthorization(pendingVehicleAuthorizationState)
            }
            else -> {
                cancelPendingVehicleAuthorization(pendingVehicleAuthorizationState)
                // The snackbar runs in a separate coroutine because showSnackbar suspends until it
                // is dismissed, and this function would otherwise wait on it.
                coroutineScope.launch {
                    showVehicleAuthorizationFailure(
                        snackbarHostState = snackbarHostState,
                        outcome = continuation,
                    )
                }
            }
        }
    }
}

internal fun cancelPendingVehicleAuthorization(state: MutableState<PendingVehicleAuthorization?>) {
    state.value = null
}

/**
 * Returns true only if every listed permission is granted, and also returns true for an empty
 * array.
 */
internal fun hasBluetoothPermissions(permissions: Array<String>, context: Context): Boolean =
    permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/**
 * Where an authorization attempt stands: a changed account identity cancels it, a missing
 * permission waits while it is being requested, Bluetooth states that cannot pair end it, and a
 * Bluetooth adapter that is not ready yet is waited for up to 10 seconds.
 */
internal fun resolveVehicleAuthorizationContinuation(
    pending: PendingVehicleAuthorization,
    account: AccountSnapshot,
    requirement: TeslaCapabilityRequirement,
    requiresReauthorization: Boolean,
    bluetoothAvailability: BluetoothAvailability,
    hasBluetoothPermission: Boolean,
    bluetoothWaitElapsedMillis: Long,
): VehicleAuthorizationContinuation {
    // && binds tighter than ||, so a blank VIN only cancels when the requirement needs a vehicle.
    // Any one of the three conditions cancels the attempt.
    if (requiresReauthorization || account.pairingIdentity() != pending.identity ||
        requirement.requiresVehicle && account.selectedVin.isNullOrBlank()
    ) {
        return VehicleAuthorizationContinuation.CANCEL_IDENTITY_CHANGED
    }
    if (!hasBluetoothPermission) {
        // Without the permission, a request still in flight means waiting, and none means the
        // attempt is treated as denied.
        return if (pending.requestingPermission) VehicleAuthorizationContinuation.WAITING_PERMISSION else VehicleAuthorizationContinuation.DENIED
    }
    return when (bluetoothAvailability) {
        BluetoothAvailability.READY -> VehicleAuthorizationContinuation.OPEN_PAIRING
        BluetoothAvailability.DENIED -> VehicleAuthorizationContinuation.DENIED
        BluetoothAvailability.RESTRICTED -> VehicleAuthorizationContinuation.RESTRICTED
        BluetoothAvailability.POWERED_OFF -> VehicleAuthorizationContinuation.POWERED_OFF
        BluetoothAvailability.UNSUPPORTED -> VehicleAuthorizationContinuation.UNSUPPORTED
        // These two states keep waiting below 10,000 ms. For example, 9,999 ms still waits and
        // 10,000 ms times out.
        BluetoothAvailability.NOT_DETERMINED,
        BluetoothAvailability.NOT_READY,
        -> if (bluetoothWaitElapsedMillis >= 10_000L) VehicleAuthorizationContinuation.TIMED_OUT else VehicleAuthorizationContinuation.WAITING_BLUETOOTH
    }
}
