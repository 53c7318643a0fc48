/*
 * Keeps per-kind push-notification preference state for one selected owner and syncs it with the
 * server through the API executor. Each read or write first marks its entry loading or saving
 * under a lock and captures the current owner revision. It then runs the HTTP call outside the
 * lock and writes the outcome back only if the revision is unchanged. Selecting a different owner
 * resets the state and bumps the revision, so late responses for the old owner are dropped.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.network.ApiEndpoint
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.PushNotificationPreferenceJsonCodec
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class NetworkPushNotificationPreferencesRepository(
    private val client: TeslaApiExecutor,
    deviceId: String,
) : PushNotificationPreferencesRepository {
    private val mutableState = MutableStateFlow(PushNotificationPreferencesState())
    private val deviceId = deviceId
    /**
     * Guards every read-modify-write of mutableState together with ownerRevision, so a request's
     * begin and finish see a consistent pair.
     */
    private val stateLock = Any()

    // Bumped on every owner change so responses started for a previous owner are discarded.
    private var ownerRevision = 0L

    override val state: StateFlow<PushNotificationPreferencesState> = mutableState.asStateFlow()

    init {
        // An id that fails the pattern makes construction throw IllegalArgumentException.
        require(DEVICE_ID.matches(deviceId)) { "invalid device id" }
    }

    override fun selectOwner(owner: PushNotificationPreferencesOwner?) {
        synchronized(stateLock) {
            // Reselecting the same owner keeps the revision, so in-flight requests for that owner
            // still land.
            if (mutableState.value.owner == owner) return
            ownerRevision += 1L
            mutableState.value = PushNotificationPreferencesState(owner = owner)
        }
    }

    override suspend fun refresh(owner: PushNotificationPreferencesOwner) {
        // Reads every kind concurrently and returns only after all of them finish; ordinary
        // failures are recorded in state rather than thrown.
        coroutineScope {
            PushNotificationPreferenceKind.entries.forEach { kind ->
                launch { requestPreference(owner = owner, kind = kind, enabled = null) }
            }
        }
    }

    override suspend fun update(
        owner: PushNotificationPreferencesOwner,
        kind: PushNotificationPreferenceKind,
        enabled: Boolean,
    ): Boolean? = requestPreference(owner = owner, kind = kind, enabled = enabled)

    internal suspend fun requestPreference(
        owner: PushNotificationPreferencesOwner?,
        kind: PushNotificationPreferenceKind,
        enabled: Boolean?,
    ): Boolean? {
        // A null revision means the request was refused (owner mismatch, entry busy, or write not
        // allowed), so nothing is sent.
        val revision = beginRequest(owner = owner, kind = kind, requestedEnabled = enabled) ?: return null
        val result = executePreferenceRequest(kind = kind, enabled = enabled)
        val thrown = result.exceptionOrNull()
        val value = result.getOrNull()
        // The transform runs only while the owner revision still matches the one captured at
        // begin.
        val completed = finishRequest(revision = revision, kind = kind) { entry ->
            val safeReason = thrown?.takeUnless { it is CancellationException }?.pushPreferenceSafeReason()
            entry.copy(
                confirmedEnabled = if (safeReason.deniesVehicleSettingsAccess()) null else value ?: entry.confirmedEnabled,
                requestedEnabled = null,
                loading = false,
                saving = false,
                readFailed = if (enabled == null && thrown !is CancellationException) safeReason != null else entry.readFailed,
                errorCode = safeReason,
            )
        }
        // Cancellation is rethrown only after the entry's loading or saving flag has been cleared.
        return if (thrown is CancellationException) throw thrown else if (completed) value else null
    }

    private suspend fun executePreferenceRequest(
        kind: PushNotificationPreferenceKind,
        enabled: Boolean?,
    ): Result<Boolean> = runCatching {
        // A write of true sends {"enabled":true}; a read sends an empty object.
        val body = enabled?.let { """{"enabled":$it}""" } ?: "{}"
        val response = client.execute(
            endpoint = kind.endpoint(),
            query = mapOf("device_id" to deviceId),
            body = body,
        )
        // For example, a 404 response becomes reason "http_404".
        if (response.statusCode !in 200..299) {
            throw PushNotificationPreferenceException("http_${response.statusCode}")
        }
        when (val decoded = PushNotificationPreferenceJsonCodec.decode(response.bodyUtf8)) {
            is JsonDecodeResult.Success -> decoded.value.enabled
            is JsonDecodeResult.Failure -> {
                // Null parts are skipped, so a failure with only a reasonCode R yields "decode_R".
                val reason = listOfNotNull("decode", decoded.reasonCode, decoded.serverReason).joinToString("_")
                throw PushNotificationPreferenceException(reason)
            }
        }
    }

    private fun beginRequest(
        owner: PushNotificationPreferencesOwner?,
        kind: PushNotificationPreferenceKind,
        requestedEnabled: Boolean?,
    ): Long? {
        synchronized(stateLock) {
            val snapshot = mutableState.value
            // Refuses requests for an owner that is no longer selected.
            if (snapshot.owner != owner) return null
            val current = snapshot[kind]
            // At most one request per kind is in flight at a time.
            if (current.loading || current.saving) return null
            // A write needs a successfully read value first, so a toggle never starts from unknown
            // state.
            if (requestedEnabled != null && (current.confirmedEnabled == null || current.readFailed)) return null
            updateEntry(kind) {
                it.copy(
                    requestedEnabled = requestedEnabled,
                    loading = requestedEnabled == null,
                    saving = requestedEnabled != null,
                    errorCode = null,
                )
            }
            // The caller passes this revision back to finishRequest.
            return ownerRevision
        }
    }

    private fun finishRequest(
        revision: Long,
        kind: PushNotificationPreferenceKind,
        transform: (PushNotificationPreferenceEntry) -> PushNotificationPreferenceEntry,
    ): Boolean = synchronized(stateLock) {
        // A different revision means the owner changed meanwhile, so the result is dropped and the
        // caller gets null.
        if (ownerRevision != revision) {
            false
        } else {
            updateEntry(kind, transform)
            true
        }
    }

    private fun updateEntry(
        kind: PushNotificationPreferenceKind,
        transform: (PushNotificationPreferenceEntry) -> PushNotificationPreferenceEntry,
    ) {
        val snapshot = mutableState.value
        // Replaces only this kind's entry and publishes a new state object, so collectors see the
        // change. Callers must hold stateLock.
        mutableState.value = snapshot.copy(entries = snapshot.entries + (kind to transform(snapshot[kind])))
    }

    private fun PushNotificationPreferenceKind.endpoint(): ApiEndpoint = when (this) {
        PushNotificationPreferenceKind.TRIP_FINISHED -> TeslaEndpoints.tripPushPreferences
        PushNotificationPreferenceKind.CHARGING_STATUS -> TeslaEndpoints.chargingPushPreferences
    }

    private companion object {
        /**
         * Allows 16 to 128 characters from letters, digits, dot, underscore, colon and hyphen.
         */
        val DEVICE_ID = Regex("^[A-Za-z0-9._:-]{16,128}$")
    }
}

/**
 * Turns any failure into a short reason code stored as errorCode; unknown exception types fall
 * back to "network_failure".
 */
internal fun Throwable.pushPreferenceSafeReason(): String = when (this) {
    is PushNotificationPreferenceException -> reasonCode
    is IllegalArgumentException -> "invalid_request"
    else -> "network_failure"
}
