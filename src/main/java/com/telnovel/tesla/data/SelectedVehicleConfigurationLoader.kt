/*
 * Loads the factory configuration for the current session in a coroutine and publishes it through
 * a StateFlow. updateSession clears the flow, bumps a revision counter and cancels any running
 * request before loading again. refresh starts a load only when a session and repository exist and
 * no request is active. Each request records the revision at launch.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleFactoryConfiguration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SelectedVehicleConfigurationLoader(
    private val scope: CoroutineScope,
    private val repository: VehicleConfigurationRepository?,
) {
    private val mutableConfiguration = MutableStateFlow<VehicleFactoryConfiguration?>(null)
    val configuration: StateFlow<VehicleFactoryConfiguration?> = mutableConfiguration.asStateFlow()

    private var session: SessionKey? = null
    /**
     * Changes on every session switch, so an in-flight request can tell it is stale.
     */
    private var revision = 0L
    private var request: Job? = null

    fun updateSession(value: SessionKey?) {
        if (session == value) return
        session = value
        revision += 1
        request?.cancel()
        request = null
        mutableConfiguration.value = null
        refresh()
    }

    fun refresh() {
        val activeSession = session ?: return
        val source = repository ?: return
        // A refresh while a load is running does nothing and does not queue a second load.
        if (request?.isActive == true) return
        val requestRevision = revision
        request = scope.launch {
            val value = try {
                source.configuration(activeSession)
            } catch (cause: CancellationException) {
                throw cause
            } catch (ignored: Exception) {
                // A failed load leaves the flow unchanged; a later refresh can retry.
                return@launch
            }
            try {
                // Drop results that belong to a superseded session or another vehicle.
                if (session == activeSession &&
                    revision == requestRevision &&
                    value.vin == activeSession.vin
                ) {
                    // Published only if the session, the revision and the VIN all still match.
                    mutableConfiguration.value = value
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (ignored: Exception) {
            }
        }
    }
}
