/*
 * Sends a manual wake command and drives the vehicle control execution state from its outcome. The
 * job runs only if it may dispatch and still owns the wake, and only one wake post per VIN may be
 * in flight at a time. After a successful post it waits for the wake while refreshing the fleet
 * catalog, then applies that catalog and reports success. Failures and lost ownership are recorded
 * on the analytics attempt. On exit, the finally block releases the wake and the Executing state,
 * but only if this job still holds them.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.VehicleCommandRepository
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleCommandResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun MainViewModel.runManualVehicleWakeJob(
    session: SessionKey,
    repository: VehicleCommandRepository,
    action: String,
    parameters: Map<String, Any?>,
    wake: MainViewModel.ManualVehicleWake,
    attempt: AnalyticsAttempt,
    executing: VehicleControlExecutionState.Executing,
    canDispatch: () -> Boolean,
) {
    // Set only inside the catalog refresh and passed to applyCatalog; stays 0 if the refresh never
    // runs.
    var catalogRevision = 0L
    try {
        // Throwing CancellationException sends the job to the cancelled branch below, which
        // records the attempt and rethrows.
        if (!canDispatch() || !stillOwnsManualWake(wake, executing)) throw CancellationException()
        // add returns false when another job is already posting a wake for this VIN, so this job
        // cancels. The VIN entry of that job is left alone, because the removing finally is not
        // reached.
        if (!manualWakePostsInFlight.add(session.vin)) throw CancellationException()
        val result = try {
            repository.execute(
                sessionKey = session,
                action = action,
                parameters = parameters,
            )
        } finally {
            // Removed in finally, so a failed or cancelled execute does not block later wake posts
            // for this VIN.
            manualWakePostsInFlight.remove(session.vin)
        }
        currentCoroutineContext().ensureActive()
        // Ownership is rechecked after the suspension; a job superseded during the post cancels
        // instead of writing state.
        if (!stillOwnsManualWake(wake, executing)) throw CancellationException()
        when (result) {
            is VehicleCommandResult.Failure -> {
                attempt.finish(
                    "failed",
                    "execute",
                    mapOf("error_code" to result.reasonCode),
                )
                // The reason code and retry flag are taken directly from the command result.
                vehicleControlsState.value = vehicleControlsState.value.copy(
                    execution = VehicleControlExecutionState.Failed(
                        action = action,
                        reasonCode = result.reasonCode,
                        retryable = result.retryable,
                    ),
                )
            }

            else -> {
                // Captured once, so the revision begun in the refresh and the catalog applied
                // later use the same presentation object.
                val presentation = vehicleStatePresentation
                val wakeCatalogResult = awaitManualVehicleWake(
                    vin = session.vin,
                    ownsWake = { stillOwnsManualWake(wake, executing) },
                    refreshFleetCatalog = {
                        // Begun before the load, so realtime fields patched meanwhile stay newer than this catalog.
                        catalogRevision = presentation.beginRequest()
                        VehicleCatalogLoader(
                            repository = repository,
                            catalogLoadRetryDelayMs = 0L,
                        ).loadWithRetry(session)
                    },
                )
                val catalog = wakeCatalogResult
                // A null catalog means the wake was never confirmed, reported as a retryable
                // vehicle_wake_unconfirmed failure.
                if (catalog == null) {
                    val reasonCode = "vehicle_wake_unconfirmed"
                    attempt.finish(
                        "failed",
                        "execute",
                        mapOf("error_code" to reasonCode),
                    )
                    vehicleControlsState.value = vehicleControlsState.value.copy(
                        execution = VehicleControlExecutionState.Failed(
                            action = action,
                            reasonCode = reasonCode,
                            retryable = true,
                        ),
                    )
                } else {
                    attempt.finish("success", "execute")
                    // The state is read once, so the previous catalog for this session and the
                    // copied state come from the same snapshot.
                    val snapshot = vehicleControlsState.value
                    vehicleControlsState.value = snapshot.copy(
                        catalog = presentation.applyCatalog(
                            catalog,
                            snapshot.catalogFor(session),
                            catalogRevision,
                        ),
                        catalogSession = session,
                        execution = VehicleControlExecutionState.Succeeded(
                            action = action,
                            message = "车辆已上线",
                        ),
                    )
                }
            }
        }
    } catch (failure: CancellationException) {
        attempt.finish("cancelled", "execute")
        throw failure
    } catch (failure: Exception) {
        // An error that arrives after ownership is lost counts as a cancellation; it is swallowed
        // without touching the execution state, and finally still runs.
        if (!stillOwnsManualWake(wake, executing)) {
            attempt.finish("cancelled", "execute")
            return
        }
        val reasonCode = failure.safeTeslaReason("vehicle_command_network_failure")
        attempt.finish(
            "failed",
            "execute",
            mapOf("error_code" to reasonCode),
        )
        vehicleControlsState.value = vehicleControlsState.value.copy(
            execution = if (reasonCode.deniesManualVehicleWake()) {
                VehicleControlExecutionState.Failed(
                    action = action,
                    reasonCode = "tesla_command_reauth_required",
                    retryable = false,
                )
            } else {
                VehicleControlExecutionState.Failed(
                    action = action,
                    reasonCode = reasonCode,
                    retryable = true,
                )
            },
        )
    } finally {
        // Release the wake and reset the execution state if this job still owns them.
        if (manualVehicleWake === wake) {
            manualVehicleWake = null
        }
        val snapshot = vehicleControlsState.value
        if (snapshot.execution === executing) {
            vehicleControlsState.value = snapshot.copy(
                execution = VehicleControlExecutionState.Idle,
            )
        }
    }
}

/**
 * Ownership requires both that the wake is still owned and that the execution state is this exact
 * Executing instance, not merely an equal one.
 */
private fun MainViewModel.stillOwnsManualWake(
    wake: MainViewModel.ManualVehicleWake,
    executing: VehicleControlExecutionState.Executing,
): Boolean = ownsManualVehicleWake(wake) && vehicleControlsState.value.execution === executing
