/*
 * Keeps the live dashboard snapshot that themes read and republishes it whenever phone GPS, the
 * car's API, Bluetooth drive data, OBD readings, weather, locality or media change. Workers
 * started for the active requirement set mutate the shared fields below under one lock and then
 * call a publish*Locked method, which writes a whole new copy of the snapshot to mutableThemeData.
 * Network and provider calls run outside the lock. Each reply is checked again under the lock
 * against the car identity, lease or generation that was current when the request began, and a
 * reply that no longer matches is dropped. Route planning is keyed by RouteLease values:
 * updateRouteLeaseLocked picks the lease, and collectRoutePlans plans each new one, cancelling the
 * previous plan.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.model.NavigationSessionSnapshot
import com.telnovel.tesla.model.NavigationSnapshot
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DashboardNavigationPhase
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.GeoPointSnapshot
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NavigationMapSnapshot
import com.telnovel.tesla.model.ThemeSpeedSource
import com.telnovel.tesla.model.VehicleDriveSnapshot
import com.telnovel.tesla.model.VehicleLocationSnapshot
import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.network.BatteryJsonCodec
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The live dashboard feed: the requirement workers in this package write into it under [lock],
 * and [themeData] publishes the result.
 */
internal class LiveThemeDataRepository(
    internal val locationRepository: DeviceLocationRepository,
    internal val routePlanner: DashboardRoutePlanner,
    internal val weatherProvider: DashboardWeatherProvider,
    internal val localityProvider: DashboardLocalityProvider,
    internal val batteryLevelProvider: DashboardPhoneBatteryProvider,
    internal val stationaryDetector: DashboardStationaryDetector,
    internal val activeRequirements: StateFlow<Set<ThemeDataRequirement>>,
    private val scope: CoroutineScope,
    internal val dashboardClient: TeslaApiExecutor? = null,
    internal val navigationForkRepository: NavigationForkRepository? = null,
    internal val musicArtworkResolver: MusicArtworkResolver? = null,
    internal val weatherCacheOwners: Flow<String?>? = null,
    private val weatherCache: DashboardWeatherCache? = null,
    internal val navigationDiagnostics: NavigationDiagnosticSink = NavigationDiagnosticSink.None,
    internal val clock: Clock = Clock.systemUTC(),
    internal val pollingIntervalMilliseconds: Long = 2_000L,
) : ThemeDataRepository {
    /**
     * A GPS-derived speed and the instant it was measured; publishDriveMeasurementsLocked copies
     * both into the snapshot when GPS is the selected speed source.
     */
    data class SpeedSample(val speedKilometersPerHour: Double, val capturedAt: Instant)
    /**
     * The car and session a network read was started for. Readers compare it with
     * vehicleReadIdentity() after the call returns. Data class equality covers both fields, so a
     * change of session generation alone is enough to discard the reply.
     */
    data class VehicleReadIdentity(val vin: String, val sessionGeneration: String?)
    /**
     * An artwork request tied to the car and session that were active when the track changed;
     * collectMusicArtwork publishes it in artworkLease.
     */
    data class ArtworkLease(val request: MusicArtworkRequest, val vin: String?, val sessionGeneration: String?)
    /**
     * Identifies one route-planning job. The key names the source ("phone:<id>",
     * "vehicle:<session>:<version>" or "fallback:<id>"). Equality covers every field, so copying
     * with generation + 1 gives a lease with the same key that routeLeaseIsCurrent treats as
     * different, and collectRoutePlans plans it again. reference carries the server route's
     * points, and fallback is set only for the vehicle fallback target.
     */
    data class RouteLease(
        val key: String,
        val mode: DashboardRoutePlanningMode,
        val isPhoneRoute: Boolean,
        val reference: List<MapCoordinate> = emptyList(),
        val fallback: DashboardVehicleNavigationTarget? = null,
        val generation: Long = 0,
    )

    /** A phone-planned trip to [destination]; [route] is the route the user picked. */
    class PhoneNavigation(
        val id: String,
        val route: com.telnovel.tesla.model.DrivingRouteCandidate,
        val destinationName: String,
        val destination: MapCoordinate,
        val startsWithoutFreshGps: Boolean,
    ) {
        /**
         * Each trip gets its own off-route tracker; confirmPhoneOffRouteLocked asks it to confirm
         * that a fix has left the matched route.
         */
        val offRoute: DashboardPhoneOffRoute? = DashboardPhoneOffRoute()
        var latestGps: DeviceLocationFix? = null
        var hasStarted = false
    }

    /** GPS is confirmed after an accurate fix; each loss and regain is a new recovery version. */
    class NavigationGpsState {
        private var confirmed = false
        /**
         * Rises only when observe moves from unconfirmed to confirmed. Example: starting at 0, the
         * calls true, true, false, true leave it at 1, 1, 1 and then 2.
         */
        var recoveryVersion = 0L
            private set

        fun isConfirmed(): Boolean = confirmed

        fun observe(accurate: Boolean) {
            if (accurate && !confirmed) recoveryVersion += 1
            // An inaccurate observation drops confirmation at once, so the next accurate one
            // counts as a new recovery.
            confirmed = accurate
        }
    }

    /**
     * The single monitor for every mutable field in this class. No code inside a synchronized
     * block suspends; network and provider calls run before or after it.
     */
    internal val lock = Any()
    /**
     * Starts as an empty live snapshot stamped with the clock's current time. Writers always
     * assign a new copy, never mutate the old one.
     */
    internal val mutableThemeData = MutableStateFlow(emptyLiveSnapshot(clock.instant()))
    override val themeData: StateFlow<ThemeDataSnapshot> = mutableThemeData.asStateFlow()

    internal val gpsSpeedState = DashboardGpsSpeedState()
    /**
     * The latest GPS speed. When it is null, publishDriveMeasurementsLocked tells selectedSource
     * that no GPS sample exists.
     */
    internal var gpsSpeedSample: SpeedSample? = null
    internal var gpsAcceleration: Double? = null
    /**
     * A flow handed both to watchGpsStops and to the location collector built by
     * locationUpdateCollector.
     */
    internal val gpsUpdates = MutableStateFlow(0L)
    internal val currentTripState = DashboardCurrentTripState()
    internal val signalState = DashboardSignalState()
    internal val localityState = DashboardLocalityState()
    internal val weatherState = DashboardWeatherState()
    /**
     * weatherDemandIsCurrent compares against this, so a weather reply fetched under an older
     * generation is ignored.
     */
    internal val weatherGeneration = MutableStateFlow(0L)
    /**
     * The key for the weather cache. fetchWeather drops a result if this changed while the request
     * ran. Null and empty both mean no cache read or write.
     */
    internal var weatherCacheOwner: String? = null
    internal val batteryState = DashboardBatteryState()
    internal val vehicleNavigationState = DashboardVehicleNavigationState()
    internal val otherVehicleState = OtherVehicleThemeState()
    internal var otherVehicleLocationObserver: ((DeviceLocationFix) -> Unit)? = null
    /**
     * Conflated, so any number of refresh requests sent before the consumer reads collapse into
     * one. collectTick uses trySend, which never suspends.
     */
    internal val signalRefreshRequests = Channel<Unit>(Channel.CONFLATED)

    /**
     * The car that readVehicle and the collectors query. It is changed by
     * selectVehicleSessionLocked and, for the VIN only, by updateBluetoothConnection.
     */
    internal var activeVin: String? = null
    internal var activeSessionGeneration: String? = null
    internal val speedSourceState = DashboardSpeedSourceState()
    internal var bluetoothDrive: VehicleDriveSnapshot? = null
    /**
     * Numbers phone trips as phone_1, phone_2 and so on; it is never reset, so ids do not repeat
     * while this repository lives.
     */
    private var phoneNavigationCount = 0L
    /**
     * The key of the lease that reached its destination. updateRouteLeaseLocked refuses to
     * recreate a lease with this key, so a finished route is not planned again.
     * beginOtherVehicleNavigation clears it.
     */
    private var finishedLeaseKey: String? = null
    internal var vehicleLocation: VehicleLocationSnapshot? = null
    /**
     * The artwork request for the current track, or null when nothing with a title is playing.
     */
    internal val artworkLease = MutableStateFlow<ArtworkLease?>(null)
    internal var resolvedArtwork: MusicArtwork? = null

    /**
     * The latest fix used for guidance. publishNavigationLocked judges GPS confirmation from it,
     * and planLease reads the planning speed from it.
     */
    internal val guidanceLocations = MutableStateFlow<DeviceLocationFix?>(null)
    internal var previousNavigationLocation: GeoPointSnapshot? = null
    internal var fallbackPhoneFix: DeviceLocationFix? = null
    internal val navigationGpsState = NavigationGpsState()
    internal val guidanceState = DashboardGuidanceState()
    internal val phoneNavigationState = DashboardPhoneNavigationState()
    internal val vehicleNavigationFallback = DashboardVehicleNavigationFallback()
    internal var phoneDashboardNavigation: PhoneNavigation? = null
    internal var serverNavigation: DashboardNavigationServiceSnapshot? = null
    /**
     * The lease being planned, which collectRoutePlans collects. Null means nothing should be
     * planned.
     */
    internal val routeLeases = MutableStateFlow<RouteLease?>(null)
    internal var matchedRoute: MatchedDashboardRoute? = null
    internal var routePlanningError: String? = null
    /**
     * Set after a failed plan to now plus PhoneOffRouteRetryDelaySeconds, and cleared when a plan
     * succeeds.
     */
    internal var routeRetryAt: Instant? = null
    internal var guidanceStarted = false
    internal var guidanceRecovering = false
    /**
     * Counts recoveries; it only appears in the guidance_recover diagnostic.
     */
    internal var guidanceRecovery = 0L
    internal var forkRequestCompleted = false
    /**
     * Incremented each time collectRoutePlans accepts a planned route.
     */
    internal var navigationDiagnosticGeneration = 0L
    /**
     * "<sessionId>:<routeVersion>" of the map that was finished. A map with a different identity,
     * such as a new route version, therefore no longer shows finalDestinationArrived.
     */
    internal var lastArrival: String? = null

    init {
        // collectLatest cancels the handler for the previous requirement set, together with every
        // worker it launched, as soon as a new set arrives. Only the workers for the latest set
        // keep running.
        scope.launch { activeRequirements.collectLatest(RequirementsSubscriptionHandler(this@LiveThemeDataRepository)::handle) }
        scope.launch { CollectPhoneBatteryRequirement(this@LiveThemeDataRepository) }
    }

    /**
     * Compares the whole lease, generation included. A plan started for generation 2 of key
     * "phone:phone_1" is stale once generation 3 is current.
     */
    fun routeLeaseIsCurrent(lease: RouteLease): Boolean = routeLeases.value == lease

    /**
     * Weather is requested for the location currently published in the snapshot.
     */
    fun weatherLocationLocked(): GeoPointSnapshot? = mutableThemeData.value.currentLocation

    /**
     * True only while WEATHER is still required and no newer weather generation has started since
     * the request began.
     */
    fun weatherDemandIsCurrent(generation: Long): Boolean =
        ThemeDataRequirement.WEATHER in activeRequirements.value && weatherGeneration.value == generation

    /**
     * Null whenever LOCATION_LOCALITY is not required, so publishing it clears the locality.
     */
    fun usableLocalityLocked(location: GeoPointSnapshot?): String? =
        localityState.snapshot(location, clock.instant())
            .takeIf { ThemeDataRequirement.LOCATION_LOCALITY in activeRequirements.value }

    fun publishLocalityLocked() {
        val snapshot = mutableThemeData.value
        mutableThemeData.value = snapshot.copy(
            currentLocality = usableLocalityLocked(snapshot.currentLocation),
        )
    }

    /**
     * As with locality, a dropped WEATHER requirement publishes null weather.
     */
    fun publishWeatherLocked() {
        val weather = weatherState.snapshot(weatherLocationLocked(), clock.instant())
            .takeIf { ThemeDataRequirement.WEATHER in activeRequirements.value }
        mutableThemeData.value = mutableThemeData.value.copy(weather = weather)
    }

    /**
     * Picks the speed source and rebuilds the speed, gear, power and trip fields. Bluetooth data
     * counts only while speedSourceState reports it fresh. Trip measurements appear only when
     * needsCurrentTrip holds. For another brand's car, otherVehicleState.adapt gets the final say,
     * using the GPS sample.
     */
    fun publishDriveMeasurementsLocked() {
        val now = clock.instant()
        val sample = gpsSpeedSample
        // Expiry runs before the freshness check, so a Bluetooth sample that aged out since the
        // last call is not used.
        speedSourceState.expire(now.toEpochMilli())
        val drive = bluetoothDrive?.takeIf { speedSourceState.bluetoothDataIsFresh(now.toEpochMilli()) }
        // The stale-or-missing drive case passes null odometer and time to the trip state.
        val trip = currentTripState.measurements(now, drive?.odometerKilometers, drive?.capturedAt)
            .takeIf { needsCurrentTrip(activeRequirements.value) }
        val previous = mutableThemeData.value
        // The selection is told only whether each source currently has a speed value.
        val source = speedSourceState.selectedSource(drive?.speedKilometersPerHour != null, sample != null)
        val snapshot = when (source) {
            DashboardSpeedSource.BLUETOOTH -> previous.copy(
                speedKilometersPerHour = drive?.speedKilometersPerHour,
                accelerationMetersPerSecondSquared = null,
                speedUpdatedAt = drive?.capturedAt,
                speedSource = ThemeSpeedSource.BLUETOOTH,
            )
            DashboardSpeedSource.GPS -> previous.copy(
                speedKilometersPerHour = sample?.speedKilometersPerHour,
                accelerationMetersPerSecondSquared = gpsAcceleration,
                speedUpdatedAt = sample?.capturedAt,
                speedSource = ThemeSpeedSource.GPS,
            )
            // HOLD keeps the previously published speed, acceleration and timestamp, and changes
            // only the source label.
            DashboardSpeedSource.HOLD -> previous.copy(speedSource = ThemeSpeedSource.HOLD)
        }.copy(
            gear = drive?.gear ?: speedSourceState.bluetoothGear,
            powerKilowatts = drive?.powerKilowatts,
            vehicleDriveUpdatedAt = drive?.capturedAt,
            tripDistanceKilometers = trip?.distanceKilometers,
            tripDurationSeconds = trip?.durationSeconds,
        )
        // Other-brand mode applies only while a brand is set; updateOtherVehicleContext clears it
        // for none.
        mutableThemeData.value = if (otherVehicleState.brand != null) {
            otherVehicleState.adapt(snapshot, sample?.speedKilometersPerHour, sample?.capturedAt, gpsAcceleration, now)
        } else {
            snapshot
        }
    }

    /** Publishes navigation; a null [mode] means no requirement plans routes, so no route is shown. */
    fun publishNavigationLocked(mode: DashboardRoutePlanningMode? = dashboardRoutePlanningMode(activeRequirements.value)) {
        // Runs first because it may drop the matched route and reset the guidance flags that the
        // snapshot below reads.
        updateRouteLeaseLocked(mode)
        val now = clock.instant()
        val snapshot = mutableThemeData.value
        // GPS counts as confirmed only with an accurate guidance fix and location availability
        // reported as AVAILABLE; a missing fix counts as inaccurate.
        navigationGpsState.observe(
            guidanceLocations.value?.let { dashboardNavigationHasAccurateGps(it, now) } == true &&
                locationRepository.availability() == LocationAvailability.AVAILABLE,
        )
        val phone = phoneDashboardNavigation
        // Without a planning mode the matched route is ignored, which nulls every maneuver, lane,
        // marker and speed field below.
        val route = matchedRoute.takeIf { mode != null }
        // The accuracy of the published location. It gates the spoken maneuver (maneuver(usable)),
        // while the map maneuver is always requested with true.
        val usable = dashboardNavigationHasAccurateGps(snapshot.currentLocation, now)
        // A guidance summary wins; otherwise phoneNavigationState estimates progress from the
        // published location.
        val phoneSummary = phone?.let {
            guidanceState.phoneSummary(it.destinationName)
                ?: phoneNavigationState.snapshot(snapshot.currentLocation, now, usable, it.destinationName)
        }
        // Both server and phone maps show FOLLOWING only after guidance has started.
        val phase = if (guidanceStarted) DashboardNavigationPhase.FOLLOWING else DashboardNavigationPhase.WAITING_FOR_GPS
        // A server route takes precedence over the phone trip for the map. A phone trip without a
        // server route gets a map built from the picked route's points.
        val map = serverNavigation?.route?.copy(phase = phase) ?: phone?.let {
            NavigationMapSnapshot(
                "phone:${it.id}", 1, "active", it.route.points, now,
                phase = phase,
            )
        }
        // waitingForFreshGps is true only for a phone trip whose guidance has not started and
        // whose GPS is not yet confirmed. The map is dropped entirely when no requirement plans
        // routes.
        mutableThemeData.value = snapshot.copy(
            vehicleNavigation = vehicleNavigationState.snapshot(now),
            phoneNavigation = phoneSummary ?: emptyLiveSnapshot(now).phoneNavigation,
            navigationSession = snapshot.navigationSession.copy(
                active = phone != null,
                waitingForFreshGps = phone != null && !guidanceStarted && !navigationGpsState.isConfirmed(),
                destinationName = phone?.destinationName.orEmpty(),
                sessionId = phone?.id,
                finalDestinationArrived = lastArrival != null && lastArrival == navigationArrivalIdentity(map),
                startsWithoutFreshGps = phone?.startsWithoutFreshGps == true,
            ),
            navigationMap = map?.takeIf { mode != null }?.copy(
                matchedRoute = route?.route,
                routePlanningError = routePlanningError,
                routeStepsOriginSource = route?.originSource,
                routeSegmentIndex = route?.segmentIndex,
                routeSegmentIsFinal = route?.segmentIsFinal,
                guidanceHeading = guidanceState.heading,
                guidancePosition = guidanceState.position,
                guidanceRecovering = guidanceRecovering,
                routeTraffic = guidanceState.routeTraffic(),
                routeTrafficBase = guidanceState.routeTrafficBase(),
                navigationTraffic = guidanceState.navigationTraffic(),
                finalDestinationArrived = lastArrival != null && lastArrival == navigationArrivalIdentity(map),
            ),
            maneuver = route?.let { guidanceState.maneuver(usable) },
            mapManeuver = route?.let { guidanceState.maneuver(true) },
            laneGuidance = route?.let { guidanceState.lanes },
            junctionImageFilePath = route?.let { guidanceState.junctionFilePath },
            navigationRoadMarkers = if (route != null) guidanceState.roadMarkers() else emptyList(),
            intervalSpeed = route?.let { guidanceState.intervalSpeed(now) },
            roadSpeedLimit = route?.let { guidanceState.speedLimit(now) },
        )
    }

    /**
     * Chooses the lease in priority order: phone trip, then server route, then vehicle fallback.
     * Example: phone id phone_3 gives key "phone:phone_3", and server session s1 at version 4
     * gives "vehicle:s1:4". A lease whose key already finished becomes null.
     */
    private fun updateRouteLeaseLocked(mode: DashboardRoutePlanningMode?) {
        val phone = phoneDashboardNavigation
        val server = serverNavigation?.route
        val fallback = vehicleNavigationFallback.current(vehicleNavigationState.fallbackDestination(clock.instant()), clock.instant())
        val desired = when {
            mode == null -> null
            phone != null -> RouteLease("phone:${phone.id}", mode, true)
            server != null -> RouteLease("vehicle:${server.sessionId}:${server.routeVersion}", mode, false, server.route)
            fallback != null -> RouteLease("fallback:${fallback.id}", mode, false, fallback = fallback)
            else -> null
        }?.takeIf { it.key != finishedLeaseKey }
        val current = routeLeases.value
        // Only the key and mode are compared, so a lease whose generation was bumped by recovery
        // stays in place on the next publish.
        if (desired?.key == current?.key && desired?.mode == current?.mode) return
        // A different source or mode invalidates the old route and guidance before the new lease
        // is announced.
        matchedRoute = null
        phoneNavigationState.setRoute(null)
        guidanceStarted = false
        guidanceRecovering = false
        // Published last: the plan collector may run at once (immediate dispatcher) and set the new route.
        routeLeases.value = desired
    }

    /**
     * Builds "<sessionId>:<routeVersion>", or null without a map; arrival is matched against this
     * value.
     */
    fun navigationArrivalIdentity(map: NavigationMapSnapshot?): String? = map?.let { "${it.sessionId}:${it.routeVersion}" }

    fun finishGuidanceLocked(key: String, arrival: String?) {
        // Ignored unless the key belongs to the current lease, so a late arrival from an older
        // lease changes nothing.
        if (routeLeases.value?.key != key) return
        finishedLeaseKey = key
        lastArrival = arrival
        matchedRoute = null
        phoneNavigationState.setRoute(null)
        guidanceStarted = false
        guidanceRecovering = false
        routeLeases.value = null
    }

    /** Drops the route and plans the same lease again; [forward] moves on to the next segment. */
    fun recoverGuidanceLocked(lease: RouteLease, forward: Boolean) {
        if (!routeLeaseIsCurrent(lease)) return
        matchedRoute = null
        phoneNavigationState.setRoute(null)
        // The recovering flag is shown only when the same segment is replanned, not when moving
        // forward.
        guidanceRecovering = !forward
        guidanceRecovery += 1
        navigationDiagnostics.emit("guidance_recover", "forward" to forward, "recovery" to guidanceRecovery)
        // StateFlow drops a value equal to the current one, so the generation bump is what makes
        // collectRoutePlans see a new lease and plan again.
        routeLeases.value = lease.copy(generation = lease.generation + 1)
        // Because key and mode are unchanged, updateRouteLeaseLocked returns early here and keeps
        // the bumped lease.
        publishNavigationLocked()
    }

    /**
     * Returns the current lease only when a phone trip is on a phone lease whose guidance has
     * started, is not recovering, has a matched route, and whose off-route tracker confirms the
     * fix. Returns null in every other case.
     */
    fun confirmPhoneOffRouteLocked(fix: DeviceLocationFix): RouteLease? {
        val navigation = phoneDashboardNavigation ?: return null
        val lease = routeLeases.value?.takeIf { it.isPhoneRoute && guidanceStarted && !guidanceRecovering } ?: return null
        val route = matchedRoute ?: return null
        val offRoute = navigation.offRoute ?: return null
        return lease.takeIf {
            offRoute.confirm(route.route.points, fix, clock.instant(), routePlanner.currentOptions().phoneOffRoute)
        }
    }

    fun recordJunctionDeliveryLocked(junction: DashboardGuidanceEvent.Junction, routeId: String, delivered: Boolean) {
        navigationDiagnostics.emit("junction", "route_id" to routeId, "delivered" to delivered, "file" to junction.filePath)
    }

    /**
     * Null unless the lease is still current and both a vehicle location and an active VIN exist;
     * the currently published gear is passed along.
     */
    fun trustedVehicleFallbackOriginLocked(lease: RouteLease): MapCoordinate? {
        if (!routeLeaseIsCurrent(lease)) return null
        val location = vehicleLocation ?: return null
        return trustedDashboardVehicleNavigationOrigin(location, activeVin ?: return null, mutableThemeData.value.gear, clock.instant())
    }

    /** Starts dashboard guidance along [route], picked on the phone; returns the session id. */
    fun beginOtherVehicleNavigation(route: com.telnovel.tesla.model.DrivingRouteCandidate, destinationName: String, destination: MapCoordinate): String =
        synchronized(lock) {
            // The counter is increased under the lock, so concurrent calls get distinct ids.
            phoneNavigationCount += 1
            val navigation = PhoneNavigation("phone_$phoneNavigationCount", route, destinationName, destination, true)
            phoneDashboardNavigation = navigation
            // Clearing the arrival state lets the new trip show arrival afresh.
            finishedLeaseKey = null
            lastArrival = null
            publishNavigationLocked()
            navigation.id
        }

    fun endTeslaPhoneNavigation() = synchronized(lock) {
        // Does nothing when no phone trip is active. Otherwise publishing afterwards falls back to
        // a server or fallback lease if one exists.
        phoneDashboardNavigation ?: return@synchronized
        phoneDashboardNavigation = null
        publishNavigationLocked()
    }

    fun selectVehicleNavigationFallback(scope: DashboardVehicleNavigationFallbackScope?) = synchronized(lock) {
        // Republishes only when select reports that something changed.
        if (vehicleNavigationFallback.select(scope, clock.instant())) publishNavigationLocked()
    }

    /** Another brand's car ([brand] null or Tesla: none); while set, snapshots carry the brand and its OBD readings. */
    fun updateOtherVehicleContext(brand: String?, logo: String?, sport: String?) = synchronized(lock) {
        // When setContext reports a change and no brand remains, the brand fields are cleared from
        // the snapshot before drive values are rebuilt.
        if (otherVehicleState.setContext(brand, logo, sport) && otherVehicleState.brand == null) {
            mutableThemeData.value = mutableThemeData.value.copy(vehicleBrandName = null, vehicleBrandLogoAssetName = null, vehicleBrandSportDecorationAssetName = null)
        }
        publishDriveMeasurementsLocked()
    }

    fun updateOtherVehicleObd(speed: Double?, speedAt: Instant?, rpm: Double?, rpmAt: Instant?, connected: Boolean) = synchronized(lock) {
        // The OBD readings only reach the snapshot through otherVehicleState.adapt during the
        // publish below.
        otherVehicleState.updateObd(speed, speedAt, rpm, rpmAt, connected)
        publishDriveMeasurementsLocked()
    }

    /** The account's selected car and session: the car's data is read for [vin] and published under [sessionGeneration]. */
    fun updateVehicleSession(vin: String?, sessionGeneration: String?) = synchronized(lock) {
        // A repeated call with the same car and session leaves the snapshot unchanged.
        if (!selectVehicleSessionLocked(vin, sessionGeneration)) return@synchronized
        mutableThemeData.value = mutableThemeData.value.copy(vehicleSessionGeneration = sessionGeneration)
    }

    /** Makes [vin] and [sessionGeneration] the active car and session, starting its navigation afresh; false when they already are. */
    private fun selectVehicleSessionLocked(vin: String?, sessionGeneration: String?): Boolean {
        // Identical VIN and session: nothing resets. Any difference: vehicle navigation state
        // starts over.
        if (activeVin == vin && activeSessionGeneration == sessionGeneration) return false
        activeVin = vin
        activeSessionGeneration = sessionGeneration
        vehicleNavigationState.reset()
        return true
    }

    fun updateBluetoothConnection(vin: String?, connectingVin: String?) = synchronized(lock) {
        // The speed source state learns about connects and disconnects with the current time in
        // milliseconds.
        speedSourceState.updateConnection(vin != null, clock.millis())
        // A disconnect (null) keeps activeVin. Connecting to a different car drops its stale drive
        // snapshot.
        if (vin != null && vin != activeVin) {
            activeVin = vin
            bluetoothDrive = null
        }
        mutableThemeData.value = mutableThemeData.value.copy(
            vehicleBluetoothConnected = vin != null,
            vehicleBluetoothConnecting = vin == null && connectingVin != null,
        )
        publishDriveMeasurementsLocked()
    }

    fun updateBluetoothDriveState(snapshot: VehicleDriveSnapshot, sourceVin: String, sourceDriveSession: String) = synchronized(lock) {
        // A snapshot whose VIN differs from the sending VIN, ignoring case, is dropped without any
        // effect.
        if (!snapshot.vin.equals(sourceVin, ignoreCase = true)) return@synchronized
        // Adopts the sending car and drive session, which resets vehicle navigation if either
        // changed.
        selectVehicleSessionLocked(sourceVin, sourceDriveSession)
        val now = clock.millis()
        // Passes the sample's capture time, gear, whether it has a speed, and now, so freshness
        // can be judged later.
        speedSourceState.updateSample(snapshot.capturedAt.toEpochMilli(), snapshot.gear, snapshot.speedKilometersPerHour != null, now)
        bluetoothDrive = snapshot
        currentTripState.updateGear(snapshot.gear)
        vehicleNavigationState.accept(snapshot)
        mutableThemeData.value = mutableThemeData.value.copy(
            vehicleDataAvailable = true,
            vehicleSessionGeneration = sourceDriveSession,
        )
        publishDriveMeasurementsLocked()
        publishNavigationLocked()
    }

    suspend fun collectRoutePlans() {
        // collectLatest cancels the plan and guidance of the previous lease as soon as a new one
        // (or null) arrives.
        routeLeases.collectLatest { lease ->
            lease ?: return@collectLatest
            val startup = DashboardRouteStartupState()
            try {
                coroutineScope {
                    // Planning suspends without the lock. The result is kept only if the lease is
                    // still current afterwards; otherwise the return leaves coroutineScope and the
                    // result is dropped.
                    val result = planLease(lease, startup)
                    val optionalStartup = synchronized(lock) {
                        if (!routeLeaseIsCurrent(lease)) return@coroutineScope
                        matchedRoute = result
                        guidanceState.setRoute(result)
                        phoneNavigationState.setRoute(result)
                        guidanceStarted = false
                        guidanceRecovering = false
                        forkRequestCompleted = false
                        routePlanningError = null
                        routeRetryAt = null
                        navigationDiagnosticGeneration += 1
                        publishNavigationLocked()
                        // Becomes optionalStartup: whether the phone trip began without fresh GPS.
                        phoneDashboardNavigation?.startsWithoutFreshGps == true
                    }
                    // Runs guidance for the accepted route until a newer lease cancels this
                    // collector.
                    with(RoutePlanScope(lease, lease.fallback, this@LiveThemeDataRepository, optionalStartup, routePlanner, result, startup)) { run() }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so collectLatest can cancel this plan; otherwise the generic handler
                // below would record it as a planning error.
                throw cancelled
            } catch (_: DashboardRouteOriginMoved) {
                synchronized(lock) {
                    // An origin that moved during planning triggers a fresh plan of the same lease
                    // through a generation bump.
                    if (routeLeaseIsCurrent(lease)) routeLeases.value = lease.copy(generation = lease.generation + 1)
                }
            } catch (error: Exception) {
                synchronized(lock) {
                    if (routeLeaseIsCurrent(lease)) {
                        // Any other failure is recorded with its message, or
                        // "route_calculation_failed" when it has none, and a retry time is set,
                        // but only if the lease is still current.
                        routePlanningError = error.message ?: "route_calculation_failed"
                        routeRetryAt = clock.instant().plusSeconds(PhoneOffRouteRetryDelaySeconds)
                        publishNavigationLocked()
                    }
                }
            }
        }
    }

    /**
     * Three planning paths. A fallback target is planned with planVehicleFallback. A phone lease
     * uses its picked candidate or replans to the destination. Anything else is planned from the
     * lease's reference points with the current options.
     */
    private suspend fun planLease(lease: RouteLease, startup: DashboardRouteStartupState): MatchedDashboardRoute {
        val fallback = lease.fallback
        if (fallback != null) {
            val route = routePlanner.planVehicleFallback({
                resolveRouteRequest(this, fallback, Slot(null), lease, startup, Slot(null))
            }) {}
            return MatchedDashboardRoute(route, 0, 1, "vehicle_fallback")
        }
        val phone = synchronized(lock) { phoneDashboardNavigation }
        if (lease.isPhoneRoute && phone != null) {
            // Only the engine's own candidates can be selected; a server-planned route is planned on the engine at once.
            if (lease.generation == 0L && phone.route.provider.equals("baidu_sdk", ignoreCase = true)) {
                routePlanner.engine.select(phone.route)
                return MatchedDashboardRoute(phone.route, 0, 1, "phone")
            }
            return routePlanner.replanPhoneDestination(phone.destination, AwaitRerouteFixRef(this, lease), clock::instant)
        }
        val options = synchronized(lock) {
            routePlanner.currentOptions().copy(
                mode = lease.mode,
                speedMetersPerSecond = guidanceLocations.value?.speedMetersPerSecond ?: 0.0,
                previousLocation = previousNavigationLocation?.let { MapCoordinate(it.latitude, it.longitude, CoordinateSystem.WGS84) },
                currentLocationFresh = navigationGpsState.isConfirmed(),
            )
        }
        // Only LIVE mode supplies a reference to the latest fix during planning.
        val latestFix = if (lease.mode == DashboardRoutePlanningMode.LIVE) PlanningFixRef(lease, this, startup) else null
        return routePlanner.plan(lease.reference, options, startup, latestFix) {
            resolvePlanningLocation(lease, this, startup)
        }
    }

    /**
     * Non-cancellation failures end location collection and republish navigation, so GPS
     * confirmation is re-evaluated without new fixes.
     */
    suspend fun collectLocation(requirements: Set<ThemeDataRequirement>) {
        try {
            emitLocationUpdates(locationUpdateCollector(requirements))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            synchronized(lock) { publishNavigationLocked() }
        }
    }

    internal fun locationUpdateCollector(requirements: Set<ThemeDataRequirement>) = LocationUpdateCollector(
        this,
        ThemeDataRequirement.SPEED in requirements,
        gpsUpdates,
        ThemeDataRequirement.LOCATION in requirements || ThemeDataRequirement.WEATHER in requirements ||
            ThemeDataRequirement.LOCATION_LOCALITY in requirements || dashboardRoutePlanningMode(requirements) != null,
        requirements,
    )

    suspend fun collectLocality(provider: DashboardLocalityProvider) {
        val (requested, location) = synchronized(lock) {
            val location = mutableThemeData.value.currentLocation
            (localityState.beginRequest(location, clock.instant()) ?: return) to location
        }
        val city = try {
            provider.locality(requested)
        } catch (cancelled: CancellationException) {
            // Cancellation and failure both release the pending request, so a later call can begin
            // a new one.
            synchronized(lock) { localityState.cancelRequest() }
            throw cancelled
        } catch (_: Exception) {
            synchronized(lock) { localityState.cancelRequest() }
            return
        }
        synchronized(lock) {
            // Accepts against the latest published location, falling back to the request-time
            // location when the snapshot no longer has one.
            localityState.accept(city, requested, mutableThemeData.value.currentLocation ?: location, clock.instant())
            publishLocalityLocked()
        }
    }

    suspend fun monitorWeather(provider: DashboardWeatherProvider, generation: Long) {
        coroutineScope {
            val owner = synchronized(lock) { weatherCacheOwner }.orEmpty()
            // A cached observation is tried only for a non-empty owner; a read failure simply
            // means no cache.
            val cached = owner.takeIf { it.isNotEmpty() }?.let { runCatching { weatherCache?.read(it) }.getOrNull() }
            if (cached != null) synchronized(lock) {
                // The cache is restored only if weather is still wanted for this generation.
                if (weatherDemandIsCurrent(generation)) {
                    weatherState.restore(cached, clock.instant())
                    publishWeatherLocked()
                }
            }
            val collector = WeatherRequestCollector(this@LiveThemeDataRepository, Slot(null), this, generation, provider, owner)
            // One immediate request before the tick flow starts, so weather does not wait for the
            // first tick.
            collector.emit(Unit)
            monitorWeatherTicks(this@LiveThemeDataRepository).collect(collector)
        }
    }

    suspend fun fetchWeather(provider: DashboardWeatherProvider, generation: Long, coordinate: MapCoordinate, owner: String) {
        // Any non-cancellation failure skips this round silently; cancellation also releases the
        // in-flight request.
        val observation = try {
            provider.currentObservation(coordinate)
        } catch (cancelled: CancellationException) {
            synchronized(lock) { weatherState.cancelRequest() }
            throw cancelled
        } catch (_: Exception) {
            return
        }
        synchronized(lock) {
            // Dropped if WEATHER is no longer needed, the generation moved on, or the cache owner
            // changed while fetching.
            if (!weatherDemandIsCurrent(generation) || weatherCacheOwner.orEmpty() != owner) return
            if (!weatherState.accept(observation.weather, coordinate, clock.instant())) return
            publishWeatherLocked()
        }
        // The cache is written outside the lock, only after a successful publish and only for a
        // non-empty owner; cache write failures are ignored.
        if (owner.isNotEmpty()) runCatching { weatherCache?.remember(owner, observation) }
    }

    suspend fun collectMusicArtwork() {
        val resolver = musicArtworkResolver ?: return
        // Media with a blank title counts as none. distinctUntilChanged compares title, artist and
        // source only, so a play/pause change does not restart the artwork lookup, while
        // collectLatest cancels the lookup for a replaced track.
        mutableThemeData.map { it.media?.takeIf { media -> media.title.isNotBlank() } }
            .distinctUntilChanged { old, new -> old?.title == new?.title && old?.artist == new?.artist && old?.source == new?.source }
            .collectLatest { media ->
                val lease = synchronized(lock) {
                    // The old artwork is cleared before the lease changes, so it never shows with
                    // the new track.
                    resolvedArtwork = null
                    media?.let {
                        ArtworkLease(
                            MusicArtworkRequest(it.title, it.artist, it.source, it.contentItemIdentifier.orEmpty(), it.artworkUrl),
                            activeVin,
                            activeSessionGeneration,
                        )
                    }.also { artworkLease.value = it }
                }
                collectMusicArtwork(resolver, this, lease)
            }
    }

    suspend fun collectVehicleRequests(requirements: Set<ThemeDataRequirement>) {
        coroutineScope {
            // Media is requested for MEDIA or VEHICLE, and trip data for CURRENT_TRIP or
            // NAVIGATION.
            VehicleRequestsCollector(
                ThemeDataRequirement.NAVIGATION in requirements,
                ThemeDataRequirement.VEHICLE in requirements,
                needsCurrentTrip(requirements),
                ThemeDataRequirement.MEDIA in requirements || ThemeDataRequirement.VEHICLE in requirements,
                requirements,
                this@LiveThemeDataRepository,
            ).collect(this)
        }
    }

    suspend fun collectNavigationRequests() = coroutineScope { pollNavigation(this@LiveThemeDataRepository) }

    suspend fun collectBatteryRequests() = coroutineScope { pollBattery(this@LiveThemeDataRepository) }

    suspend fun collectTripRequests() = coroutineScope { pollCurrentTrip(this@LiveThemeDataRepository) }

    private fun vehicleReadIdentity(): VehicleReadIdentity? =
        synchronized(lock) { activeVin?.let { VehicleReadIdentity(it, activeSessionGeneration) } }

    private suspend fun readVehicle(endpoint: com.telnovel.tesla.network.ApiEndpoint, identity: VehicleReadIdentity): String? {
        val client = dashboardClient ?: return null
        val response = try {
            client.execute(endpoint, mapOf("vin" to identity.vin))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return null
        }
        // Null when there is no client, the call throws, the status is outside 200..299, or the
        // active car or session changed during the call. Example: 204 with a body passes, and 404
        // gives null.
        return response.bodyUtf8.takeIf { response.statusCode in 200..299 && vehicleReadIdentity() == identity }
    }

    suspend fun collectNavigation() {
        val identity = vehicleReadIdentity() ?: return
        val client = dashboardClient ?: return
        val response = try {
            client.execute(TeslaEndpoints.navigationSnapshot, mapOf("vin" to identity.vin))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return
        }
        // A decode failure skips this round, keeping the previous server navigation.
        val snapshot = runCatching { decodeNavigationSnapshot(response, identity, clock.instant()) }.getOrNull() ?: return
        synchronized(lock) {
            if (vehicleReadIdentity() != identity) return
            serverNavigation = snapshot
            // A snapshot without a route tells the vehicle navigation state that the server has
            // none.
            vehicleNavigationState.updateServer(snapshot.route?.sessionId, snapshot.route == null)
            publishNavigationLocked()
        }
    }

    suspend fun collectBattery() {
        val identity = vehicleReadIdentity() ?: return
        val body = readVehicle(TeslaEndpoints.batteryStatus, identity) ?: return
        // Only a successful decode is applied; any other result leaves battery data unchanged.
        val status = (BatteryJsonCodec.decodeStatus(body) as? JsonDecodeResult.Success<BatteryStatus>)?.value ?: return
        synchronized(lock) {
            if (vehicleReadIdentity() != identity) return
            batteryState.accept(status, clock.instant())
            mutableThemeData.value = mutableThemeData.value.copy(
                batteryPercent = batteryState.batteryPercent,
                rangeKilometers = batteryState.rangeKilometers,
                vehicleDataAvailable = true,
            )
        }
    }

    suspend fun collectCurrentTrip() {
        val identity = vehicleReadIdentity() ?: return
        // A null token from beginRequest means no trip request is due now.
        val token = synchronized(lock) { currentTripState.beginRequest(clock.instant()) } ?: return
        val body = readVehicle(TeslaEndpoints.tripCurrent, identity)
        val trip = body?.let { runCatching { decodeDashboardCurrentTrip(it, identity.vin) } }
        synchronized(lock) {
            // Always finishes the token, even when the read or decode failed, passing success
            // false so the request is closed.
            currentTripState.finishRequest(token, trip?.getOrNull(), clock.instant(), trip?.isSuccess == true)
            publishDriveMeasurementsLocked()
        }
    }

    suspend fun collectSignals(immediate: Boolean) {
        val identity = vehicleReadIdentity() ?: return
        // The revision is taken before the network read and handed to applyBaseline with the
        // result.
        val revision = synchronized(lock) { signalState.revision }
        val body = readVehicle(TeslaEndpoints.dashboardSnapshot, identity) ?: return
        val signals = runCatching { decodeDashboardSignals(body, identity.vin) }.getOrNull()
        val observation = runCatching { decodeDashboardObservation(body, identity.vin) }.getOrNull()
        synchronized(lock) {
            if (vehicleReadIdentity() != identity) return
            val now = clock.instant()
            if (signals != null && ThemeDataRequirement.SIGNALS in activeRequirements.value) {
                // Baseline signals apply only while SIGNALS is required; otherwise the published
                // signals are null regardless.
                signalState.applyBaseline(signals.first, signals.second, now, revision)
            }
            signalState.expire(now)
            val snapshot = mutableThemeData.value
            mutableThemeData.value = snapshot.copy(
                leftTurnSignalActive = signalState.leftActive.takeIf { ThemeDataRequirement.SIGNALS in activeRequirements.value },
                rightTurnSignalActive = signalState.rightActive.takeIf { ThemeDataRequirement.SIGNALS in activeRequirements.value },
                fleetGear = observation?.fleetGear ?: snapshot.fleetGear,
                media = if (observation?.mediaObservation != null) {
                    observation.media ?: snapshot.media.takeIf { observation.retainEmptyPlayingMedia }
                } else snapshot.media,
            )
            if (immediate) navigationDiagnostics.emitDetails("signals", "vin" to identity.vin)
        }
    }

    suspend fun collectTick(requirements: Set<ThemeDataRequirement>) {
        // A conflated send; ticks arriving faster than refreshes coalesce.
        if (ThemeDataRequirement.SIGNALS in requirements) signalRefreshRequests.trySend(Unit)
        // Republishing on each tick lets time-based expiry of speed, signals, weather, locality
        // and guidance take effect even with no new input.
        synchronized(lock) {
            signalState.expire(clock.instant())
            publishDriveMeasurementsLocked()
            if (ThemeDataRequirement.WEATHER in requirements) publishWeatherLocked()
            if (ThemeDataRequirement.LOCATION_LOCALITY in requirements) publishLocalityLocked()
            if (dashboardRoutePlanningMode(requirements) != null) publishNavigationLocked()
        }
    }
}

private fun isSameTeslaMediaTrack(incoming: MediaSnapshot?, current: MediaSnapshot?): Boolean =
    incoming != null && current != null &&
        incoming.title == current.title &&
        incoming.artist == current.artist &&
        incoming.source == current.source &&
        incoming.contentItemIdentifier == current.contentItemIdentifier

/**
 * Throws when "ok" is missing or false, when required keys are missing, or when the VIN differs
 * ignoring case; callers wrap it in runCatching. The last value is the newer of the gear
 * observation and media capture times, or null when neither exists.
 */
internal fun decodeDashboardObservation(json: String, expectedVin: String): DashboardObservation {
    val payload = JSONObject(json)
    require(payload.optBoolean("ok", false))
    val dashboard = payload.getJSONObject("dashboard")
    require(dashboard.getString("vin").equals(expectedVin, ignoreCase = true))
    val gear = decodeFleetGearObservation(dashboard.opt("gear"), dashboard.opt("gearUpdatedAt"), dashboard.opt("gearObservedAt"))
    val media = decodeTeslaDashboardMedia(dashboard.optJSONObject("media"))
    val latest = listOfNotNull(gear?.observedAt, media?.capturedAt).maxOrNull()
    return DashboardObservation(gear, media, latest)
}

internal fun decodeTeslaDashboardMedia(raw: JSONObject?): TeslaDashboardMediaObservation? {
    raw ?: return null
    // Only playing, paused and stopped are accepted; any other or missing status yields no media
    // observation.
    when (raw.opt("playbackStatus") as? String) {
        "playing", "paused", "stopped" -> Unit
        else -> return null
    }
    // A blank title falls back to the station name.
    val track = (raw.opt("title") as? String)?.takeIf { it.isNotBlank() } ?: raw.opt("station") as? String ?: ""
    val artist = raw.opt("artist") as? String ?: ""
    // The track becomes null only when both title and artist are blank.
    val media = track
        .takeIf { it.isNotBlank() || artist.isNotBlank() }
        ?.let {
            MediaSnapshot(
                title = it,
                artist = artist,
                playing = raw.opt("playbackStatus") == "playing",
                source = raw.opt("source") as? String ?: "",
                contentItemIdentifier = raw.opt("contentItemIdentifier") as? String,
                artworkUrl = (raw.opt("artworkUrl") as? String)?.takeIf { url -> url.isNotBlank() },
            )
        }
    return TeslaDashboardMediaObservation(
        track = media,
        capturedAt = (raw.opt("capturedAt") as? String)?.let { runCatching { Instant.parse(it) }.getOrNull() },
        retainEmptyPlayingMedia = media == null && raw.opt("playbackStatus") == "playing",
    )
}

private fun isDashboardVehicleDenied(body: String): Boolean = runCatching {
    JSONObject(body).optString("error") in setOf("tesla_account_vehicle_mismatch", "tesla_selected_vehicle_required")
}.getOrDefault(false)

/**
 * Same "ok" and VIN checks as decodeDashboardObservation; a signal value that is not a JSON
 * boolean becomes null.
 */
fun decodeDashboardSignals(json: String, expectedVin: String): Pair<Boolean?, Boolean?> {
    val payload = JSONObject(json)
    require(payload.optBoolean("ok", false))
    val dashboard = payload.getJSONObject("dashboard")
    require(dashboard.getString("vin").equals(expectedVin, ignoreCase = true))
    return ((dashboard.opt("leftTurnSignalActive") as? Boolean) to (dashboard.opt("rightTurnSignalActive") as? Boolean))
}

private fun ThemeDataSnapshot.latestMeasurementTimestamp(): Instant? =
    listOfNotNull(speedUpdatedAt, vehicleDriveUpdatedAt, currentLocation?.capturedAt).maxOrNull()

/**
 * Every measurement null, both navigations inactive, and the session inactive with an empty
 * destination, stamped with now.
 */
fun emptyLiveSnapshot(now: Instant): ThemeDataSnapshot =
    ThemeDataSnapshot(
        PresentationSource.LIVE,
        false,
        false,
        null, null, null, null, null, null, null, null, null, null,
        emptyNavigation("vehicle"),
        emptyNavigation("phone"),
        NavigationSessionSnapshot(
            active = false,
            waitingForFreshGps = false,
            destinationName = "",
            mapProvider = null,
        ),
        null, null, null, null, null, null, null,
        now,
        null,
    )

private fun emptyNavigation(source: String) = NavigationSnapshot(
    active = false,
    source = source,
    destination = "",
    remainingMeters = null,
    remainingSeconds = null,
    arrivalBatteryPercent = null,
)

/**
 * Navigation also needs trip data, so NAVIGATION alone keeps the current trip collected.
 */
internal fun needsCurrentTrip(requirements: Set<ThemeDataRequirement>): Boolean =
    ThemeDataRequirement.CURRENT_TRIP in requirements || ThemeDataRequirement.NAVIGATION in requirements

/** An accurate fix for guidance: a fresh (15 s), valid, WGS84 phone GPS fix within 50 m accuracy. */
internal fun dashboardNavigationHasAccurateGps(fix: DeviceLocationFix, now: Instant): Boolean = fix.canReplanPhoneRoute(now)

/**
 * Accepts only a "wgs84" or "gps" coordinate system (any case) and a finite accuracy from 0 to 50
 * m inclusive: 50.0 passes, while 50.1 and NaN fail. The age is compared in absolute value, so a
 * timestamp slightly in the future also passes if within MaximumFixAge.
 */
internal fun dashboardNavigationHasAccurateGps(location: GeoPointSnapshot?, now: Instant): Boolean {
    val capturedAt = location?.capturedAt ?: return false
    val accuracy = location.horizontalAccuracyMeters ?: return false
    return location.coordinateSystem.lowercase() in setOf("wgs84", "gps") &&
        accuracy.isFinite() && accuracy in 0.0..50.0 &&
        MapCoordinate(location.latitude, location.longitude, CoordinateSystem.WGS84).isValid &&
        java.time.Duration.between(capturedAt, now).abs() <= MaximumFixAge
}

/**
 * Sunrise and sunset (NOAA approximation, zenith 90.833°) for the current location's day; with no
 * location, or during polar day or night, the sun fields are cleared.
 */
internal fun ThemeDataSnapshot.withSunTimes(): ThemeDataSnapshot {
    val location = currentLocation ?: return copy(sunriseEpoch = null, sunsetEpoch = null, nextSunsetEpoch = null)
    // The snapshot's own clock value is the reference instant for the date and for the night
    // decision.
    val now = clock
    // Returns the event as UTC epoch seconds. It returns null when cosH falls outside -1..1,
    // meaning the sun does not cross the zenith angle that day.
    fun event(day: java.time.LocalDate, rising: Boolean): Long? {
        val n = day.dayOfYear
        val lngHour = location.longitude / 15.0
        // Approximate day fraction for the event, aimed at 06:00 or 18:00 local mean time.
        val t = n + ((if (rising) 6.0 else 18.0) - lngHour) / 24.0
        val m = 0.9856 * t - 3.289
        // The sun's true longitude, normalized into 0..360 even for negative intermediate values.
        val l = ((m + 1.916 * Math.sin(Math.toRadians(m)) + 0.020 * Math.sin(Math.toRadians(2 * m)) + 282.634) % 360.0 + 360.0) % 360.0
        var ra = Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l))))
        ra = (ra % 360.0 + 360.0) % 360.0
        // Moves right ascension into the same 90° quadrant as the longitude, then converts it to
        // hours.
        ra = (ra + (Math.floor(l / 90.0) * 90.0 - Math.floor(ra / 90.0) * 90.0)) / 15.0
        val sinDec = 0.39782 * Math.sin(Math.toRadians(l))
        val cosDec = Math.cos(Math.asin(sinDec))
        val lat = Math.toRadians(location.latitude)
        val cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * Math.sin(lat)) / (cosDec * Math.cos(lat))
        if (cosH !in -1.0..1.0) return null
        val h = (if (rising) 360.0 - Math.toDegrees(Math.acos(cosH)) else Math.toDegrees(Math.acos(cosH))) / 15.0
        // UT hours are normalized into 0..24 before the longitude shift, so the result can fall
        // before midnight or after the end of the UTC day, and the returned instant may land on
        // the neighbouring UTC date.
        val ut = ((h + ra - 0.06571 * t - 6.622) % 24.0 + 24.0) % 24.0 - lngHour
        return day.atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond() + (ut * 3600.0).toLong()
    }
    // The local mean solar date: longitude times 240 s (4 minutes per degree). Example: 120° east
    // shifts now by 28,800 s, which is 8 hours.
    val today = now.plusSeconds((location.longitude * 240.0).toLong()).atZone(java.time.ZoneOffset.UTC).toLocalDate()
    val sunrise = event(today, true)
    val sunset = event(today, false)
    // Today's sunset if it is still ahead, otherwise tomorrow's; null if tomorrow has none either.
    val nextSunset = sunset?.takeIf { it > now.epochSecond } ?: event(today.plusDays(1), false)
    // Night runs from sunset to the next sunrise of the same date. Without both events, the
    // previous isNight is kept.
    val night = if (sunrise != null && sunset != null) {
        val second = now.epochSecond
        second < sunrise || second >= sunset
    } else {
        isNight
    }
    return copy(sunriseEpoch = sunrise, sunsetEpoch = sunset, nextSunsetEpoch = nextSunset, isNight = night)
}

internal fun locationLocalityAction(repository: LiveThemeDataRepository): suspend (Boolean) -> Unit =
    { enabled -> PollLocality(repository, enabled) }

internal suspend fun awaitSignalObservation(repository: LiveThemeDataRepository): Boolean =
    coroutineScope { awaitRefreshSignal(repository) }

/** Runs location, speed-stop, weather, locality, route planning and route recovery for [requirements]. */
internal suspend fun navigationWorker(repository: LiveThemeDataRepository, requirements: Set<ThemeDataRequirement>) = coroutineScope {
    // Each optional job runs as a child of this scope, so cancelling the worker stops them all.
    if (ThemeDataRequirement.SPEED in requirements) launch { repository.watchGpsStops(repository.gpsUpdates) }
    if (ThemeDataRequirement.WEATHER in requirements) launch { WeatherLoop(repository).run(this) }
    if (ThemeDataRequirement.LOCATION_LOCALITY in requirements) launch { LocationLocalityCollector(repository)() }
    // Route planning adds both requirement tracking and recovery signalling.
    if (dashboardRoutePlanningMode(requirements) != null) {
        launch { ActiveRequirementsCollector(repository).collect() }
        launch { RecoverySignalCollection(repository)() }
    }
    try {
        // When the update stream ends normally or fails, the worker falls through to polling; only
        // cancellation escapes.
        repository.locationRepository.dashboardLocationUpdates().collect(repository.locationUpdateCollector(requirements))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
    }
    LocationPoller(repository, requirements).poll()
}

internal suspend fun clockWorker(repository: LiveThemeDataRepository) = SunTimesUpdater(repository).update()

internal suspend fun mediaWorker(repository: LiveThemeDataRepository) = MusicArtworkCollector(repository).collect()

/**
 * Runs whenever a client exists; the requirement set decides what it actually requests.
 */
internal suspend fun dashboardWorker(repository: LiveThemeDataRepository, requirements: Set<ThemeDataRequirement>) =
    VehicleRequestCollector(repository, requirements).collect()
