package com.telnovel.tesla.network

/** Backend endpoints, relative to the /speed/ route. */
object TeslaEndpoints {
    /**
     * Compiled once and shared by tripDetail and deleteTrip. Both letter cases match here.
     */
    private val tripIdPattern = Regex("^[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$")

    val OAuthStart = ApiEndpoint(HttpMethod.GET, "speed/tesla/oauth/start")
    val OAuthConfirm = ApiEndpoint(HttpMethod.POST, "speed/tesla/oauth/confirm")
    val AccountRestore = ApiEndpoint(HttpMethod.POST, "speed/tesla/account/restore")
    val AccountStatus = ApiEndpoint(HttpMethod.GET, "speed/tesla/account/status")
    val AccountSelectVehicle = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/account/select-vehicle"
    )
    val AccountDisconnect = ApiEndpoint(HttpMethod.POST, "speed/tesla/account/disconnect")
    val AccountDelete = ApiEndpoint(HttpMethod.POST, "speed/tesla/account/delete")
    val TelemetryConfigure = ApiEndpoint(HttpMethod.POST, "speed/tesla/telemetry/configure")

    val VehicleSettings = ApiEndpoint(HttpMethod.GET, "speed/tesla/vehicle/settings")
    /**
     * Same path as VehicleSettings; only the HTTP method separates reading from updating.
     */
    val VehicleSettingsUpdate = ApiEndpoint(HttpMethod.POST, "speed/tesla/vehicle/settings")
    val VehicleConfiguration = ApiEndpoint(HttpMethod.GET, "speed/tesla/vehicle/configuration")
    val VehicleWrapTemplate = ApiEndpoint(HttpMethod.GET, "speed/tesla/wrap-template")
    val VehicleWrapCapabilities = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/vehicle-customization/capabilities"
    )
    val AiWrapCatalog = ApiEndpoint(HttpMethod.GET, "speed/tesla/ai-wrap/catalog")
    val AiWrapJobs = ApiEndpoint(HttpMethod.GET, "speed/tesla/ai-wrap/jobs")
    /**
     * Shares its path with AiWrapJobs: POST creates, GET lists.
     */
    val AiWrapCreate = ApiEndpoint(HttpMethod.POST, "speed/tesla/ai-wrap/jobs")
    fun aiWrapDetail(id: String) = ApiEndpoint(HttpMethod.GET, aiWrapJobPath(id))
    /**
     * The suffix is added after validation, so id "job_7" gives
     * "speed/tesla/ai-wrap/jobs/job_7/saved".
     */
    fun aiWrapSaved(id: String) = ApiEndpoint(HttpMethod.POST, "${aiWrapJobPath(id)}/saved")
    private fun aiWrapJobPath(id: String): String {
        // Only letters, digits, underscore and hyphen are allowed, 1 to 61 characters, so an id
        // can never add a slash, dot or query to the path. An empty or longer id throws
        // IllegalArgumentException.
        require(id.matches(Regex("^[\\w-]{1,61}$"))) { "AI wrap task ID is invalid" }
        return "speed/tesla/ai-wrap/jobs/$id"
    }
    val VehicleLocation = ApiEndpoint(HttpMethod.GET, "speed/tesla/vehicle/location")
    val ChargingSummary = ApiEndpoint(HttpMethod.GET, "speed/tesla/charging/summary")
    val ChargingHistory = ApiEndpoint(HttpMethod.GET, "speed/tesla/charging/history")
    val ChargingCurrent = ApiEndpoint(HttpMethod.GET, "speed/tesla/charging/current")
    val ChargingSessionDetail = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/charging/session/detail"
    )
    val ChargingSessionCost = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/charging/session/cost"
    )
    val TripDay = ApiEndpoint(HttpMethod.GET, "speed/tesla/trips/day")
    val TripCurrent = ApiEndpoint(HttpMethod.GET, "speed/tesla/trips/current")
    fun tripDetail(tripId: String) =
        ApiEndpoint(HttpMethod.GET, tripPath(tripId))
    fun deleteTrip(tripId: String) =
        ApiEndpoint(HttpMethod.DELETE, tripPath(tripId))
    private fun tripPath(tripId: String): String {
        // Anchored 8-4-4-4-12 hex groups. Braces, a missing hyphen or extra characters throw
        // IllegalArgumentException before any path is built.
        require(tripIdPattern.matches(tripId)) { "tripId must use canonical UUID syntax" }
        // Either letter case is accepted, but the path is always lowercase. So
        // "A1B2C3D4-0000-0000-0000-00000000000F" becomes
        // "speed/tesla/trips/a1b2c3d4-0000-0000-0000-00000000000f", and both spellings reach one
        // path.
        return "speed/tesla/trips/${tripId.lowercase()}"
    }
    val TripAggregate = ApiEndpoint(HttpMethod.GET, "speed/tesla/trips/aggregate")
    val LegacyTripImport = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/trips/legacy-import"
    )
    val BatteryStatus = ApiEndpoint(HttpMethod.GET, "speed/tesla/battery/status")
    val BatteryReferenceCapacity = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/battery/reference-capacity"
    )
    val WeChatMembershipProducts = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/wechat-app/products"
    )
    val WeChatMembershipCreate = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/wechat-app/create"
    )
    val WeChatMembershipQuery = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/wechat-app/query"
    )
    val WeChatMembershipSubscriptions = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/wechat-app/subscriptions"
    )
    val WeChatMembershipCancel = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/wechat-app/cancel"
    )
    val MembershipStatus = ApiEndpoint(HttpMethod.GET, "speed/tesla/membership/status")
    val MembershipActivate = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/membership/activate"
    )
    val VehicleControlCatalog = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/vehicle/controls"
    )
    val Realtime = ApiEndpoint(HttpMethod.GET, "speed/tesla/realtime")
    val DashboardSnapshot = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/miniprogram/dashboard"
    )
    val VehicleCommand = ApiEndpoint(HttpMethod.POST, "speed/tesla/vehicle/command")
    val NavigationSend = ApiEndpoint(HttpMethod.POST, "speed/tesla/navigation/send")
    val NavigationSnapshot = ApiEndpoint(HttpMethod.GET, "speed/tesla/navigation")
    val TripPushPreferences = ApiEndpoint(HttpMethod.POST, "speed/tesla/push/trip-preferences")
    val TripPushClicked = ApiEndpoint(HttpMethod.POST, "speed/tesla/push/trip-clicked")
    val ChargingPushPreferences = ApiEndpoint(
        HttpMethod.POST,
        "speed/tesla/push/charging-preferences"
    )
    val PushRegister = ApiEndpoint(HttpMethod.POST, "speed/tesla/push/register")
    val PushUnregister = ApiEndpoint(HttpMethod.POST, "speed/tesla/push/unregister")
}
