/*
 * Maps each backend operation to an ApiEndpoint that pairs an HTTP method with a relative path
 * under "speed/tesla/". Fixed endpoints are properties built once, when the object is first
 * accessed. The trip and AI wrap endpoints are functions: each validates a caller-supplied ID,
 * adds it as the last path segment and returns a new ApiEndpoint on every call. A malformed ID
 * makes require throw IllegalArgumentException before any endpoint exists, so callers must catch
 * that or check IDs first. Several read and write endpoints share one path and differ only by
 * method.
 */
package com.telnovel.tesla.network

/** Backend endpoints, relative to the /speed/ route. */
internal object TeslaEndpoints {
    /**
     * Accepts only the 8-4-4-4-12 hexadecimal UUID layout, in either letter case. Braces, missing
     * hyphens or surrounding spaces all fail.
     */
    private val tripIdPattern = Regex("^[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$")

    val oAuthStart = ApiEndpoint(HttpMethod.GET, "speed/tesla/oauth/start")
    val oAuthConfirm = ApiEndpoint(HttpMethod.POST, "speed/tesla/oauth/confirm")
    val accountRestore = ApiEndpoint(HttpMethod.POST, "speed/tesla/account/restore")
    val accountStatus = ApiEndpoint(HttpMethod.GET, "speed/tesla/account/status")
    val accountSelectVehicle = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/account/select-vehicle"
    )
    val accountDisconnect = ApiEndpoint(HttpMethod.POST, "speed/tesla/account/disconnect")
    val accountDelete = ApiEndpoint(HttpMethod.POST, "speed/tesla/account/delete")
    val telemetryConfigure = ApiEndpoint(HttpMethod.POST, "speed/tesla/telemetry/configure")

    /**
     * Fixed endpoints like this one carry no ID in their path, so any per-request data must travel
     * outside the path.
     */
    val vehicleSettings = ApiEndpoint(HttpMethod.GET, "speed/tesla/vehicle/settings")
    /**
     * Same path as vehicleSettings; only the HTTP method separates reading from updating.
     */
    val vehicleSettingsUpdate = ApiEndpoint(HttpMethod.POST, "speed/tesla/vehicle/settings")
    val vehicleConfiguration = ApiEndpoint(HttpMethod.GET, "speed/tesla/vehicle/configuration")
    val vehicleWrapTemplate = ApiEndpoint(HttpMethod.GET, "speed/tesla/wrap-template")
    val vehicleWrapCapabilities = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/vehicle-customization/capabilities"
    )
    val aiWrapCatalog = ApiEndpoint(HttpMethod.GET, "speed/tesla/ai-wrap/catalog")
    /**
     * A GET on this path lists the jobs. aiWrapDetail appends one job ID segment to read a single
     * job.
     */
    val aiWrapJobs = ApiEndpoint(HttpMethod.GET, "speed/tesla/ai-wrap/jobs")
    /**
     * Shares its path with aiWrapJobs: POST creates, GET lists.
     */
    val aiWrapCreate = ApiEndpoint(HttpMethod.POST, "speed/tesla/ai-wrap/jobs")
    /**
     * Detail and save build on the same validated job path. For example, aiWrapSaved("job_42")
     * gives POST "speed/tesla/ai-wrap/jobs/job_42/saved".
     */
    fun aiWrapDetail(id: String) = ApiEndpoint(HttpMethod.GET, aiWrapJobPath(id))
    fun aiWrapSaved(id: String) = ApiEndpoint(HttpMethod.POST, "${aiWrapJobPath(id)}/saved")
    private fun aiWrapJobPath(id: String): String {
        // Here \w covers ASCII letters, digits and underscore. With the hyphen added, an ID of 1
        // to 61 such characters passes, while "/", "." or an empty string fails, which keeps the
        // ID a single path segment. This Regex is compiled again on every call, unlike
        // tripIdPattern.
        require(id.matches(Regex("^[\\w-]{1,61}$"))) { "AI wrap task ID is invalid" }
        return "speed/tesla/ai-wrap/jobs/$id"
    }
    val vehicleLocation = ApiEndpoint(HttpMethod.GET, "speed/tesla/vehicle/location")
    val chargingSummary = ApiEndpoint(HttpMethod.GET, "speed/tesla/charging/summary")
    val chargingHistory = ApiEndpoint(HttpMethod.GET, "speed/tesla/charging/history")
    val chargingCurrent = ApiEndpoint(HttpMethod.GET, "speed/tesla/charging/current")
    val chargingSessionDetail = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/charging/session/detail"
    )
    val chargingSessionCost = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/charging/session/cost"
    )
    val tripDay = ApiEndpoint(HttpMethod.GET, "speed/tesla/trips/day")
    val tripCurrent = ApiEndpoint(HttpMethod.GET, "speed/tesla/trips/current")
    /**
     * Detail and delete share one path and differ only by method, so both reject exactly the same
     * IDs.
     */
    fun tripDetail(tripId: String) =
        ApiEndpoint(HttpMethod.GET, tripPath(tripId))
    fun deleteTrip(tripId: String) =
        ApiEndpoint(HttpMethod.DELETE, tripPath(tripId))
    private fun tripPath(tripId: String): String {
        require(tripIdPattern.matches(tripId)) { "tripId must use canonical UUID syntax" }
        // Lowercasing gives each trip one path whatever the input case. For example,
        // "3F2504E0-4F89-11D3-9A0C-0305E82C3301" becomes
        // "speed/tesla/trips/3f2504e0-4f89-11d3-9a0c-0305e82c3301".
        return "speed/tesla/trips/${tripId.lowercase()}"
    }
    val tripAggregate = ApiEndpoint(HttpMethod.GET, "speed/tesla/trips/aggregate")
    val legacyTripImport = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/trips/legacy-import"
    )
    val batteryStatus = ApiEndpoint(HttpMethod.GET, "speed/tesla/battery/status")
    val batteryReferenceCapacity = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/battery/reference-capacity"
    )
    val weChatMembershipProducts = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/wechat-app/products"
    )
    val weChatMembershipCreate = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/wechat-app/create"
    )
    val weChatMembershipQuery = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/wechat-app/query"
    )
    val weChatMembershipSubscriptions = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/wechat-app/subscriptions"
    )
    val weChatMembershipCancel = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/wechat-app/cancel"
    )
    val membershipStatus = ApiEndpoint(HttpMethod.GET, "speed/tesla/membership/status")
    val membershipActivate = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/membership/activate"
    )
    val vehicleControlCatalog = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/vehicle/controls"
    )
    val realtime = ApiEndpoint(HttpMethod.GET, "speed/tesla/realtime")
    val dashboardSnapshot = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/miniprogram/dashboard"
    )
    val vehicleCommand = ApiEndpoint(HttpMethod.POST, "speed/tesla/vehicle/command")
    val navigationSend = ApiEndpoint(HttpMethod.POST, "speed/tesla/navigation/send")
    val navigationSnapshot = ApiEndpoint(HttpMethod.GET, "speed/tesla/navigation")
    val tripPushPreferences = ApiEndpoint(HttpMethod.POST, "speed/tesla/push/trip-preferences")
    val tripPushClicked = ApiEndpoint(HttpMethod.POST, "speed/tesla/push/trip-clicked")
    val chargingPushPreferences = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/push/charging-preferences"
    )
    val pushRegister = ApiEndpoint(HttpMethod.POST, "speed/tesla/push/register")
    val pushUnregister = ApiEndpoint(HttpMethod.POST, "speed/tesla/push/unregister")
}
