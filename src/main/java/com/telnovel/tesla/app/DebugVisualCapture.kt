/*
 * Maps debug capture page ids to app screens and rewrites the UI state so that screen is shown.
 * findPage looks up an id in the pages table. project then sets the selected destination and
 * replaces the route stack with at most the page's route. It also adjusts data-center and
 * address-search state for the pages that need it. The ids in unsupportedPages have no entry in
 * the table.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate

internal object DebugVisualCapture {
    const val PageExtra = "visual_capture_page"
    const val RequestExtra = "visual_capture_request_id"
    const val ResetPage = "reset"
    const val LogTag = "DebugVisualCapture"

    /**
     * None of these ids appear in the pages table, so findPage returns null for them.
     */
    val unsupportedPages = setOf(
        "trip-detail",
        "charging-detail",
        "dashboard-run",
    )

    /**
     * A fixed sample place fed to the address pages; both coordinate arguments are the same GCJ-02
     * point.
     */
    private val referencePlace = AddressPlace(
        "B0FFJYLP5F",
        "网易大厦二期",
        "网商路399号",
        MapCoordinate(30.185029, 120.191193, CoordinateSystem.GCJ02),
        null,
        null,
        MapCoordinate(30.185029, 120.191193, CoordinateSystem.GCJ02),
        "浙江省杭州市滨江区",
        "330108",
    )

    /**
     * Keyed by id through associateBy, so a repeated id would keep only the last page. Pages built
     * with only a route take the default destination of DebugVisualCapturePage.
     */
    private val pages = listOf(
        DebugVisualCapturePage("home", AppDestination.HOME),
        DebugVisualCapturePage("data", AppDestination.DATA),
        DebugVisualCapturePage("data-charging", AppDestination.DATA, dataSection = DataCenterSection.CHARGING),
        DebugVisualCapturePage("data-trips", AppDestination.DATA, dataSection = DataCenterSection.TRIPS),
        DebugVisualCapturePage("theme-catalog", AppDestination.DASHBOARD_THEMES),
        DebugVisualCapturePage("profile", AppDestination.PROFILE),
        DebugVisualCapturePage("authorization", route = AppRoute.VehicleManagement),
        DebugVisualCapturePage("vehicle-picker", route = AppRoute.VehiclePicker),
        DebugVisualCapturePage("vehicle-pairing", route = AppRoute.VehiclePairing),
        DebugVisualCapturePage("new-user-benefit", route = AppRoute.NewUserBenefit),
        DebugVisualCapturePage("membership", route = AppRoute.Membership),
        DebugVisualCapturePage("share-membership", route = AppRoute.ShareMembership),
        DebugVisualCapturePage("car-owner-group", route = AppRoute.CarOwnerGroup),
        DebugVisualCapturePage("general-settings", route = AppRoute.GeneralSettings),
        DebugVisualCapturePage("language", route = AppRoute.LanguageSelection),
        DebugVisualCapturePage("unit", route = AppRoute.UnitSelection),
        DebugVisualCapturePage("screen-info", route = AppRoute.ScreenInfoDisplay),
        DebugVisualCapturePage("vehicle-appearance", route = AppRoute.VehicleAppearance),
        DebugVisualCapturePage("vehicle-appearance-classic", route = AppRoute.VehicleAppearanceClassic),
        DebugVisualCapturePage("vehicle-wrap-submission", route = AppRoute.VehicleWrapSubmission),
        DebugVisualCapturePage("page-background", route = AppRoute.PageBackground),
        DebugVisualCapturePage("about", route = AppRoute.About),
        DebugVisualCapturePage("debug", route = AppRoute.Debug),
        DebugVisualCapturePage("contact-developer", route = AppRoute.ContactDeveloper),
        DebugVisualCapturePage("address-search", AppDestination.HOME, AppRoute.AddressSearch),
        DebugVisualCapturePage("address-favorites", AppDestination.HOME, AppRoute.AddressFavorites),
        DebugVisualCapturePage(
            id = "address-detail",
            destination = AppDestination.HOME,
            route = AppRoute.AddressDetail(
                poiId = referencePlace.id,
                name = referencePlace.name,
                place = referencePlace,
            ),
        ),
        DebugVisualCapturePage(
            id = "address-route",
            destination = AppDestination.HOME,
            route = AppRoute.AddressDetail(
                poiId = referencePlace.id,
                name = referencePlace.name,
                place = referencePlace,
            ),
        ),
        DebugVisualCapturePage("map-picker", AppDestination.HOME, AppRoute.MapPicker),
        DebugVisualCapturePage("acceleration-test", AppDestination.HOME, AppRoute.AccelerationTest),
        DebugVisualCapturePage("vehicle-controls", AppDestination.HOME, AppRoute.VehicleControls),
        DebugVisualCapturePage("vehicle-finder", AppDestination.HOME, AppRoute.VehicleFinder),
        DebugVisualCapturePage("live-charging", AppDestination.HOME, AppRoute.LiveCharging),
    ).associateBy { it.id }

    /**
     * Returns null for unknown ids, including the unsupported ones.
     */
    fun findPage(id: String): DebugVisualCapturePage? = pages[id]

    fun project(
        state: AppUiState,
        page: DebugVisualCapturePage,
    ): AppUiState {
        // Only data pages change data-center state. The page's section overrides the current one,
        // and pendingDestination is set from that section or cleared when the page has none. For
        // example, data-charging selects CHARGING with a CHARGING pending destination, while plain
        // data keeps the current section and clears the pending destination.
        val projectedDataCenter = if (page.destination == AppDestination.DATA) {
            state.dataCenter.copy(
                selectedSection = page.dataSection ?: state.dataCenter.selectedSection,
                pendingDestination = page.dataSection?.let(::PendingDataCenterDestination),
            )
        } else {
            state.dataCenter
        }
        // The address search page with location never requested is shown as permission denied; any
        // other location state is left as is.
        val projectedAddressSearch =
            if (
                page.route == AppRoute.AddressSearch &&
                state.addressSearch.locationState == AddressLocationState.NOT_REQUESTED
            ) {
                state.addressSearch.copy(locationState = AddressLocationState.PERMISSION_DENIED)
            } else {
                state.addressSearch
            }
        // routeStack is replaced, not appended to: a page without a route leaves an empty stack,
        // and a page with a route leaves a single-entry stack.
        return state.copy(
            selectedDestination = page.destination,
            routeStack = listOfNotNull(page.route),
            addressSearch = projectedAddressSearch,
            dataCenter = projectedDataCenter,
        )
    }
}
