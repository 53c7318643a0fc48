/*
 * Allows one OAuth launch at a time. launchAfterUserClick claims an atomic flag, saves the request
 * to the optional pending store and then launches. If the launcher throws, both steps are undone;
 * otherwise the flag stays set until finish is called.
 */
package com.telnovel.tesla.vehiclemanagement

import com.telnovel.tesla.auth.AuthorizationPendingStore
import com.telnovel.tesla.auth.VehicleAuthorizationRequest

import java.util.concurrent.atomic.AtomicBoolean

class OAuthLaunchGate(
    private val pendingStore: AuthorizationPendingStore? = null
) {
    private val active = AtomicBoolean(false)

    fun launchAfterUserClick(request: VehicleAuthorizationRequest, launcher: TeslaOAuthLauncher): Boolean {
        // A call made while the flag is set returns false without saving or launching.
        if (!active.compareAndSet(false, true)) {
            return false
        }

        pendingStore?.save(request)
        return try {
            launcher.launch(request)
            true
        } catch (_: Throwable) {
            pendingStore?.remove(request.requestId)
            active.set(false)
            false
        }
    }

    fun finish(requestId: String? = null) {
        if (requestId != null) {
            pendingStore?.remove(requestId)
        }
        active.set(false)
    }
}
