package com.telnovel.tesla.app

import com.telnovel.tesla.data.VehicleCommandRepository
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.VehicleControlCatalog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Reads a fresh catalog, retrying once after the delay; null when both reads fail. */
internal class VehicleCatalogLoader(
    private val repository: VehicleCommandRepository,
    private val catalogLoadRetryDelayMs: Long,
) {
    suspend fun loadWithRetry(session: SessionKey): VehicleControlCatalog? {
        repeat(2) { attempt ->
            try {
                return repository.catalog(session, forceRefresh = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (attempt == 0) delay(catalogLoadRetryDelayMs)
            }
        }
        return null
    }
}

/** In AVP mode outside the dashboard, the map waits until a remote or cached config has been read. */
internal fun shouldWaitForOtherVehicleMapConfig(
    appConfig: AppConfigSnapshot,
    avpMode: Boolean,
    dashboardViewActive: Boolean,
): Boolean = avpMode && !dashboardViewActive && appConfig.source in setOf(AppConfigSource.EMPTY, AppConfigSource.BUNDLED)

internal fun refreshVehicleControlCatalogOwnsCatalog(
    model: MainViewModel,
    sessionKey: SessionKey,
    presentation: VehicleRealtimePresentation,
    owner: MainViewModel.VehicleCommandOwner,
): Boolean = model.activeVehicleSessionKey == sessionKey &&
    model.vehicleStatePresentation === presentation &&
    model.vehicleCommandOwner(sessionKey) == owner

internal data class ThemeCollectionInput(
    val destinationSnapshot: Pair<AppDestination, AppRoute?>,
    val allowRefresh: Boolean,
    val data: ThemeDataSnapshot,
)

/** The panel that shows theme data: the tab together with the route drawn over it. */
internal fun AppDestination.toThemePanel(routes: List<AppRoute>): Pair<AppDestination, AppRoute?> =
    this to routes.lastOrNull()

internal class VehiclePairingAttempt(val identity: VehiclePairingIdentity)

internal class PendingPhoneBindingAuthorization(
    val id: String,
    val route: AppRoute.VehicleAuthorization,
    val initialTeslaIdentity: String?,
    val onResult: (Boolean) -> Unit,
)
