/*
 * Holds at most one pending cloud-key check after an OAuth completion and publishes it through
 * pending. offer reads an account snapshot to decide whether a check is needed, then stores a
 * request tied to issuer, subject and authorization generation. matches re-validates that identity
 * against a later snapshot. takeForLaunch consumes the request once vehicle selection is settled
 * and reports whether pairing should launch.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.AppDiagnostics
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OAuthCloudKeyHandoff {
    private val mutablePending = MutableStateFlow<OAuthCloudKeyRequest?>(null)
    val pending: StateFlow<OAuthCloudKeyRequest?> = mutablePending.asStateFlow()
    /**
     * Request ids seen by offer; a repeated id never builds a new request.
     */
    private val offeredRequests = mutableSetOf<String>()

    fun offer(requestId: String, snapshot: AccountRepositorySnapshot): Boolean {
        // For a repeated id, true only while that same request is still pending.
        if (!offeredRequests.add(requestId)) return pending.value?.requestId == requestId
        // Clears any earlier request first, so an offer that returns false leaves nothing pending.
        cancel("new_completion")
        val account = snapshot.account
        val issuer = account.teslaIssuer?.takeIf(String::isNotBlank) ?: return false
        val subject = account.teslaSubject?.takeIf(String::isNotBlank) ?: return false
        val generation = account.authorizationGeneration?.takeIf(String::isNotBlank) ?: return false
        if (account.status != AccountStatus.CONNECTED ||
            account.requiresDeviceAuthorization ||
            "vehicle_device_data" !in account.grantedScopes
        ) return false
        val vehicle = snapshot.cloudKeyVehicle()
        // True when no VIN is selected and there are two or more vehicles, so the cloud-key
        // vehicle cannot yet be settled.
        val needsSelection = account.selectedVin.isNullOrBlank() && snapshot.vehicles.size > 1
        val cloudStatus = snapshot.cloudKeyRecoveryStatus()
        // With selection pending, any vehicle whose telemetry status is outside
        // active/disabled/disable_pending needs a check; otherwise only a known cloud-key vehicle
        // whose recovery status is outside that set does, so a null status counts as needing a
        // check.
        val needsCheck = if (needsSelection) {
            snapshot.vehicles.any { it.telemetryStatus !in setOf("active", "disabled", "disable_pending") }
        } else {
            vehicle != null && cloudStatus !in setOf("active", "disabled", "disable_pending")
        }
        AppDiagnostics.i(
            "MaodouCloudKey",
            "stage=oauth_offer vehicle_count=${snapshot.vehicles.size} needs_selection=$needsSelection needs_check=$needsCheck",
        )
        if (!needsCheck) return false
        mutablePending.value = OAuthCloudKeyRequest(
            requestId = requestId,
            issuer = issuer,
            subject = subject,
            authorizationGeneration = generation,
            selectedVin = vehicle?.vin,
        )
        return true
    }

    fun cancel(reason: String = "cancelled") {
        if (pending.value != null) AppDiagnostics.i("MaodouCloudKey", "stage=oauth_clear reason=$reason")
        mutablePending.value = null
    }

    fun matches(snapshot: AccountRepositorySnapshot): Boolean {
        val request = pending.value ?: return false
        val account = snapshot.account
        if (account.status != AccountStatus.CONNECTED || account.requiresDeviceAuthorization) return false
        if (account.teslaIssuer != request.issuer || account.teslaSubject != request.subject) return false
        if (account.authorizationGeneration != request.authorizationGeneration) return false
        if ("vehicle_device_data" !in account.grantedScopes) return false
        // A request stored without a VIN accepts whichever vehicle the snapshot resolves.
        return request.selectedVin == null || snapshot.cloudKeyVehicle()?.vin == request.selectedVin
    }

    fun takeForLaunch(snapshot: AccountRepositorySnapshot): Boolean {
        val request = pending.value ?: return false
        val account = snapshot.account
        if (!matches(snapshot)) {
            cancel("identity_changed")
            return false
        }
        // Vehicle selection still pending: keep the request for a later attempt.
        if (account.selectedVin.isNullOrBlank() && snapshot.vehicles.size > 1) return false
        // Launch only when the resolved vehicle matches the stored VIN, or none was stored, and
        // its recovery status is exactly "pairing_required".
        val vehicleReady = snapshot.cloudKeyVehicle()?.let { vehicle ->
            (request.selectedVin == null || request.selectedVin == vehicle.vin) &&
                snapshot.cloudKeyRecoveryStatus() == "pairing_required"
        } == true
        AppDiagnostics.i(
            "MaodouCloudKey",
            "stage=oauth_checked status=${snapshot.cloudKeyRecoveryStatus() ?: "unknown"} launch=$vehicleReady",
        )
        // The request is cleared whether or not pairing launches, so each offer yields at most one
        // launch decision.
        cancel("checked")
        return vehicleReady
    }
}
