/*
 * Reacts to each emitted route stack by reconciling view model state tied to the shown routes.
 * Most steps run only while the emitted list is the same instance routeStack holds, so a stale
 * emission skips them. The address detail pruning and the OAuth handoff check run on every
 * emission that gets past the early return.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

internal class RouteStackCollector(private val model: MainViewModel) : FlowCollector<List<AppRoute>> {
    override suspend fun emit(value: List<AppRoute>) {
        val route = value.lastOrNull()
        // The check uses identity, so an equal but replaced list does not count.
        if (model.routeStack.value === value) {
            model.retireUnownedManualVehicleWake()
            model.reconcileNearbySearchPage()
            model.addressSearchPhoneBias.clearIfUnavailable()
            model.previewFavoriteRecovery?.let { recovery ->
                val dashboardRecovery = route as? AppRoute.PhoneLogin
                // A phone login carrying this recovery directly above its preview, as in [...,
                // preview, login], keeps the recovery alive.
                val firstLoginCanReplace = dashboardRecovery?.dashboardPreviewFavoriteRecovery === recovery &&
                    value.getOrNull(value.lastIndex - 1) === recovery.preview
                if (route !== recovery.preview && !firstLoginCanReplace) {
                    model.retirePreviewFavoriteRecovery(recovery)
                }
            }
            // The automatic entry survives only while its dashboard is the single route.
            if (model.automaticDashboardEntry?.dashboard !== value.singleOrNull()) {
                model.automaticDashboardEntry = null
            }
            model.reconcileVehiclePickerRoute(value)
            // If routeStack no longer holds this list after the picker reconciliation, every later
            // step in this method is skipped.
            if (model.routeStack.value !== value) return
            if (value.isNotEmpty()) model.clearOfflineWidgetTrips()
            model.reconcileAddressDetailPhoneLocation()
            model.reconcileChargingHistoryRoute()
            model.reconcileChargingDetailRoute()
            model.newUserBenefitAuthorization?.let {
                if (!model.ownsNewUserBenefit(it, value)) {
                    model.newUserBenefitAuthorization = null
                }
            }
            model.pendingFinderAuthorization?.let {
                if (!model.ownsRoutes(it, value)) model.cancelFinderAuthorization()
            }
            if (route != AppRoute.VehicleFinder) {
                // 离开寻车页时收回导航读取权，并清除导航提议和已验证的寻车控制。
                model.finderNavigationReadOwner = null
                model.clearFinderNavigationOffer()
                model.cancelVerifiedFinderControl()
            }
        }
        // Any top route other than vehicle controls, including none, cancels the modal control
        // refresh.
        if (model.routeStack.value === value && route != AppRoute.VehicleControls) {
            model.cancelModalControlRefresh()
        }
        // Phone navigation ends only when no dashboard run remains anywhere in the stack.
        if (model.routeStack.value === value && value.none { frame -> frame is AppRoute.DashboardRun }) {
            model.liveThemeDataRepository?.endTeslaPhoneNavigation()
        }
        if (model.suspendedAddressDetails.isNotEmpty()) {
            // Keeps only saved entries whose key route is still in the stack, compared by
            // identity.
            model.suspendedAddressDetails.keys.removeAll { saved -> value.none { frame -> frame === saved } }
        }
        // An authorization-related top route keeps the cloud key handoff; an empty stack gives a
        // null route and cancels it.
        if (
            route != AppRoute.VehicleManagement &&
            route !is AppRoute.VehicleAuthorization &&
            route !is AppRoute.TeslaOAuthCallback &&
            route !is AppRoute.VehiclePicker
        ) {
            model.oauthCloudKeyHandoff.cancel("left_authorization")
        }
    }
}
