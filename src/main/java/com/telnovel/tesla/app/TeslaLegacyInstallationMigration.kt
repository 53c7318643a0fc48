/*
 * Decides whether an installation credential already on the device can be adopted into a profile
 * slot of the authorization directory, and copies the home-vehicle startup data into that slot.
 * prepareLegacyTeslaInstallation records the environment, session owner, session generation and
 * directory revision at the start. After each suspension point it rechecks them through
 * isLegacyInstallationCurrent, so a session or directory change during the work cancels adoption.
 * A slot is adopted offline from a cached authorization when no one is signed in and no slots
 * exist. Otherwise it is adopted after a signed network refresh whose account passes
 * canKeepLegacyTeslaInstallation and, for a signed-in owner, legacyTeslaOwnershipMatches.
 */
package com.telnovel.tesla.app

import android.app.Application
import android.content.Context
import com.telnovel.tesla.data.NetworkTeslaAccountRepository
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.network.AndroidInstallationCredentialStore
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Returns true after a cached adoption, or the refreshed state's brand-upgrade authorization after
 * an online adoption. It returns null when nothing is adopted, the recorded values are stale, or a
 * non-cancellation exception is thrown.
 */
internal suspend fun prepareLegacyTeslaInstallation(
    application: Application,
    offline: Boolean
): Boolean? {
    val environment = ApiServerSelection.environmentName(application)
    val coreBaseUrl = ApiServerSelection.coreBaseUrl(application)
    val teslaBaseUrl = ApiServerSelection.teslaBaseUrl(application)
    val directory = TeslaAuthorizationProfiles.directory(application)
    val runtime = PhoneAccountRuntime.current(application)
    val owner = runtime.sessionUserId()
    // These recorded values are compared again by isLegacyInstallationCurrent; any difference
    // means another session or directory change happened in between.
    val generation = runtime.repository.state.value.sessionGeneration
    val revision = directory.revision.value
    if (!directory.canAdoptLegacy(owner)) return null
    return try {
        val credential = AndroidInstallationCredentialStore(environment).existing()
        // With no credential there is nothing to adopt, so the check is closed with the recorded
        // revision, but only while nothing has changed.
        if (credential == null) {
            currentCoroutineContext().ensureActive()
            if (isLegacyInstallationCurrent(environment, application, runtime, owner, generation, directory, revision)) {
                directory.closeLegacyCheck(revision)
            }
            return null
        }
        val legacy = HomeVehicleEntryStartupStore(application, environment)
        // This offline path needs no owner, no allocated slots and a cached authorization of true;
        // it adopts a slot for a null owner and copies the presentation data into it.
        if (owner == null && !directory.hasAllocatedSlots() && legacy.cachedBrandUpgradeAuthorization() == true) {
            currentCoroutineContext().ensureActive()
            if (!isLegacyInstallationCurrent(environment, application, runtime, owner, generation, directory, revision)) return null
            val slot = directory.adoptLegacy(null, revision) ?: return null
            copyLegacyHomeVehiclePresentation(application, environment, slot, legacy)
            return true
        }
        // Every remaining path needs a network refresh, so offline mode ends here.
        if (offline) return null
        val client = SignedTeslaApiClient(
            environment = ApiEnvironment(coreBaseUrl, teslaBaseUrl),
            signer = AndroidInstallationRequestSigner(credential),
            transport = LegalConsentHttpTransport(application, UrlConnectionHttpTransport(1800, 1800)),
            appSigningSecret = TeslaHomeRealtime.APP_SIGNING_SECRET
        )
        // Any refresh result other than Ready yields null.
        val state = NetworkTeslaAccountRepository(client, credential.publicIdentity()).refresh() as? AccountRepositoryState.Ready ?: return null
        currentCoroutineContext().ensureActive()
        if (!isLegacyInstallationCurrent(environment, application, runtime, owner, generation, directory, revision)) {
            return null
        }
        val account = state.value.account
        // Only a disconnected account closes the check; the other rejections below return null and
        // leave it open.
        if (account.status == AccountStatus.DISCONNECTED) {
            directory.closeLegacyCheck(revision)
            return null
        }
        if (!account.canKeepLegacyTeslaInstallation()) return null
        // For a signed-in owner, the account's membership user must be the owner or one of the
        // owner's linked profiles; a missing membership id returns null.
        if (
            owner != null &&
            !legacyTeslaOwnershipMatches(
                owner,
                account.membershipUserId ?: return null
            ) { runtime.repository.teslaProfiles(owner) }
        ) {
            return null
        }
        // Checked again because the ownership lookup may have suspended.
        currentCoroutineContext().ensureActive()
        if (!isLegacyInstallationCurrent(environment, application, runtime, owner, generation, directory, revision)) {
            return null
        }
        val slot = directory.adoptLegacy(owner, revision) ?: return null
        // Only a signed-in owner gets the refreshed state recorded against the new slot.
        if (owner != null) directory.record(owner, slot, state.value)
        state.teslaBrandUpgradeAuthorization()
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Exception) {
        null
    }
}

// True while the environment, session and profile directory are unchanged since the check began.
private fun isLegacyInstallationCurrent(
    environment: String,
    application: Application,
    runtime: PhoneAccountRuntime,
    owner: String?,
    generation: Long,
    directory: TeslaAuthorizationProfileDirectory,
    revision: Long
): Boolean = environment == ApiServerSelection.environmentName(application) &&
    runtime.sessionUserId() == owner &&
    runtime.repository.state.value.sessionGeneration == generation &&
    directory.revision.value == revision

/**
 * Copies the environment-wide entry and selection stores into stores scoped to the slot for the
 * same environment.
 */
internal fun copyLegacyHomeVehiclePresentation(
    context: Context,
    environment: String,
    slot: String,
    legacyEntry: HomeVehicleEntryStartupStore
) {
    // The entry is copied only when the read returns non-null; the selection below is written
    // without that check.
    legacyEntry.read()?.let { HomeVehicleEntryStartupStore(context, environment, slot).update(true, it) }
    val legacySelection = HomeVehicleStartupSelectionStore(context, environment).read()
    HomeVehicleStartupSelectionStore(context, environment, slot).update(true, legacySelection)
}

/**
 * True only for connected or reauthorization-needed accounts without pending device authorization
 * and with a non-blank issuer and subject.
 */
internal fun AccountSnapshot.canKeepLegacyTeslaInstallation(): Boolean =
    (status == AccountStatus.CONNECTED || status == AccountStatus.NEEDS_REAUTHORIZATION) &&
        !requiresDeviceAuthorization &&
        !teslaIssuer.isNullOrBlank() &&
        !teslaSubject.isNullOrBlank()

/**
 * linked is called only when the id differs from owner. Example: owner "a", id "b", linked
 * returning ["b"] gives true.
 */
internal suspend fun legacyTeslaOwnershipMatches(
    owner: String,
    teslaUserId: String,
    linked: suspend () -> List<String>
): Boolean = teslaUserId == owner || linked().any { it == teslaUserId }
