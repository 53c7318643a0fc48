/*
 * Connects the phone app to paired Wear OS watches through the Wearable message and channel APIs.
 * Watches send requests on one path and get replies on a per-message path, and the phone pushes
 * empty refresh pings and vehicle refresh hints back to them. Listener work runs on a scope bound
 * to Dispatchers.Main.immediate, which touches the challenge, replay and bound-watch maps.
 * Requests pass through onMessage, then handle, then either request for server calls or sendImage
 * for photo transfer. owner() takes a snapshot of the authorized account, and code compares it
 * again after each suspension to reject work whose parent account changed in the meantime. close()
 * unregisters every listener and cancels the scope.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.telnovel.tesla.data.SharedPreferencesLocalSettingsRepository
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.network.ApiEndpoint
import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import com.telnovel.tesla.network.WearVehicleProtocol
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watch traffic is gated on stillCurrent, the AUTHORIZE reply depends on whether openAuthorization
 * returns true, and vehicleChanges drives the refresh-hint loop started in init.
 */
internal class WearPhoneCompanion(
    private val activity: Activity,
    private val graph: MainAppDependencies,
    private val stillCurrent: () -> Boolean,
    vehicleChanges: Flow<VehicleChange>,
    private val openAuthorization: () -> Boolean,
) : AutoCloseable {
    /**
     * sendVehicleRefreshHint compares every field against the current owner, and a hint goes out
     * only when all of them match.
     */
    data class VehicleChange(
        val session: SessionKey,
        val issuer: String,
        val generation: String,
    )

    /**
     * Identifies the phone account a watch was bound under, and data-class equality is what
     * detects a parent change.
     */
    internal data class Authorization(
        val environment: String,
        val profile: String,
        val issuer: String?,
        val account: String,
        val generation: String,
    )

    /**
     * The snapshot returned by owner(), which is compared with == after suspensions, so a change
     * of selected VIN also counts as a changed owner.
     */
    internal data class Owner(
        val authorization: Authorization,
        val vin: String?,
    )

    /**
     * A challenge handed to one node, and a PROOF must come from the same node with the same owner
     * before expires, which is epoch milliseconds.
     */
    private data class Pending(
        val node: String,
        val owner: Owner,
        val expires: Long,
    )

    internal data class BoundWatch(
        val authorization: Authorization,
        val binding: WearVehicleProtocol.Binding,
    )

    /**
     * A replay-cache entry in which bytes tells a true duplicate from a conflicting reuse of an
     * id, and response lets a duplicate that arrives mid-flight await the first result.
     */
    private data class Seen(
        val bytes: ByteArray,
        val expires: Long,
        val owner: Owner?,
        val response: CompletableDeferred<JSONObject>,
    )

    internal val app = activity.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val messageClient = Wearable.getMessageClient(app)
    private val preferences = app.getSharedPreferences("maodou_android_settings", Context.MODE_PRIVATE)
    private val photos = WearCompanionPhotos(activity)
    /**
     * Keyed by challenge id and capped at 32 in handle.
     */
    private val challenges = mutableMapOf<String, Pending>()
    /**
     * Keyed by (node id, message id), capped at 128 entries and pruned by expiry on every incoming
     * message.
     */
    private val messages = LinkedHashMap<Pair<String, String>, Seen>()
    /**
     * Keyed by node id, and only entries whose authorization matches the current owner survive
     * sendVehicleRefreshHint.
     */
    internal val boundWatches = mutableMapOf<String, BoundWatch>()
    /**
     * Set once by close(), and owner(), onMessage and the addListener callback read it to stop
     * work after shutdown.
     */
    private var closed = false
    var homeSettingsCleanup: (() -> Unit)? = null
    /**
     * Only these three preference keys cause watches to be pinged.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "page_background_option" || key == "language_tag" || key == "speed_unit") {
            notifyWatch()
        }
    }
    /**
     * Messages on any other path are ignored, and each request runs in its own coroutine, so
     * several can be in flight at once.
     */
    private val listener = MessageClient.OnMessageReceivedListener { event ->
        if (event.path == "/maodou/watch/request") scope.launch { onMessage(event.sourceNodeId, event.data) }
    }

    init {
        // Registration completes asynchronously, so a close() that ran first is undone here by
        // removing the listener again.
        messageClient.addListener(listener).addOnSuccessListener {
            if (closed) messageClient.removeListener(listener) else notifyWatch()
        }
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        // Any account state emission pings the watches, and collectLatest drops a ping still
        // pending when a newer state arrives.
        scope.launch {
            graph.accountRepository.state.collectLatest {
                notifyWatch()
            }
        }
        scope.launch { Vehicle3DAppearanceStore.revision.collectLatest { notifyWatch() } }
        scope.launch { PageBackgroundChangeBus.generation.collectLatest { notifyWatch() } }
        // Example: changes A, B and C arrive within 400 ms, the loop takes A, the conflated
        // channel keeps only C, and one hint is sent for C.
        scope.launch {
            // Bursts of vehicle changes collapse into a single hint for the latest one.
            val refreshChanges = Channel<VehicleChange>(Channel.CONFLATED)
            launch { vehicleChanges.collect { refreshChanges.send(it) } }
            for (first in refreshChanges) {
                delay(400)
                sendVehicleRefreshHint(refreshChanges.tryReceive().getOrNull() ?: first)
            }
        }
    }

    /**
     * Returns null unless the activity is current, the policy has been accepted, the brand is
     * Tesla, environment and profile slot match the graph, and the account is Ready, connected and
     * idle. The subject prefers teslaSubject over membershipUserId, and a missing generation also
     * yields null.
     */
    internal fun owner(): Owner? {
        if (closed || !stillCurrent()) return null
        if (!AndroidLegalConsentStore(app).hasAcceptedCurrentPolicy()) return null
        if (VehicleBrandRuntime.repository(app).selection.value?.isTesla != true) return null
        if (ApiServerSelection.environmentName(app) != graph.environmentName) return null
        if (TeslaAuthorizationProfiles.activeSlot(app) != graph.teslaProfileSlot) return null
        val state = graph.accountRepository.state.value as? AccountRepositoryState.Ready ?: return null
        if (state.disconnecting || state.switchingVin != null) return null
        val account = state.value.account
        if (account.status != AccountStatus.CONNECTED || account.requiresDeviceAuthorization) return null
        val subject = account.teslaSubject ?: account.membershipUserId ?: return null
        val generation = account.authorizationGeneration ?: return null
        val authorization = Authorization(
            graph.environmentName,
            graph.teslaProfileSlot,
            account.teslaIssuer,
            subject,
            generation,
        )
        return Owner(authorization, account.selectedVin)
    }

    /**
     * Only reachable nodes that advertise the companion capability and are nearby count, and
     * onMessage uses the same list to accept a sender.
     */
    private suspend fun watchNodes() = Wearable.getCapabilityClient(app)
        .getCapability("maodou_wear_companion_v1", CapabilityClient.FILTER_REACHABLE)
        .await().nodes.filter(Node::isNearby)

    fun notifyWatch() {
        scope.launch {
            try {
                if (!stillCurrent()) return@launch
                watchNodes().forEach { node ->
                    messageClient.sendMessage(node.id, "/maodou/watch/refresh", ByteArray(0)).await()
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that scope.cancel() in close() is not swallowed by
                // the catch-all below.
                throw cancelled
            } catch (ignored: Exception) {
                // Watches that cannot be reached simply miss this refresh.
            }
        }
    }

    /**
     * Sends a hint only when the change describes exactly the current owner and a valid VIN, and
     * only to nodes bound under that authorization.
     */
    private suspend fun sendVehicleRefreshHint(change: VehicleChange) {
        val startOwner = owner() ?: return
        val authorization = startOwner.authorization
        val vin = startOwner.vin?.takeIf(WearVehicleProtocol::validVin) ?: return
        if (
            vin != change.session.vin ||
            authorization.environment != change.session.environment ||
            authorization.account != change.session.accountSubject ||
            authorization.issuer != change.issuer ||
            authorization.generation != change.generation
        ) return
        boundWatches.entries.removeAll { it.value.authorization != authorization }
        if (boundWatches.isEmpty()) return
        try {
            for (node in watchNodes()) {
                val binding = boundWatches[node.id] ?: continue
                if (binding.authorization != authorization) continue
                // watchNodes suspended, so the owner is checked again for each node, and the whole
                // send stops if it changed.
                if (owner() != startOwner) return
                val hint = WearVehicleProtocol.VehicleRefreshHint(
                    binding.binding.id,
                    binding.binding.parent.generation,
                    vin,
                )
                messageClient.sendMessage(node.id, "/maodou/watch/vehicle-refresh", hint.encode())
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (ignored: Exception) {
            // Refresh hints are best effort.
        }
    }

    suspend fun onMessage(node: String, bytes: ByteArray) {
        val now = System.currentTimeMillis()
        // Undecodable or already-expired input (decode is given now) is dropped without a reply.
        val message = WearVehicleProtocol.decode(bytes, now) ?: return
        if (closed || !stillCurrent()) return
        // A failed capability lookup counts as an unknown sender.
        if (!runCatching { watchNodes().any { it.id == node } }.getOrDefault(false)) return
        messages.entries.removeAll { it.value.expires <= now }
        challenges.entries.removeAll { it.value.expires <= now }
        // A repeated message id from the same node gets the first request's response.
        val replayKey = node to message.id
        // A duplicate with different bytes is a conflict. Otherwise it waits for the first
        // request's response, and the owner must match both before and after that wait.
        val response = messages[replayKey]?.let { replay ->
            when {
                !replay.bytes.contentEquals(bytes) -> failure("watch_message_conflict")
                replay.owner != owner() -> failure("watch_parent_changed")
                else -> {
                    val completed = replay.response.await()
                    if (replay.owner == owner()) completed else failure("watch_parent_changed")
                }
            }
        } ?: run {
            // When the cache is full, new ids get no reply at all.
            if (messages.size >= 128) return
            val startOwner = owner()
            val pending = CompletableDeferred<JSONObject>()
            // The entry is stored before handling, so a duplicate arriving during handle() finds
            // it and awaits pending.
            messages[replayKey] = Seen(bytes, message.expiresAt, startOwner, pending)
            val handled = try {
                // Requests are limited to 18 s. TimeoutCancellationException is itself a
                // CancellationException, so it has to be caught before the general cancellation
                // branch.
                withTimeout(18_000) { handle(node, message, startOwner) }
            } catch (timeout: TimeoutCancellationException) {
                failure("phone_context_unavailable")
            } catch (cancelled: CancellationException) {
                // Cancelling pending makes any duplicates waiting on it fail too, instead of
                // hanging.
                pending.cancel(cancelled)
                throw cancelled
            } catch (error: Exception) {
                failure("phone_context_unavailable")
            }
            // AUTHORIZE is exempt because opening authorization can itself change the owner.
            val completed = if (message.action != WearVehicleProtocol.Action.AUTHORIZE && owner() != startOwner) {
                failure("watch_parent_changed")
            } else handled
            pending.complete(completed)
            completed
        }
        // No reply is sent after close, after the activity stops being current, or once the
        // message has expired.
        if (closed || !stillCurrent() || System.currentTimeMillis() >= message.expiresAt) return
        // Failures to send the reply are ignored.
        runCatching {
            messageClient.sendMessage(
                node,
                "/maodou/watch/reply/${message.id}",
                response.toString().toByteArray(Charsets.UTF_8),
            ).await()
        }
    }

    private suspend fun handle(
        node: String,
        message: WearVehicleProtocol.Message,
        startOwner: Owner?,
    ): JSONObject {
        if (message.action == WearVehicleProtocol.Action.AUTHORIZE) {
            return if (stillCurrent() && openAuthorization()) success() else failure("phone_authorization_required")
        }
        // With no owner, a settled account that needs authorization gets
        // phone_authorization_required, and every other state gets phone_context_unavailable.
        startOwner ?: return failure(
            if (
                (graph.accountRepository.state.value as? AccountRepositoryState.Ready)?.let {
                    !it.disconnecting && it.switchingVin == null &&
                        it.value.account.status in setOf(
                            AccountStatus.DISCONNECTED,
                            AccountStatus.AUTHORIZATION_REQUIRED,
                            AccountStatus.NEEDS_REAUTHORIZATION,
                        )
                } == true
            ) "phone_authorization_required" else "phone_context_unavailable",
        )
        // Responses to ACCOUNT, CHALLENGE and PROOF carry this base URL.
        val baseUrl = ApiServerSelection.teslaBaseUrl(app)
        val body = message.body
        return when (message.action) {
            WearVehicleProtocol.Action.ACCOUNT -> {
                val account = request(WearVehicleProtocol.status)
                if (!account.optBoolean("ok")) account else success()
                    .put("base_url", baseUrl)
                    .put("parent_account_id", WearVehicleProtocol.text(account, "parent_account_id"))
                    .put("parent_auth_generation", WearVehicleProtocol.text(account, "parent_auth_generation"))
                    .put("account_status", WearVehicleProtocol.text(account, "account_status"))
            }
            WearVehicleProtocol.Action.CHALLENGE -> {
                // Only Wear OS watches may ask for a challenge, and no more than 32 may be
                // outstanding.
                if (WearVehicleProtocol.text(body, "watch_platform") != "wear_os" || challenges.size >= 32) {
                    failure("watch_binding_body_invalid")
                } else {
                    val response = request(WearVehicleProtocol.challenge, body, message.id)
                    val challengeId = WearVehicleProtocol.text(response, "challenge_id")
                    // A missing expires_at_ms reads as 0, so the stored challenge is already
                    // expired and the PROOF will fail.
                    val expires = response.optLong("expires_at_ms")
                    if (response.optBoolean("ok") && challengeId != null && owner() == startOwner) {
                        challenges[challengeId] = Pending(node, startOwner, expires)
                    }
                    response.put("base_url", baseUrl)
                }
            }
            WearVehicleProtocol.Action.PROOF -> {
                val challengeId = WearVehicleProtocol.text(body, "challenge_id")
                    ?: return failure("watch_binding_body_invalid")
                val pending = challenges[challengeId]
                // An unknown challenge id leaves pending null, so pending?.node differs from node
                // and this branch fails.
                if (pending?.node != node || pending.owner != startOwner || pending.expires <= System.currentTimeMillis()) {
                    return failure("watch_parent_changed")
                }
                val response = request(WearVehicleProtocol.bind, body, message.id)
                if (response.optBoolean("ok")) {
                    // The challenge is used up only on success, so a failed bind can be retried
                    // until it expires.
                    challenges.remove(challengeId)
                    val bindingObject = WearVehicleProtocol.Binding.parse(
                        response.optJSONObject("binding"),
                        baseUrl,
                    )
                    if (owner() == startOwner) {
                        // The binding is remembered only if the server's parent generation equals
                        // the one this request started with.
                        bindingObject?.parent?.generation?.let { generation ->
                            if (generation == startOwner.authorization.generation) {
                                boundWatches[node] = BoundWatch(startOwner.authorization, bindingObject)
                            }
                        }
                    }
                }
                response.put("base_url", baseUrl)
            }
            // Each call re-reads the server status, and the binding, its parent, the VIN among
            // vehicles, the proof and the owner must all still match.
            WearVehicleProtocol.Action.APPEARANCE,
            WearVehicleProtocol.Action.IMAGE,
            -> {
                val vin = WearVehicleProtocol.text(body, "vin")
                    ?.takeIf(WearVehicleProtocol::validVin)
                    ?: return failure("tesla_vehicle_not_authorized")
                val bindingId = WearVehicleProtocol.text(body, "binding_id")
                    ?: return failure("watch_binding_not_found")
                val status = request(WearVehicleProtocol.status)
                if (!status.optBoolean("ok")) return status
                val parent = WearVehicleProtocol.Parent.parse(status, baseUrl)
                val bindings = status.optJSONArray("bindings").objects()
                val bindingObject = bindings.firstOrNull {
                    WearVehicleProtocol.text(it, "binding_id") == bindingId
                } ?: return failure("watch_parent_changed")
                val binding = WearVehicleProtocol.Binding.parse(bindingObject, baseUrl)
                    ?.takeIf { it.parent == parent }
                    ?: return failure("watch_parent_changed")
                val vehicleAvailable = status.optJSONArray("vehicles").objects().any {
                    WearVehicleProtocol.text(it, "vin") == vin
                }
                val proofValid = withContext(Dispatchers.IO) { proofMatches(message, bindingObject) }
                if (
                    !vehicleAvailable ||
                    !proofValid ||
                    owner() != startOwner
                ) return failure("watch_parent_changed")
                // A binding from an older generation is still served, but it is not recorded for
                // refresh hints.
                if (binding.parent.generation == startOwner.authorization.generation) {
                    boundWatches[node] = BoundWatch(startOwner.authorization, binding)
                }
                if (message.action == WearVehicleProtocol.Action.IMAGE) {
                    return sendImage(node, message, startOwner, vin)
                }
                // Also reports the revisions and display settings, so the watch can tell when its
                // cached copies are stale.
                val metadata = photos.describe(vin)
                val settings = SharedPreferencesLocalSettingsRepository(app).settings.value
                val homeControlIds = HomeControlSelectionStore(app, vin).read()
                success()
                    .put("binding_id", bindingId)
                    .put("vin", vin)
                    .put("vehicle_revision", metadata.vehicleRevision)
                    .put("background_revision", metadata.backgroundRevision)
                    .put("home_control_identifiers", JSONArray(homeControlIds))
                    .put("speed_unit", settings.speedUnit.name)
                    .put("language_tag", settings.languageTag)
            }
            // This branch is never reached because AUTHORIZE returns at the top of handle.
            WearVehicleProtocol.Action.AUTHORIZE -> error("handled above")
        }
    }

    /**
     * Streams the photo over a channel named by the message id, and the reply gives the revision,
     * SHA-256 hex and byte length of what was written.
     */
    private suspend fun sendImage(
        node: String,
        message: WearVehicleProtocol.Message,
        startOwner: Owner,
        vin: String,
    ): JSONObject {
        val image = photos.get(
            vin,
            message.body.optString("kind"),
            message.body.optString("frame"),
        ) ?: return failure("appearance_unavailable")
        // photos.get may suspend, so the owner and expiry are checked again before the channel is
        // opened.
        if (owner() != startOwner || System.currentTimeMillis() >= message.expiresAt) {
            return failure("watch_parent_changed")
        }
        val channels = Wearable.getChannelClient(app)
        val channel = channels.openChannel(node, "/maodou/watch/appearance/${message.id}").await()
        try {
            val stream = channels.getOutputStream(channel).await()
            withContext(Dispatchers.IO) { stream.use { it.write(image.bytes) } }
        } catch (error: Throwable) {
            // The channel is closed on failure as well as on success, and the error is rethrown so
            // onMessage reports phone_context_unavailable.
            channels.close(channel)
            throw error
        }
        channels.close(channel)
        return success()
            .put("revision", image.revision)
            .put("sha256", DeviceAuthCanonicalizer.sha256Hex(image.bytes))
            .put("length", image.bytes.size)
    }

    private suspend fun request(
        endpoint: ApiEndpoint,
        body: JSONObject? = null,
        requestId: String? = null,
    ): JSONObject {
        // Without a realtime client, no request is made.
        val client = graph.realtimeClient ?: return failure("phone_context_unavailable")
        val response = client.execute(
            endpoint,
            requestId?.let { mapOf("request_id" to it) } ?: emptyMap(),
            body?.toString(),
        )
        // A body that is not JSON makes this throw, and onMessage turns that into
        // phone_context_unavailable.
        val payload = JSONObject(response.bodyUtf8)
        // A non-2xx status keeps the server's error code when it has one.
        return if (response.statusCode in 200..299) payload
        else failure(WearVehicleProtocol.text(payload, "error") ?: "phone_context_unavailable")
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private fun org.json.JSONArray?.objects(): List<JSONObject> = buildList {
        if (this@objects == null) return@buildList
        for (index in 0 until length()) optJSONObject(index)?.let(::add)
    }

    private fun success() = JSONObject().put("ok", true)

    /**
     * Every reply has an ok flag, and failures also carry a machine-readable error code.
     */
    private fun failure(code: String) = JSONObject()
        .put("ok", false)
        .put("error", code)

    /**
     * Repeated calls do nothing. Listeners are removed before the scope is cancelled, and then
     * every map is cleared so no state stays after close.
     */
    override fun close() {
        if (closed) return
        closed = true
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        homeSettingsCleanup?.invoke()
        messageClient.removeListener(listener)
        scope.cancel()
        messages.clear()
        challenges.clear()
        boundWatches.clear()
    }
}
