package com.telnovel.tesla.app

import android.os.SystemClock
import com.telnovel.tesla.data.VehicleCommandRepository
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.VehicleControlCatalog
import com.telnovel.tesla.model.VehicleControlRecipe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal fun interface ManualVehicleWakeClock {
    fun now(): Long
}

internal val ElapsedRealtimeWakeClock = ManualVehicleWakeClock { SystemClock.elapsedRealtime() }

internal fun elapsedSince(clock: ManualVehicleWakeClock, startedAt: Long): Long = clock.now() - startedAt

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

internal fun isMembershipRequired(reason: String?): Boolean =
    reason in setOf("membership_required", "membership_expired", "http_402")

internal fun vehicleControlReason(reason: String?): String = when (reason) {
    "vehicle_asleep", "vehicle_unavailable", "vehicle_offline" -> "车辆未在线，请唤醒后重试"
    "vehicle_wake_unconfirmed" -> "车辆暂未上线，请稍后重试"
    "tesla_command_reauth_required", "http_401", "http_403" -> "车辆控制授权已失效，请重新授权"
    "vehicle_controls_network_failure", "vehicle_command_network_failure" -> "网络连接失败，请重试"
    "outcome_unknown" -> "指令结果未知，请稍后查看车辆状态"
    else -> "车辆控制失败（${reason.orEmpty()}）"
}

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

internal fun renderVehicleControlCatalog(catalog: VehicleControlCatalog): List<RenderedVehicleControl> =
    catalog.controls.map { descriptor ->
        val recipe = VehicleControlRecipe.entries.firstOrNull { it.identifier == descriptor.action }
        RenderedVehicleControl(
            identifier = descriptor.action,
            displayName = descriptor.displayName,
            group = when {
                recipe != null -> VehicleControlGroup.MODES
                descriptor.action in setOf("climate", "seat_heater", "steering_wheel_heater", "defrost") -> VehicleControlGroup.CLIMATE
                descriptor.dangerous || descriptor.action in setOf("lock", "sentry_mode") -> VehicleControlGroup.SECURITY
                else -> VehicleControlGroup.COMMON
            },
            available = descriptor.available,
            unavailableReason = descriptor.unavailableReason,
            requiresWake = descriptor.requiresWake,
            requiredScopes = descriptor.requiredScopes,
            actions = mapOf(descriptor.action to RenderedVehicleControlAction(descriptor.action, descriptor.parameters)),
            recipeIdentifier = recipe?.identifier,
            recipeParameters = if (recipe != null) descriptor.parameters else emptyList(),
            homeItem = recipe == null,
            state = descriptor.state,
            stateFresh = catalog.stateFresh,
        )
    }

internal fun renderVehicleControl(identifier: String, catalog: VehicleControlCatalog?): RenderedVehicleControl? =
    catalog?.let(::renderVehicleControlCatalog)?.firstOrNull { it.identifier == identifier }

internal class VehiclePairingAttempt(val identity: VehiclePairingIdentity)

internal class PendingPhoneBindingAuthorization(
    val id: String,
    val route: AppRoute.VehicleAuthorization,
    val initialTeslaIdentity: String?,
    val onResult: (Boolean) -> Unit,
)
