/*
 * MainAppGraph builds the app's shared MainAppDependencies once per process and hands the same
 * instance to every caller until retireTeslaProfile clears it, after which the next get rebuilds
 * it for whatever profile slot is active then. create derives two installation credentials, one
 * for the whole environment and one scoped to the active Tesla profile slot, signs clients with
 * them, and wires every network repository and cache around those clients. If anything in that
 * wiring throws, a reduced bundle with unavailable or null repositories is returned instead. A
 * shared AtomicBoolean, set on retirement, together with the active-slot lookup, gates the profile
 * transport and the disk caches. The BLE manager is created lazily from the current bundle and
 * released by identity.
 */
package com.telnovel.tesla.app

import android.app.Application
import com.telnovel.tesla.auth.SharedPreferencesAuthorizationStore
import com.telnovel.tesla.data.AddressSearchRepository
import com.telnovel.tesla.data.AndroidDashboardPhoneBatteryProvider
import com.telnovel.tesla.data.AndroidDashboardStationaryDetector
import com.telnovel.tesla.data.AndroidSystemMapGeocoder
import com.telnovel.tesla.data.AndroidLocationRepository
import com.telnovel.tesla.data.DashboardRoutePlanner
import com.telnovel.tesla.data.LiveThemeDataRepository
import com.telnovel.tesla.data.MusicArtworkRepository
import com.telnovel.tesla.data.NavigationForkRepository
import com.telnovel.tesla.data.OpenMeteoDashboardWeatherProvider
import com.telnovel.tesla.data.ConfirmedVehicleSettingsCache
import com.telnovel.tesla.data.ConfirmedVinMembershipCache
import com.telnovel.tesla.data.DashboardTeslaMediaCache
import com.telnovel.tesla.data.ExternalNavigationLauncher
import com.telnovel.tesla.data.NetworkAddressSearchRepository
import com.telnovel.tesla.data.NetworkBatteryRepository
import com.telnovel.tesla.data.NetworkChargingHistoryRepository
import com.telnovel.tesla.data.NetworkChargingReferenceTariffRepository
import com.telnovel.tesla.data.NetworkMembershipRepository
import com.telnovel.tesla.data.NetworkPushNotificationPreferencesRepository
import com.telnovel.tesla.data.NetworkTeslaAccountRepository
import com.telnovel.tesla.data.NetworkTeslaNavigationRepository
import com.telnovel.tesla.data.NetworkTeslaOAuthRepository
import com.telnovel.tesla.data.NetworkTripHistoryRepository
import com.telnovel.tesla.data.NetworkVehicleCommandRepository
import com.telnovel.tesla.data.NetworkVehicleLocationRepository
import com.telnovel.tesla.data.NetworkVehicleSettingsRepository
import com.telnovel.tesla.data.NetworkVehicleWrapSubmissionRepository
import com.telnovel.tesla.data.ProfileMembershipPhoneSession
import com.telnovel.tesla.data.RegionalAddressSearchRepository
import com.telnovel.tesla.data.SharedPreferencesAddressSearchHistoryStore
import com.telnovel.tesla.data.TripHistoryDiskCache
import com.telnovel.tesla.data.TripHistoryPhoneOwner
import com.telnovel.tesla.data.UnavailableAddressSearchRepository
import com.telnovel.tesla.data.UnavailableTeslaAccountRepository
import com.telnovel.tesla.data.UnavailableTeslaNavigationRepository
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.network.AndroidInstallationCredentialStore
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.HttpResponse
import com.telnovel.tesla.network.HttpTransport
import com.telnovel.tesla.network.SignedCoreApiClient
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.vehicleble.VehicleBleManager
import com.telnovel.tesla.vehicleble.createAndroidVehicleBleManager
import com.telnovel.tesla.vehiclemanagement.TeslaOAuthCoordinator
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

internal object MainAppGraph {
    /**
     * Keyed by environment name and kept across retirements, so a rebuilt graph for the same
     * environment reuses its AppConfigRepository. It is only touched from create, which runs under
     * the lock held by get.
     */
    private val appConfigs = mutableMapOf<String, AppConfigRepository>()

    @Volatile
    private var dependencies: MainAppDependencies? = null

    /**
     * Same double-checked pattern as dependencies. It is null until acquired and after a matching
     * release.
     */
    @Volatile
    private var vehicleBleManager: VehicleBleManager? = null

    /**
     * Double-checked locking: the unlocked read serves the common case, and the re-check under the
     * lock ensures two racing first callers get one instance and create runs at most once per
     * cleared state.
     */
    fun get(application: Application): MainAppDependencies {
        dependencies?.let { return it }
        return synchronized(this) {
            dependencies ?: create(application).also { dependencies = it }
        }
    }

    /**
     * Returns null to signal that preparation was skipped because the graph already exists.
     * Otherwise it returns whatever prepareLegacyTeslaInstallation reports. The dependencies check
     * is an unlocked volatile read.
     */
    suspend fun prepareLegacyInstallation(
        application: Application,
        offline: Boolean,
    ): Boolean? {
        if (dependencies != null) return null
        return prepareLegacyTeslaInstallation(application, offline)
    }

    /**
     * Compares by identity so a caller holding an older bundle cannot retire a newer bundle built
     * after a previous retirement.
     */
    @Synchronized
    fun retireTeslaProfile(expected: MainAppDependencies) {
        if (dependencies === expected) {
            // Runs before the field is cleared, so the old bundle's profile transport and
            // membership cache stop serving before any rebuilt graph can exist.
            expected.retireTeslaRequests()
            dependencies = null
        }
    }

    /**
     * Builds a throwaway client on the IO dispatcher for the given profile's slot, refreshes the
     * account, and checks that the returned membership user id equals the profile's teslaUserId.
     * The client reuses the same transport layering as create but has no retirement guard or
     * authorize hook, and nothing it builds is stored in the graph.
     */
    suspend fun verifyTeslaProfile(
        application: Application,
        profile: TeslaAuthorizationProfile,
    ): Boolean = withContext(Dispatchers.IO) {
        // Uses the credential scoped to profile.slot, so the request is signed with the key that
        // slot would use rather than the active slot's key.
        val installation = AndroidInstallationCredentialStore(
            environmentName = ApiServerSelection.environmentName(application),
            profileScope = TeslaAuthorizationProfiles.storageScope(application, profile.slot),
        ).getOrCreate()
        val client = SignedTeslaApiClient(
            environment = ApiEnvironment(
                coreBaseUrl = ApiServerSelection.coreBaseUrl(application),
                teslaBaseUrl = ApiServerSelection.teslaBaseUrl(application),
            ),
            signer = AndroidInstallationRequestSigner(installation),
            transport = LegalConsentHttpTransport(
                context = application,
                delegate = DiagnosticHttpTransport(UrlConnectionHttpTransport()),
            ),
        )
        val repository = NetworkTeslaAccountRepository(client, installation.publicIdentity())
        val ready = repository.refresh() as? AccountRepositoryState.Ready
        // A refresh that is not Ready leaves the left side null, which can only equal a null
        // teslaUserId.
        ready?.value?.account?.membershipUserId == profile.teslaUserId
    }

    /**
     * Double-checked like get, and it calls get inside synchronized(this), which is reentrant on
     * the same monitor. The lambdas capture the services bundle current at creation, so a manager
     * outlives a retirement and keeps reading the old bundle until it is released.
     */
    fun acquireVehicleBleManager(application: Application): VehicleBleManager =
        vehicleBleManager ?: synchronized(this) {
            vehicleBleManager ?: run {
                val services = get(application)
                val profileDirectory = TeslaAuthorizationProfiles.directory(application)
                val vehicleBrand = VehicleBrandRuntime.repository(application)
                // processingAllowed is re-evaluated on each call. It needs the current policy
                // accepted, a Tesla brand selection, and Bluetooth allowed for this slot and the
                // current phone user, so revoking any of these takes effect without recreating the
                // manager.
                createAndroidVehicleBleManager(
                    context = application,
                    cachedStrategyLoader = { vin ->
                        services.bleStrategyRepository?.cached(vin)
                    },
                    pairingSessionDelayMilliseconds = {
                        pairingSessionDelayMilliseconds(services.appConfigRepository.config.value)
                    },
                    processingAllowed = {
                        AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy() &&
                            vehicleBrand.selection.value?.isTesla == true &&
                            profileDirectory.allowsBluetooth(
                                slot = services.teslaProfileSlot,
                                phoneUserId = PhoneAccountRuntime.current(application).sessionUserId(),
                            )
                    },
                    teslaProfile = profileDirectory.storageScope(services.teslaProfileSlot),
                    strategyLoader = { vin ->
                        services.bleStrategyRepository?.load(vin)
                    },
                ).also { vehicleBleManager = it }
            }
        }

    /**
     * Only the current manager is cleared and closed. A manager that is no longer current is left
     * untouched by this call.
     */
    @Synchronized
    fun releaseVehicleBleManager(manager: VehicleBleManager) {
        if (vehicleBleManager === manager) {
            // Cleared before close so the unlocked fast path in acquireVehicleBleManager stops
            // returning it before it shuts down.
            vehicleBleManager = null
            manager.close()
        }
    }

    /**
     * Called only from get while the lock is held. Objects built before runCatching are shared by
     * both the full and the fallback bundle, so location, navigation launch, search history and
     * app config keep working when key setup fails.
     */
    private fun create(application: Application): MainAppDependencies {
        val browserLauncher = ActivityBoundTeslaOAuthBrowserLauncher()
        val locationRepository = AndroidLocationRepository(
            context = application,
            processingAllowed = {
                AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy()
            },
        )
        val navigationLauncher = ExternalNavigationLauncher(application)
        val historyStore = SharedPreferencesAddressSearchHistoryStore(application)
        val environmentName = ApiServerSelection.environmentName(application)
        // Reuses an existing repository for this environment, so rebuilding after a retirement
        // does not create a second config repository.
        val appConfigRepository = appConfigs.getOrPut(environmentName) {
            AndroidAppConfigRepository(application)
        }
        // Read once and captured. Every profile-scoped store and every ensureActiveProfile check
        // compares against this value, not against later reads.
        val teslaProfileSlot = TeslaAuthorizationProfiles.activeSlot(application)
        // Any throwable from the block, whether credential creation or later wiring, switches to
        // getOrElse. That branch supplies Unavailable repositories carrying
        // "device_key_initialization_failed", null network repositories, no OAuth coordinator, and
        // a user-facing failure message.
        return runCatching {
            // Environment-wide key, not tied to any profile. It signs core, address search, media
            // and BLE strategy requests, and its keyId is the X-Device-ID on those clients.
            val installationCredential = AndroidInstallationCredentialStore(
                environmentName,
            ).getOrCreate()
            // Profile-scoped key. Its keyId also partitions the membership, trip history, vehicle
            // settings and media caches, so data written under one slot's key is kept apart from
            // other slots' data.
            val teslaInstallationCredential = AndroidInstallationCredentialStore(
                environmentName = environmentName,
                profileScope = TeslaAuthorizationProfiles.storageScope(application, teslaProfileSlot),
            ).getOrCreate()
            val environment = ApiEnvironment(
                coreBaseUrl = ApiServerSelection.coreBaseUrl(application),
                teslaBaseUrl = ApiServerSelection.teslaBaseUrl(application),
            )
            val signer = AndroidInstallationRequestSigner(installationCredential)
            val teslaSigner = AndroidInstallationRequestSigner(teslaInstallationCredential)
            // Layering is consent gate, then diagnostics, then the URL connection transport. This
            // instance is shared by coreClient, the artwork repository and teslaTransport.
            val diagnosticTransport = LegalConsentHttpTransport(
                context = application,
                delegate = DiagnosticHttpTransport(
                    delegate = UrlConnectionHttpTransport(),
                ),
            )
            // Shared by teslaTransport, the authorize hook, activeHistoryPhoneOwner calls and
            // retireTeslaRequests. It is set once and never reset, because a rebuild creates a new
            // flag.
            val teslaProfileRetired = AtomicBoolean(false)
            // Drops requests and responses once this Tesla profile is retired or no longer active.
            val teslaTransport = object : HttpTransport {
                // kotlinx.coroutines treats java.util.concurrent.CancellationException as
                // cancellation, so a profile switch ends the calling coroutine instead of
                // surfacing as an ordinary request error.
                override suspend fun execute(request: HttpRequest): HttpResponse {
                    ensureActiveProfile(teslaProfileRetired, application, teslaProfileSlot)
                    val response = diagnosticTransport.execute(request)
                    // Without this second check, a response that completes after a switch would
                    // still reach the caller, carrying the previous profile's data.
                    ensureActiveProfile(teslaProfileRetired, application, teslaProfileSlot)
                    return response
                }
            }
            // Main profile client, signed with the profile key. Account, navigation, commands,
            // history, battery, location, settings, notifications, realtime and dashboard traffic
            // all go through it.
            val client = SignedTeslaApiClient(
                environment = environment,
                signer = teslaSigner,
                transport = teslaTransport,
                appSigningSecret = TeslaHomeRealtime.APP_SIGNING_SECRET,
                authorizeEndpoint = { _, _ ->
                    if (!AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy()) {
                        // A missing policy acceptance throws IllegalStateException, a plain
                        // failure, while a profile mismatch on the next line throws cancellation.
                        throw IllegalStateException("privacy_consent_required")
                    }
                    ensureActiveProfile(teslaProfileRetired, application, teslaProfileSlot)
                },
            )
            // Signed with the environment-wide key and sent over the unguarded transport. It
            // serves only remote address search, so search keeps working across profile switches.
            val coreClient = SignedTeslaApiClient(
                environment = environment,
                signer = signer,
                transport = diagnosticTransport,
            )
            // Same layering as diagnosticTransport but with a 60,000 ms read timeout. It serves
            // vehicle wrap submission and the reference tariff repository.
            val configuredCoreClient = SignedCoreApiClient(
                environment = environment,
                signer = signer,
                transport = LegalConsentHttpTransport(
                    context = application,
                    delegate = DiagnosticHttpTransport(
                        delegate = UrlConnectionHttpTransport(
                            readTimeoutMillis = 60_000,
                        ),
                    ),
                ),
                extraFields = mapOf("X-Device-ID" to installationCredential.keyId),
            )
            // Core API calls signed with the profile key and routed through teslaTransport, so
            // membership core requests are cancelled with the profile like the rest of its
            // traffic.
            val profileCoreClient = SignedCoreApiClient(
                environment = environment,
                signer = teslaSigner,
                transport = teslaTransport,
                extraFields = mapOf("X-Device-ID" to teslaInstallationCredential.keyId),
            )
            val accountRepository = NetworkTeslaAccountRepository(
                client = client,
                installationIdentity = teslaInstallationCredential.publicIdentity(),
            )
            // PhoneAccountRuntime is resolved on first use rather than during create.
            val phoneAccount = lazy { PhoneAccountRuntime.current(application) }
            // Its activePhone lambda returns a session only when the guarded owner matches the
            // current phone session user. With owner u1 and session user u1 it yields
            // ProfileMembershipPhoneSession(u1, generation). After the session switches to u2, or
            // when the owner check fails, it yields null.
            val membershipCache = ConfirmedVinMembershipCache(
                directory = File(application.noBackupFilesDir, "tesla-vin-membership"),
                environment = environmentName,
                profileSlot = teslaProfileSlot,
                installationKeyId = teslaInstallationCredential.keyId,
                activePhone = {
                    val session = phoneAccount.value.repository.state.value
                    val owner = activeHistoryPhoneOwner(
                        retired = teslaProfileRetired,
                        application = application,
                        environmentName = environmentName,
                        profileSlot = teslaProfileSlot,
                        account = phoneAccount,
                    )
                    owner?.userId?.takeIf { it == session.userId }?.let {
                        // Pairs the user with the session generation, so entries can be tied to
                        // one phone login rather than only to a user id.
                        ProfileMembershipPhoneSession(it, session.sessionGeneration)
                    }
                },
                verifiedOwner = {
                    accountRepository.state.value.profileVinMembershipOwner(environmentName)
                },
            )
            // Scoped to the slot and passed twice to TeslaOAuthCoordinator, once for each of its
            // first two parameters.
            val authorizationStore = SharedPreferencesAuthorizationStore(
                application,
                teslaProfileSlot,
            )
            // Gets its own SupervisorJob scope on Main.immediate, so one failing child coroutine
            // does not cancel its siblings. The Baidu key lambda reads config on each call, so
            // config updates apply without rebuilding. weatherCacheOwners is wrapped in flow so
            // the lazy phone account is only touched once the flow is collected.
            val liveThemeDataRepository = LiveThemeDataRepository(
                locationRepository = locationRepository,
                routePlanner = DashboardRoutePlanner(
                    BaiduDashboardRouteEngine(application) { appConfigRepository.config.value.string("baidu_map_android_ak") },
                    diagnostics = AndroidNavigationDiagnostics,
                ),
                weatherProvider = OpenMeteoDashboardWeatherProvider(),
                localityProvider = AndroidSystemMapGeocoder(application),
                batteryLevelProvider = AndroidDashboardPhoneBatteryProvider(application),
                stationaryDetector = AndroidDashboardStationaryDetector(application),
                activeRequirements = DashboardThemeDataSubscriptions.coordinator.activeRequirements,
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
                dashboardClient = client,
                navigationForkRepository = NavigationForkRepository(client),
                musicArtworkResolver = MusicArtworkRepository(
                    coreBaseUrl = environment.coreBaseUrl,
                    transport = diagnosticTransport,
                    cacheDirectory = File(application.cacheDir, "music-artwork"),
                ),
                weatherCacheOwners = flow { emitAll(dashboardWeatherCacheOwners(phoneAccount.value, accountRepository.state)) },
                weatherCache = SharedPreferencesDashboardWeatherCache(application, environmentName),
                navigationDiagnostics = AndroidNavigationDiagnostics,
            )
            // The full bundle. Unlike the fallback, it supplies retireTeslaRequests, which sets
            // the flag and retires the membership cache. Its addingAnotherProfile lambda is true
            // only when an SMS session user exists and this slot is that user's additional draft.
            MainAppDependencies(
                accountRepository = accountRepository,
                navigationRepository = NetworkTeslaNavigationRepository(client),
                addressSearchRepository = addressSearch(
                    application = application,
                    locationRepository = locationRepository,
                    remoteRepository = NetworkAddressSearchRepository(
                        client = coreClient,
                        installationIdentity = installationCredential.publicIdentity(),
                    ),
                ),
                addressSearchHistoryStore = historyStore,
                locationRepository = locationRepository,
                navigationLauncher = navigationLauncher,
                oauthCoordinator = TeslaOAuthCoordinator(
                    authorizationStore,
                    authorizationStore,
                    NetworkTeslaOAuthRepository(
                        client = client,
                        installationCredential = teslaInstallationCredential,
                        addingAnotherProfile = {
                            val userId = phoneAccount.value.smsSessionUserId()
                            userId != null &&
                                TeslaAuthorizationProfiles.directory(application)
                                    .isAdditionalDraft(userId, teslaProfileSlot)
                        },
                    ),
                    accountRepository,
                    browserLauncher,
                    phoneLoginUserId = {
                        phoneAccount.value.smsSessionUserId()
                    },
                    issueLoginTicket = { userId ->
                        phoneAccount.value.repository.teslaTicket(
                            installationId = teslaInstallationCredential.keyId,
                            expectedUserId = userId,
                        )
                    },
                ),
                oauthInitializationFailureMessage = null,
                browserLauncher = browserLauncher,
                commandRepository = NetworkVehicleCommandRepository(client),
                membershipRepository = NetworkMembershipRepository(
                    client = client,
                    coreClient = profileCoreClient,
                    installationIdentity = teslaInstallationCredential.publicIdentity(),
                    confirmedOwnerCache = membershipCache,
                ),
                chargingHistoryRepository = NetworkChargingHistoryRepository(client),
                tripHistoryRepository = NetworkTripHistoryRepository(
                    client = client,
                    diskCache = TripHistoryDiskCache(
                        directory = File(application.cacheDir, "tesla-trip-history"),
                        environment = environmentName,
                        profileSlot = teslaProfileSlot,
                        installationKeyId = teslaInstallationCredential.keyId,
                        activePhoneOwner = {
                            activeHistoryPhoneOwner(
                                retired = teslaProfileRetired,
                                application = application,
                                environmentName = environmentName,
                                profileSlot = teslaProfileSlot,
                                account = phoneAccount,
                            )
                        },
                    ),
                    liveCacheOwner = { session ->
                        accountRepository.state.value.tripHistoryCacheOwner(
                            environment = environmentName,
                            requestedSession = session,
                        )
                    },
                ),
                batteryRepository = NetworkBatteryRepository(client),
                vehicleLocationRepository = NetworkVehicleLocationRepository(client),
                vehicleSettingsRepository = NetworkVehicleSettingsRepository(
                    client = client,
                    cache = ConfirmedVehicleSettingsCache(
                        directory = File(
                            application.noBackupFilesDir,
                            "tesla-vehicle-settings",
                        ),
                        environment = environmentName,
                        profileSlot = teslaProfileSlot,
                        installationKeyId = teslaInstallationCredential.keyId,
                        activePhoneOwner = {
                            activeHistoryPhoneOwner(
                                retired = teslaProfileRetired,
                                application = application,
                                environmentName = environmentName,
                                profileSlot = teslaProfileSlot,
                                account = phoneAccount,
                            )
                        },
                        phoneSessionGeneration = {
                            phoneAccount.value.repository.state.value.sessionGeneration
                        },
                    ),
                    verifiedOwner = {
                        (accountRepository.state.value as? AccountRepositoryState.Ready)
                            ?.let { ready -> ready.vehicleSettingsOwner(environmentName) }
                    },
                    canShowUnverifiedSettings = { onlyCachedVin ->
                        accountRepository.state.value.canShowUnverifiedVehicleSettings(onlyCachedVin)
                    },
                ),
                vehicleWrapSubmissionRepository = NetworkVehicleWrapSubmissionRepository(
                    configuredCoreClient,
                ),
                notificationPreferencesRepository = NetworkPushNotificationPreferencesRepository(
                    client = client,
                    deviceId = teslaInstallationCredential.keyId,
                ),
                appConfigRepository = appConfigRepository,
                realtimeClient = client,
                mediaClient = SignedCoreApiClient(
                    environment = environment,
                    signer = signer,
                    transport = LegalConsentHttpTransport(
                        context = application,
                        delegate = UrlConnectionHttpTransport(
                            connectTimeoutMillis = 6_000,
                            readTimeoutMillis = 18_000,
                        ),
                    ),
                    extraFields = mapOf("X-Device-ID" to installationCredential.keyId),
                ),
                environmentName = environmentName,
                teslaProfileSlot = teslaProfileSlot,
                dashboardMediaCache = DashboardTeslaMediaCache(
                    context = application,
                    environment = environmentName,
                    profileSlot = teslaProfileSlot,
                    installationKeyId = teslaInstallationCredential.keyId,
                ),
                retireTeslaRequests = {
                    teslaProfileRetired.set(true)
                    membershipCache.retire()
                },
                bleStrategyRepository = NetworkVehicleBleStrategyRepository(
                    context = application,
                    client = SignedCoreApiClient(
                        environment = environment,
                        signer = signer,
                        transport = LegalConsentHttpTransport(
                            context = application,
                            delegate = UrlConnectionHttpTransport(
                                connectTimeoutMillis = 4_000,
                                readTimeoutMillis = 4_000,
                            ),
                        ),
                        appSigningSecret = TeslaHomeRealtime.APP_SIGNING_SECRET,
                    ),
                ),
                chargingReferenceTariffRepository = NetworkChargingReferenceTariffRepository(
                    configuredCoreClient,
                    installationCredential.publicIdentity(),
                ),
                confirmedVinMembershipCache = membershipCache,
                liveThemeDataRepository = liveThemeDataRepository,
            )
        }.getOrElse {
            // Without the device keys only local features stay available.
            MainAppDependencies(
                accountRepository = UnavailableTeslaAccountRepository("device_key_initialization_failed"),
                navigationRepository = UnavailableTeslaNavigationRepository("device_key_initialization_failed"),
                addressSearchRepository = addressSearch(
                    application = application,
                    locationRepository = locationRepository,
                    remoteRepository = UnavailableAddressSearchRepository("device_key_initialization_failed"),
                ),
                addressSearchHistoryStore = historyStore,
                locationRepository = locationRepository,
                navigationLauncher = navigationLauncher,
                oauthCoordinator = null,
                oauthInitializationFailureMessage =
                    "设备安全密钥初始化失败，请重新启动 App 后重试。",
                browserLauncher = browserLauncher,
                commandRepository = null,
                membershipRepository = null,
                chargingHistoryRepository = null,
                tripHistoryRepository = null,
                batteryRepository = null,
                vehicleLocationRepository = null,
                vehicleSettingsRepository = null,
                vehicleWrapSubmissionRepository = null,
                notificationPreferencesRepository = null,
                appConfigRepository = appConfigRepository,
                realtimeClient = null,
                mediaClient = null,
                environmentName = environmentName,
                teslaProfileSlot = teslaProfileSlot,
            )
        }
    }

    /**
     * Shared by both branches of create, so local regional search is wrapped the same way whether
     * the remote source is signed or unavailable. Consent and location availability are lambdas,
     * so they are re-checked on each use.
     */
    private fun addressSearch(
        application: Application,
        locationRepository: AndroidLocationRepository,
        remoteRepository: AddressSearchRepository,
    ): RegionalAddressSearchRepository = RegionalAddressSearchRepository(
        context = application,
        signed = remoteRepository,
        processingAllowed = {
            AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy()
        },
        locationAllowed = {
            locationRepository.availability() == LocationAvailability.AVAILABLE
        },
    )

    /**
     * Rechecks the active slot on every call, so a slot switch written by other code cancels
     * requests even before retireTeslaProfile runs. For example, with a graph built for slot A
     * after the stored active slot becomes B, every guarded request throws.
     */
    private fun ensureActiveProfile(
        retired: AtomicBoolean,
        application: Application,
        profileSlot: String,
    ) {
        if (retired.get() || TeslaAuthorizationProfiles.activeSlot(application) != profileSlot) {
            throw CancellationException("tesla_profile_changed")
        }
    }

    /**
     * Gates the membership, trip history and vehicle settings disk caches. It returns the phone
     * owner only while this graph is not retired, the policy is accepted, the selected environment
     * still matches the one captured at creation, and the slot is active for the current phone
     * user. Otherwise it returns null.
     */
    private fun activeHistoryPhoneOwner(
        retired: AtomicBoolean,
        application: Application,
        environmentName: String,
        profileSlot: String,
        account: Lazy<PhoneAccountRuntime>,
    ): TripHistoryPhoneOwner? {
        // Read before the checks, which also forces the lazy phone account on first call.
        val userId = account.value.sessionUserId()
        // Switching servers without rebuilding the graph fails the environment comparison, so
        // caches stop serving entries written under the old environment.
        if (retired.get() ||
            !AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy() ||
            ApiServerSelection.environmentName(application) != environmentName ||
            !TeslaAuthorizationProfiles.directory(application).isActiveSlot(userId, profileSlot)
        ) {
            return null
        }
        return TripHistoryPhoneOwner(userId)
    }
}
