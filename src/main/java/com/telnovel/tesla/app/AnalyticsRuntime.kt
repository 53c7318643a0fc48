/*
 * Records analytics events only after the current policy is accepted, handing each redacted
 * payload to the synchronous runtime and any registered providers, then persisting one envelope
 * per event in a per-environment preferences queue on a single worker thread. The worker uploads
 * that queue in batches to a validated endpoint, and removes entries only when the server's counts
 * match what was sent. A generation counter, raised on account deletion, lets queued tasks and
 * in-flight uploads see that their data must be dropped. Events are ignored until initialize or
 * configure supplies a context, and uploads wait until configure sets an allowed endpoint and a
 * non-blank key.
 */
package com.telnovel.tesla.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal object AnalyticsRuntime {
    @Volatile private var context: Context? = null
    /**
     * Raised by resetAfterAccountDeletion; tasks capture it when enqueued and abandon their work
     * once it has moved on.
     */
    @Volatile private var generation = 0L
    private var lastNavigationEntry: Pair<String, String>? = null
    /**
     * Set while a retry is pending, so repeated failures keep at most one scheduled retry at a
     * time.
     */
    private var retryScheduled = false
    /**
     * A single thread means queue reads, rewrites and uploads never interleave on the same
     * preferences; the daemon flag keeps it from holding the process open.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "MaodouAnalytics").apply { isDaemon = true }
    }
    private val providers = ConcurrentHashMap<String, AnalyticsProvider>()
    @Volatile private var endpoint = ""
    @Volatile private var ingestKey = ""
    @Volatile private var environment = "test"
    private val drivingSession = DrivingAnalyticsSession()
    /**
     * Keys copied into the payload unredacted, truncated to 256 characters, overwriting any
     * redacted value of the same key.
     */
    private val transportFields = setOf(
        "event_id","flow_id","attempt_id","operation_id",
        "selection_id","session_id","analytics_schema_version"
    )

    fun initialize(value: Context) { context = value.applicationContext }
    fun configure(
        value: Context,
        address: String,
        key: String,
        selectedEnvironment: String,
    ) {
        initialize(value)
        // A flush is queued only when a setting differs, so calling configure twice with identical
        // values queues nothing the second time.
        val changed = endpoint != address || ingestKey != key ||
            environment != selectedEnvironment
        endpoint = address
        ingestKey = key
        environment = selectedEnvironment
        if (changed) worker.execute { flush() }
    }
    fun registerProvider(identifier: String, provider: AnalyticsProvider) {
        providers[identifier] = provider
    }
    fun removeProvider(identifier: String) { providers.remove(identifier) }
    fun trackEvent(
        value: Context,
        event: String,
        attributes: Map<String, String> = emptyMap(),
    ) {
        initialize(value); trackEvent(event, attributes)
    }
    /**
     * Returns without recording when no context is set, consent is missing, or the policy mapping
     * yields null for the event.
     */
    fun trackEvent(event: String, attributes: Map<String, String> = emptyMap()) {
        val app = context ?: return
        if (!AndroidLegalConsentStore(app).hasAcceptedCurrentPolicy()) return
        val payload = (AnalyticsPolicy.umengAttributes(event, attributes) ?: return)
            .mapValues { redactAnalyticsValue(it.value) }
            .toMutableMap()
        attributes.filterKeys { it in transportFields }.forEach {
            payload[it.key] = it.value.take(256)
        }
        // A caller-supplied event_id is kept; otherwise a random one is added, and the server's
        // duplicate count in flush treats resent ids as consumed.
        payload.putIfAbsent("event_id", UUID.randomUUID().toString())
        // Taken on the caller's thread, so the stored timestamp reflects when the event happened
        // rather than when the worker ran.
        val timestamp = System.currentTimeMillis()
        UmengAnalyticsRuntime.trackEvent(app, event, payload)
        providers.values.toList().forEach { provider ->
            runCatching { provider.trackEvent(event, payload.toMap()) }
        }
        // Captured now so that a deletion or environment change before the worker runs discards
        // the event or keeps it in the environment it was tracked under.
        val eventGeneration = generation
        val selectedEnvironment = environment
        worker.execute {
            if (eventGeneration != generation) return@execute
            if (!AndroidLegalConsentStore(app).hasAcceptedCurrentPolicy()) return@execute
            val preferences = app.getSharedPreferences(
                "maodou_critical_analytics_$selectedEnvironment",
                Context.MODE_PRIVATE,
            )
            // Created once per environment and written with commit; if the write fails, check
            // throws and this task ends without queuing the event.
            val deviceId = preferences.getString("installation_id", null)
                ?: UUID.randomUUID().toString().also {
                    check(preferences.edit().putString("installation_id", it).commit())
                }
            // Each queued entry holds exactly one event, which readQueue and flush read at index
            // 0.
            val envelope = JSONObject()
                .put("common", JSONObject()
                    .put("device_id", deviceId).put("platform", "android")
                    .put("version", "1.5.0")
                    .put("environment", selectedEnvironment)
                    .put("build_number", "10505"))
                .put("events", JSONArray().put(JSONObject()
                    .put("event", event).put("timestamp", timestamp)
                    .put("attrs", JSONObject(payload.toMap()))))
            // Reading also prunes stale or invalid entries, so the following save drops them from
            // storage.
            val queue = readQueue(app, selectedEnvironment)
            queue.put(envelope)
            saveQueue(app, selectedEnvironment, queue)
            flush()
        }
    }
    /**
     * Sends a start event only when activate returns a session id; a null result sends nothing.
     */
    @Synchronized
    fun beginDrivingSession(source: String, themeId: String = "") {
        val app = context ?: return
        if (!AndroidLegalConsentStore(app).hasAcceptedCurrentPolicy()) return
        val sessionId = drivingSession.activate() ?: return
        trackEvent("driving_session_start", mapOf(
            "source" to source, "theme_id" to themeId, "session_id" to sessionId
        ))
    }
    @Synchronized fun endDrivingSession() { drivingSession.end() }

    /**
     * Raises the generation first so pending tasks and a running flush stop, then clears every
     * stored queue and installation id for all three environment names after earlier worker tasks
     * finish.
     */
    fun resetAfterAccountDeletion() {
        generation += 1
        endDrivingSession()
        val app = context ?: return
        worker.execute {
            listOf("test", "production", "staging").forEach { value ->
                app.getSharedPreferences(
                    "maodou_critical_analytics_$value",
                    Context.MODE_PRIVATE,
                ).edit().clear().commit()
            }
        }
    }

    /**
     * Keeps entries whose common block has no vin, whose timestamp is within the last seven days,
     * and whose event name passes validEvent; an entry from eight days ago is dropped. Any parse
     * error or malformed entry yields an empty array, which replaces the stored entries if that
     * array is later saved.
     */
    private fun readQueue(app: Context, selectedEnvironment: String): JSONArray = try {
        val preferences = app.getSharedPreferences(
            "maodou_critical_analytics_$selectedEnvironment",
            Context.MODE_PRIVATE,
        )
        val queue = JSONArray(preferences.getString("events", "[]"))
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
        JSONArray().also { filtered ->
            for (index in 0 until queue.length()) {
                val item = queue.getJSONObject(index)
                val event = item.getJSONArray("events").getJSONObject(0)
                val valid = !item.getJSONObject("common").has("vin") &&
                    event.optLong("timestamp") >= cutoff &&
                    AnalyticsPolicy.validEvent(event.getString("event"))
                if (valid) filtered.put(item)
            }
        }
    } catch (e: Throwable) { JSONArray() }

    /**
     * Removes the oldest entries from the front until at most 500 remain, so 503 entries lose
     * indexes 0 to 2; check throws if the commit fails.
     */
    private fun saveQueue(app: Context, selectedEnvironment: String, queue: JSONArray) {
        while (queue.length() > 500) queue.remove(0)
        val saved = app.getSharedPreferences(
            "maodou_critical_analytics_$selectedEnvironment",
            Context.MODE_PRIVATE,
        ).edit().putString("events", queue.toString()).commit()
        check(saved)
    }

    /**
     * With a base URL override set, only that base plus /v1/events passes; otherwise the address
     * needs https, a host from the fixed set, path /v1/events, and no user info, query or
     * fragment. Any parse exception yields false.
     */
    internal fun allowedEndpoint(address: String): Boolean = runCatching {
        ApiServerSelection.baseUrlOverride()?.let { return@runCatching address == "$it/v1/events" }
        val uri = URI(address)
        uri.scheme == "https" && !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null && uri.rawQuery == null &&
            uri.rawFragment == null && uri.path == "/v1/events" &&
            uri.host.lowercase(Locale.ROOT) in setOf(
                "app.example", "www.app.example", "dev.example"
            )
    }.getOrDefault(false)

    /**
     * Uploads batches while the queue is non-empty and the generation, environment, endpoint, key
     * and consent all match what was captured at the start; any change ends the loop quietly,
     * leaving the rest queued.
     */
    private fun flush() {
        val app = context ?: return
        if (!AndroidLegalConsentStore(app).hasAcceptedCurrentPolicy()) return
        if (!allowedEndpoint(endpoint) || ingestKey.isBlank()) return
        val batchEnvironment = environment
        val batchEndpoint = endpoint
        val batchKey = ingestKey
        if (!allowedEndpoint(batchEndpoint)) return
        val batchGeneration = generation
        val queue = readQueue(app, batchEnvironment)
        try {
            while (
                queue.length() > 0 &&
                batchGeneration == generation &&
                environment == batchEnvironment && endpoint == batchEndpoint &&
                ingestKey == batchKey &&
                AndroidLegalConsentStore(app).hasAcceptedCurrentPolicy()
            ) {
                // Batch up to 50 queued events sharing the first entry's common block, capped at 240 KiB.
                val common = queue.getJSONObject(0).getJSONObject("common")
                // Entries with a different common block are skipped in this round; with common
                // blocks A, B, A the first batch sends indexes 0 and 2 and the B entry goes next.
                val events = JSONArray()
                val consumedIndexes = mutableListOf<Int>()
                for (index in 0 until queue.length()) {
                    if (events.length() >= 50) break
                    val item = queue.getJSONObject(index)
                    if (item.getJSONObject("common").toString() != common.toString()) continue
                    events.put(item.getJSONArray("events").getJSONObject(0))
                    val candidate = JSONObject()
                        .put("common", common).put("events", events).toString()
                    // Size is checked after each addition, and the event that pushes past 240 KiB
                    // is taken back out and stays queued. If the first event alone exceeds the
                    // limit, nothing is consumed and the check below throws into the retry path.
                    if (candidate.toByteArray(Charsets.UTF_8).size > 240 * 1024) {
                        events.remove(events.length() - 1)
                        break
                    }
                    consumedIndexes.add(index)
                }
                check(consumedIndexes.isNotEmpty())
                val body = JSONObject().put("common", common).put("events", events)
                val connection = (URL(batchEndpoint).openConnection() as HttpURLConnection)
                try {
                    // Redirects are not followed, so the body and key are sent only to the address
                    // that passed allowedEndpoint.
                    connection.instanceFollowRedirects = false
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 8000
                    connection.readTimeout = 8000
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("X-Analytics-Key", batchKey)
                    connection.doOutput = true
                    connection.outputStream.use {
                        it.write(body.toString().toByteArray(Charsets.UTF_8))
                    }
                    // Any status other than 200 throws and leaves the queue untouched.
                    check(connection.responseCode == 200)
                    val response = connection.inputStream.bufferedReader()
                        .use { JSONObject(it.readText()) }
                    // The batch counts as stored only when ok is true, accepted plus duplicates
                    // equals the number sent and nothing was skipped; 50 sent with 48 accepted and
                    // 2 duplicates passes.
                    check(
                        response.optBoolean("ok") &&
                        response.optInt("accepted") + response.optInt("duplicates") ==
                        consumedIndexes.size &&
                        response.optInt("skipped") == 0
                    )
                    // Rechecked after the response so a deletion during the request does not save
                    // a queue that was meant to be cleared.
                    if (batchGeneration != generation) return
                    // Removing from the highest index down keeps the earlier indexes valid while
                    // entries shift.
                    consumedIndexes.asReversed().forEach { queue.remove(it) }
                    saveQueue(app, batchEnvironment, queue)
                } finally { connection.disconnect() }
            }
            return
        } catch (e: Exception) {}
        // A failed upload is retried once after 30 seconds.
        if (!retryScheduled) {
            retryScheduled = true
            // The flag is cleared before the retried flush runs, so a failure there can schedule
            // the next retry.
            worker.schedule({ retryScheduled = false; flush() }, 30, TimeUnit.SECONDS)
        }
    }
    /**
     * Runs on the worker so it is ordered with the queue writes from trackEvent.
     */
    fun flushPending() { worker.execute { flush() } }

    /**
     * True only when a context is set and the current policy has been accepted.
     */
    fun canReport(): Boolean =
        context?.let { AndroidLegalConsentStore(it).hasAcceptedCurrentPolicy() } == true
    fun deletionGeneration(): Long = generation
    fun analyticsEnvironment(): String = environment

    /**
     * Skips the report when the environment and session pair matches the previous call, so
     * entering session S twice in a row reports once, while S, T, S reports three times.
     */
    @Synchronized
    fun navigationSessionEntered(sessionId: String, themeId: String, orientation: String) {
        if (!canReport()) return
        val observationScope = environment to sessionId
        if (lastNavigationEntry == observationScope) return
        lastNavigationEntry = observationScope
        AnalyticsAttempt("navigation_session_enter", mapOf(
            "feature" to "dashboard_navigation", "source" to "dashboard",
            "provider" to "baidu", "session_id" to sessionId,
            "theme_id" to themeId, "orientation" to orientation,
        )).finish("success", "entered")
    }
}

/**
 * Replaces URLs, 17-character tokens from the letter and digit set that excludes I, O and Q, and
 * email-like strings, in that order; because URLs are matched first, a link containing an address
 * becomes a single URL placeholder.
 */
internal fun redactAnalyticsValue(value: String): String = value
    .replace(Regex("https?://[^\\s]+", RegexOption.IGNORE_CASE), "<url>")
    .replace(Regex("\\b[A-HJ-NPR-Z0-9]{17}\\b", RegexOption.IGNORE_CASE), "<vin>")
    .replace(Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"), "<email>")
