/*
 * Defines the closed set of navigation destinations as a sealed interface. Each member is either
 * an argument-free singleton or a data class carrying the arguments its screen needs. Three
 * singletons, ChargingHistory, Trips and AddressSearch, also work as factories: calling them like
 * a function returns a request variant with defaults filled in, so callers can use one name with
 * or without arguments. Only DashboardPreview and PhoneLogin hold mutable state beyond their
 * constructor arguments, and that state plays no part in their equality.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.TripDetailSource
import com.telnovel.tesla.model.TripPeriod
import kotlinx.coroutines.flow.MutableStateFlow

internal sealed interface AppRoute {
    data class DashboardFavorites(
        val portrait: Boolean = false,
        val picker: Boolean = false,
    ) : AppRoute

    data class DashboardPreview(
        val storeId: String,
        val portrait: Boolean = false,
    ) : AppRoute {
        /**
         * Because this flow is declared in the class body, equals, hashCode and copy ignore it.
         * Two previews with the same storeId and portrait compare equal, and a copy starts with a
         * new flow set to false.
         */
        internal val recoveringFavorite = MutableStateFlow(false)
    }

    data class DashboardRun(
        val themeId: String,
        val portrait: Boolean = false,
        val fromFavorites: Boolean = false,
        internal val presentationId: Long = 0L,
        internal val phoneNavigationFallback: Boolean = false,
    ) : AppRoute

    data object PageBackground : AppRoute

    data object VehicleManagement : AppRoute

    data object VehicleFinder : AppRoute

    data object EngineSounds : AppRoute

    data object AccelerationTest : AppRoute

    data object OrientationSelection : AppRoute

    data object VehicleAppearance : AppRoute

    data object VehicleAppearanceClassic : AppRoute

    data object ScreenInfoDisplay : AppRoute

    data object ContactDeveloper : AppRoute

    data object VehicleWrapSubmission : AppRoute

    data object MapPicker : AppRoute

    data object LanguageSelection : AppRoute

    data object UnitSelection : AppRoute

    data object ThemeCatalog : AppRoute

    data object Debug : AppRoute

    data object DebugNavigationSteps : AppRoute

    data object ChargingHistory : AppRoute {
        /**
         * These values are only the defaults for invoke below; the object itself carries no period
         * or offset.
         */
        val initialOffset = 0
        val initialPeriod = ChargingPeriod.DAY

        /**
         * Calling ChargingHistory() with no arguments yields ChargingHistoryRequest(DAY, 0). That
         * is a different route value from the ChargingHistory object itself, so the two never
         * compare equal.
         */
        operator fun invoke(
            period: ChargingPeriod = initialPeriod,
            offset: Int = initialOffset,
        ): AppRoute = ChargingHistoryRequest(period, offset)
    }

    data class ChargingHistoryRequest(
        val period: ChargingPeriod,
        val offset: Int,
    ) : AppRoute

    data class ChargingSessionDetail(
        val sessionId: String,
        val requestedVin: String? = null,
        val source: TripDetailSource = TripDetailSource.IN_APP,
        val presentPriceEditor: Boolean = false,
    ) : AppRoute

    data class ChargingStatus(
        val requestedVin: String,
        val sessionId: String?,
        val presentPriceEditor: Boolean,
    ) : AppRoute

    data object LiveCharging : AppRoute

    /**
     * PhoneLogin is a plain class rather than a data class, so equality is by identity. Two logins
     * built with identical arguments are still distinct routes.
     */
    class PhoneLogin(
        val binding: Boolean = false,
        val teslaAuthorization: Boolean = false,
        val teslaAuthorizationDestination: VehicleAuthorization? = null,
        val dashboardFavoriteToAdd: String? = null,
        val dashboardFavoriteAttempt: AnalyticsAttempt? = null,
        val dashboardFavoritesDestination: DashboardFavorites? = null,
        val savedPlaceToSave: AddressSavedPlaceSubmission? = null,
        val offerTeslaBinding: Boolean = false,
        val openOwnerVehicleManagement: Boolean = false,
    ) : AppRoute {
        internal var verifiedOwnerVehicleManagement: OwnerVehicleManagementLogin? = null
        internal var dashboardPreviewFavoriteRecovery: DashboardPreviewFavoriteRecovery? = null

        /**
         * The getter is re-evaluated on every read. For example, a login built with only binding =
         * true reports false, but setting dashboardPreviewFavoriteRecovery afterwards makes it
         * report true.
         */
        val requiresSms: Boolean
            get() = teslaAuthorization || teslaAuthorizationDestination != null || openOwnerVehicleManagement || dashboardPreviewFavoriteRecovery != null
    }

    data object About : AppRoute

    data object OtherVehicleData : AppRoute

    data object OtherVehicleLicensePlate : AppRoute

    data object OtherVehiclePaint : AppRoute

    data object VehicleBrandSelection : AppRoute

    data object ShareMembership : AppRoute

    data object Membership : AppRoute

    data object GeneralSettings : AppRoute

    data object NewUserBenefit : AppRoute

    data object ObdConnection : AppRoute

    data class TeslaOAuthCallback(val callbackUri: String) : AppRoute

    data object CarOwnerGroup : AppRoute

    data object TeslaProfiles : AppRoute

    data object VehicleControls : AppRoute

    data object VehiclePairing : AppRoute

    data class VehicleAuthorization(
        val requiredScopes: Set<String>,
        val source: String,
        val requiresVehicle: Boolean = true,
        val forceReauthorization: Boolean = false,
        val requestId: String? = null,
    ) : AppRoute

    sealed interface VehiclePicker : AppRoute {
        enum class Purpose {
            RESTORE_CURRENT,
            NAVIGATION_RECEIVER,
        }

        /**
         * Request is a plain class, so two requests with the same purpose are unequal.
         */
        class Request(
            val purpose: Purpose,
        ) : VehiclePicker

        /**
         * The companion object is itself a VehiclePicker, so the bare name AppRoute.VehiclePicker
         * can be used as a route that carries no purpose.
         */
        companion object : VehiclePicker
    }

    data object AiWrap : AppRoute

    data object Trips : AppRoute {
        val initialOffset = 0
        val initialPeriod = TripPeriod.DAY

        /**
         * Works the same way as ChargingHistory: Trips() yields TripsRequest(DAY, 0), not the
         * Trips object.
         */
        operator fun invoke(
            period: TripPeriod = initialPeriod,
            offset: Int = initialOffset,
        ): AppRoute = TripsRequest(period, offset)
    }

    data class TripsRequest(
        val period: TripPeriod,
        val offset: Int,
    ) : AppRoute

    data class TripDetail(
        val tripId: String,
        val requestedVin: String? = null,
        val source: TripDetailSource = TripDetailSource.IN_APP,
    ) : AppRoute

    data class AddressSearchRequest(val keyword: String) : AppRoute

    data object AddressSearch : AppRoute {
        operator fun invoke(keyword: String? = null): AppRoute {
            // A null, empty or whitespace-only keyword becomes null, so the plain AddressSearch
            // object is returned. Otherwise the keyword is passed through untrimmed: "  " gives
            // AddressSearch, and " cafe " gives AddressSearchRequest(" cafe ").
            val normalized = keyword?.takeIf { it.isNotBlank() }
            return normalized?.let(::AddressSearchRequest) ?: this
        }
    }

    data class AddressDetail(
        val poiId: String?,
        val name: String,
        val place: AddressPlace? = null,
    ) : AppRoute

    data object AddressFavorites : AppRoute

    data class AddressSavedPlaceEditor(
        val kind: AddressSavedPlaceKind,
        val draft: AddressSavedPlaceDraft? = null,
    ) : AppRoute

    data class WebDocument(
        val title: String,
        val url: String,
    ) : AppRoute
}
