/*
 * Keeps one runtime per selected core server, owning a phone account repository whose remote calls
 * are signed with this installation's key. A Tesla profile can be attached later through
 * attachTeslaProfile, and each time the repository asks for account identity it rereads that
 * profile to decide whether Tesla issuer, subject, membership and profile slot go into the
 * context. The remote client factory then uses that context to pick a profile-scoped signer and a
 * binding target. Login controllers are cached per binding flag, and both cancel paths stop the
 * Apple browser, the controllers and pending repository work.
 */
package com.telnovel.tesla.app

import android.content.Context

import com.telnovel.tesla.data.NetworkPhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountContext
import com.telnovel.tesla.data.PhoneAccountRepository
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.network.AndroidInstallationCredentialStore
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.PhoneAccountProvider
import com.telnovel.tesla.network.PhoneAccountRemoteClient
import com.telnovel.tesla.network.PhoneAccountSignedClient
import com.telnovel.tesla.network.TeslaBindingTarget
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity

import java.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

internal class PhoneAccountRuntime(context: Context) {
    /**
     * Pairs a profile slot with the live account state that decides whether its Tesla data is
     * usable.
     */
    private data class TeslaProfileSource(
        val slot: String,
        val account: StateFlow<AccountRepositoryState>
    )

    private val application = context.applicationContext
    /**
     * The core URL is read once here, so this history stays tied to the server selected when the
     * runtime was built.
     */
    private val welcomeBenefitHistory = PhoneWelcomeBenefitHistory(
        context = application,
        coreBaseUrl = ApiServerSelection.coreBaseUrl(application)
    )
    /**
     * Stays null until attachTeslaProfile runs, and a later attach replaces the earlier source.
     */
    private val teslaProfile = MutableStateFlow<TeslaProfileSource?>(null)
    /**
     * flatMapLatest drops the old account flow when the source is replaced, and a null source
     * gives a single NotLoaded. combine emits only after both inputs have a value; the values are
     * thrown away, so collectors only learn that something changed.
     */
    val dashboardTeslaProfileChanges: Flow<Unit> = combine(
        teslaProfile.flatMapLatest { source ->
            source?.account ?: flowOf(AccountRepositoryState.NotLoaded)
        },
        TeslaAuthorizationProfiles.directory(application).revision
    ) { _, _ -> Unit }
    val appleBrowser = PhoneAppleBrowser()
    val repository: PhoneAccountRepository

    fun sessionUserId(): String? = activeSessionUserId()

    fun smsSessionUserId(): String? = activeSessionUserId(PhoneAccountProvider.SMS)

    /**
     * A session whose expiry is null, or one second in the past, gives null even if loggedIn is
     * true. A given provider must also match.
     */
    private fun activeSessionUserId(provider: PhoneAccountProvider? = null): String? {
        val current = repository.state.value
        val expiresAt = current.expiresAt
        return current.takeIf {
            it.loggedIn &&
                expiresAt != null &&
                expiresAt.isAfter(Instant.now()) &&
                (provider == null || it.provider == provider)
        }?.userId
    }

    fun hasCompletedWelcomeBenefitLogin(): Boolean = welcomeBenefitHistory.completed

    /**
     * Returns true, meaning no restriction, when no profile is attached or its account is not
     * connected, needs device authorization or has a blank membership id. Otherwise the owner must
     * equal the membership or match the active profile in the directory.
     */
    fun matchesTeslaDashboardOwner(owner: String): Boolean {
        val source = teslaProfile.value ?: return true
        val membership = source.account.value.accountSnapshotOrNull()
            ?.account
            ?.takeIf {
                it.status == com.telnovel.tesla.model.AccountStatus.CONNECTED &&
                    !it.requiresDeviceAuthorization
            }
            ?.membershipUserId
            ?.takeIf { it.isNotBlank() }
            ?: return true
        return owner == membership ||
            TeslaAuthorizationProfiles.directory(application)
                .matchesActiveProfile(owner, source.slot, membership)
    }

    /**
     * Holds at most two controllers, keyed by the binding flag. The map itself has no locking.
     */
    private val controllers = mutableMapOf<Boolean, PhoneLoginController>()

    fun controller(binding: Boolean): PhoneLoginController =
        controllers.getOrPut(binding) {
            // The string joins the current core URL and the installation key id with a pipe.
            PhoneLoginController { ApiServerSelection.coreBaseUrl(application) + "|" + AndroidInstallationCredentialStore(ApiServerSelection.environmentName(application)).getOrCreate().keyId }
        }

    /**
     * Affects only this instance, while the companion's cancelPendingLogins covers every instance.
     */
    fun cancelPendingLoginFlows() {
        appleBrowser.cancel()
        controllers.values.forEach(PhoneLoginController::cancelAuthorization)
        repository.invalidatePending()
    }

    init {
        // Called by the repository with the context it was given. If the stored installation key
        // has changed since then, check throws IllegalStateException. A binding target exists only
        // when a profile signer exists and both a membership id and a non-blank generation are
        // present. Otherwise Tesla requests fall back to the installation signer.
        val remoteClientFactory: (PhoneAccountContext) -> PhoneAccountRemoteClient = { account ->
            val environmentName = ApiServerSelection.environmentName(application)
            val credential = AndroidInstallationCredentialStore(environmentName).getOrCreate()
            // The session was created for a different installation key.
            check(credential.keyId == account.installationKeyId) { "phone_account_changed" }
            val profileSigner = account.teslaProfileSlot?.let { slot ->
                val scope = TeslaAuthorizationProfiles.storageScope(application, slot)
                val store = AndroidInstallationCredentialStore(environmentName, scope)
                AndroidInstallationRequestSigner(store.getOrCreate())
            }
            val binding = account.teslaMembershipUserId
                ?.takeIf { profileSigner != null }
                ?.let { membership ->
                account.teslaAuthorizationGeneration
                    ?.takeIf(String::isNotBlank)
                    ?.let { generation -> TeslaBindingTarget(membership, generation) }
            }
            val signer = AndroidInstallationRequestSigner(credential)
            PhoneAccountSignedClient(
                environment = ApiEnvironment(
                    coreBaseUrl = account.coreBaseUrl,
                    teslaBaseUrl = account.teslaBaseUrl
                ),
                signer = signer,
                transport = LegalConsentHttpTransport(
                    context = application,
                    delegate = UrlConnectionHttpTransport(
                        readTimeoutMillis = 25_000,
                        followRedirects = false,
                        maximumResponseBytes = 262_144
                    )
                ),
                installationIdentity = credential.publicIdentity(),
                appSigningSecret = TeslaHomeRealtime.APP_SIGNING_SECRET,
                selectedVehicleBrand = { VehicleBrandRuntime.repository(application).selection.value?.brand },
                teslaSigner = profileSigner ?: signer,
                teslaBindingTarget = binding
            )
        }
        // Rebuilt on every call from the current profile. With issuer a, subject b and no
        // generation, teslaIdentity is a|b|. The profile slot is set only when the Tesla account
        // passes every check, so a connected account with a blank subject sends no Tesla fields at
        // all.
        val accountIdentity: () -> PhoneAccountContext = {
            val profile = teslaProfile.value
            val teslaAccount = profile
                ?.let { it.account.value.accountSnapshotOrNull()?.account }
                .takeIf { account ->
                    profile != null &&
                        account?.status == com.telnovel.tesla.model.AccountStatus.CONNECTED &&
                        !account.requiresDeviceAuthorization &&
                        account.teslaIssuer?.isNotBlank() == true &&
                        account.teslaSubject?.isNotBlank() == true
                }
            PhoneAccountContext(
                coreBaseUrl = ApiServerSelection.coreBaseUrl(application),
                teslaBaseUrl = ApiServerSelection.teslaBaseUrl(application),
                installationKeyId = AndroidInstallationCredentialStore(
                    ApiServerSelection.environmentName(application)
                ).getOrCreate().keyId,
                teslaIdentity = teslaAccount?.let {
                    "${it.teslaIssuer}|${it.teslaSubject}|${it.authorizationGeneration.orEmpty()}"
                },
                teslaMembershipUserId = teslaAccount?.membershipUserId,
                teslaAuthorizationGeneration = teslaAccount?.authorizationGeneration,
                teslaProfileSlot = teslaAccount.takeIf { profile != null }?.let { profile?.slot }
            )
        }
        // Each saved session also marks the welcome benefit as completed through onSessionSaved.
        repository = NetworkPhoneAccountRepository(
            remote = remoteClientFactory,
            store = PhoneAccountEncryptedSessionStore(
                context = application,
                onSessionSaved = welcomeBenefitHistory::complete
            ),
            context = accountIdentity
        )
        // A phone already bound in restored state counts as a completed welcome login too.
        if (repository.state.value.hasBoundPhone) {
            welcomeBenefitHistory.complete()
        }
    }

    companion object {
        /**
         * Keyed by core base URL, so switching servers creates a new runtime and keeps the old
         * ones. The old ones are still reached by cancelPendingLogins.
         */
        private val instances = mutableMapOf<String, PhoneAccountRuntime>()

        @Synchronized
        fun current(context: Context): PhoneAccountRuntime {
            val application = context.applicationContext
            val serverUrl = ApiServerSelection.coreBaseUrl(application)
            return instances.getOrPut(serverUrl) {
                PhoneAccountRuntime(context.applicationContext)
            }
        }

        @Synchronized
        fun attachTeslaProfile(
            context: Context,
            profileSlot: String,
            account: StateFlow<AccountRepositoryState>
        ) {
            // Attaches only to the runtime for the server selected now.
            current(context).teslaProfile.value = TeslaProfileSource(profileSlot, account)
        }

        @Synchronized
        fun cancelPendingLogins(
            closeForms: Boolean = false,
            allowAppleBrowserPause: Boolean = false
        ) {
            instances.values.forEach {
                // When the launch pause is consumed, this instance is skipped entirely: its
                // browser, controllers and pending repository work are all left alone.
                if (allowAppleBrowserPause && it.appleBrowser.consumeLaunchPause()) return@forEach
                it.appleBrowser.cancel()
                it.controllers.values.forEach { controller ->
                    if (closeForms) {
                        // closeForms closes the controllers instead of only cancelling their
                        // authorization.
                        controller.close()
                    } else {
                        controller.cancelAuthorization()
                    }
                }
                // Pending repository work is invalidated in both modes.
                it.repository.invalidatePending()
            }
        }
    }
}
