/*
 * Stand-in backend for the app: the core API and the car service API (every path of the app's
 * CoreEndpoints, TeslaEndpoints, TeslaMapEndpoints and inline speed/ paths, the realtime socket
 * speed/tesla/realtime) plus the other hosts a job reaches (weather forecast, brand artwork, log
 * upload, analytics events, the Apple Music library, legal pages). It serves over okhttp's MockWebServer on 127.0.0.1 and
 * answers from StubStore. Start: StubBackend.start(port), or main() with -Dmaodou.stub.port.
 */
package stubs.backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.cos
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request is answered inside one lock on the StubStore. StubBackend.start loads the data
 * file into the store, gives a MockWebServer a StubDispatcher, optionally serves TLS from the
 * PKCS12 file, and binds to 127.0.0.1. The dispatcher turns each request into a StubCall,
 * collapsing repeated slashes and dropping any trailing slash. It tries the exact "METHOD path"
 * routes registered at construction, then the pattern routes, and otherwise answers 404. A handler
 * refuses by throwing StubReject, which becomes an ok:false body with its status; any other
 * exception becomes a 500 with the exception text.
 */
class StubBackend private constructor(private val server: MockWebServer, val store: StubStore) : AutoCloseable {
    /** Base URL with a trailing slash, e.g. http://127.0.0.1:18080/ (https:// when started with TLS). */
    val url: String get() = "${if (tls != null) "https" else "http"}://127.0.0.1:${server.port}/"
    private var tls: javax.net.ssl.SSLContext? = null

    override fun close() = server.shutdown()

    companion object {
        fun start(port: Int = 0, data: File = File(System.getProperty("maodou.stub.data", "stubs/backend/stub-data.json")), https: Boolean = false): StubBackend {
            val store = StubStore(JSONObject(data.readText()))
            val server = MockWebServer()
            server.dispatcher = StubDispatcher(store)
            val tls = if (https) tlsContext() else null
            tls?.let { server.useHttps(it.socketFactory, false) }
            server.start(InetAddress.getByName("127.0.0.1"), port)
            return StubBackend(server, store).also { it.tls = tls }
        }

        /**
         * TLS for the pages the app opens only over HTTPS (car-account sign-in): a self-signed certificate for 127.0.0.1
         * (stubs/backend/stub-tls.p12, password "stubpass"); a test that starts the stand-in with https makes its
         * connections trust it (trustStandIn).
         */
        private fun tlsContext(): javax.net.ssl.SSLContext {
            val keys = java.security.KeyStore.getInstance("PKCS12")
            File("stubs/backend/stub-tls.p12").inputStream().use { keys.load(it, "stubpass".toCharArray()) }
            val keyManagers = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, "stubpass".toCharArray()) }.keyManagers
            val trustManagers = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(keys) }.trustManagers
            return javax.net.ssl.SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
        }
    }

    /** Makes this process's HTTPS connections trust the stand-in's certificate. */
    fun trustStandIn() {
        tls?.let { javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(it.socketFactory) }
    }
}

fun main() {
    val backend = StubBackend.start(System.getProperty("maodou.stub.port", "18080").toInt())
    println("Stand-in backend listening on ${backend.url} (set -Dmaodou.api.baseUrl=${backend.url} for the app)")
    Thread.currentThread().join()
}

class StubCall(val method: String, val path: String, val query: Map<String, String>, val raw: String, val host: String,
               val headers: okhttp3.Headers = okhttp3.Headers.headersOf(), val scheme: String = "http") {
    val body: JSONObject by lazy { runCatching { JSONObject(raw) }.getOrElse { JSONObject() } }
    val device: String get() = query["auth_key_id"] ?: query["device_auth_key_id"] ?: "anonymous"
    val form: Map<String, String> by lazy {
        raw.split('&').filter { '=' in it }.associate { it.substringBefore('=').decode() to it.substringAfter('=').decode() }
    }
    private fun String.decode() = URLDecoder.decode(this, "UTF-8")
}

private fun json(status: Int, body: JSONObject) = MockResponse().setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

private fun ok(body: JSONObject) = json(200, body.put("ok", true).put("", true))
private fun ok(vararg pairs: Pair<String, Any?>) = ok(JSONObject().apply { pairs.forEach { put(it.first, it.second ?: JSONObject.NULL) } })
private fun html(title: String, content: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
    .setBody("<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$content</body></html>")
private fun bytes(type: String, data: ByteArray) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(data))
private fun reject(status: Int, code: String): Nothing = throw StubReject(status, code)

private fun png(seed: String, size: Int = 64): ByteArray {
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = Color(seed.hashCode() or 0x404040)
    graphics.fillRect(0, 0, size, size)
    graphics.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/**
 * A lossless WebP (VP8L) of one colour, size × size: no transform, no colour cache, one group of five prefix codes
 * (green, red, blue, alpha, distance) that each hold a single symbol, so every pixel takes no bits.
 */
private fun webp(seed: String, size: Int): ByteArray {
    val argb = seed.hashCode() or 0xFF404040.toInt()
    val data = ByteArrayOutputStream()
    var bits = 0L
    var count = 0
    fun put(value: Int, width: Int) {
        bits = bits or ((value.toLong() and ((1L shl width) - 1)) shl count)
        count += width
        while (count >= 8) { data.write((bits and 0xFF).toInt()); bits = bits ushr 8; count -= 8 }
    }
    put(0x2f, 8); put(size - 1, 14); put(size - 1, 14); put(0, 1); put(0, 3)
    put(0, 1); put(0, 1); put(0, 1)
    listOf(argb ushr 8 and 0xFF, argb ushr 16 and 0xFF, argb and 0xFF, argb ushr 24 and 0xFF, 0).forEach { put(1, 1); put(0, 1); put(1, 1); put(it, 8) }
    if (count > 0) put(0, 8 - count)
    val chunk = data.toByteArray().let { if (it.size % 2 == 1) it + 0.toByte() else it }
    fun le(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte())
    return "RIFF".toByteArray() + le(12 + chunk.size) + "WEBPVP8L".toByteArray() + le(data.size()) + chunk
}

/** A wrap's images: its catalog thumbnail, its WebP texture preview and its full PNG, one colour per wrap and template. */
private fun wrapImage(path: String): ByteArray {
    val seed = path.substringBeforeLast('/')
    return when (path.substringAfterLast('/')) {
        "preview.webp" -> webp(seed, 512)
        "wrap.png" -> png(seed, 1024)
        else -> png(seed, 256)
    }
}

class StubDispatcher(private val store: StubStore) : Dispatcher() {
    private val routes = mutableMapOf<String, (StubCall) -> MockResponse>()
    /** The open realtime sockets, each with the car it listens to. */
    private val sockets = mutableMapOf<WebSocket, StubCar>()
    private var sequence = 0L
    private val scopes = listOf("openid", "offline_access", "user_data", "vehicle_device_data", "vehicle_location", "vehicle_cmds", "vehicle_charging_cmds")

    private fun route(key: String, handler: (StubCall) -> MockResponse) { routes[key] = handler }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, JSONObject().put("ok", false).put("error", "bad_request"))
        val path = url.encodedPath.replace(Regex("/+"), "/").trimEnd('/').ifEmpty { "/" }
        val call = StubCall(request.method ?: "GET", path, url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() },
            request.body.readUtf8(), request.getHeader("Host") ?: "127.0.0.1", request.headers, url.scheme)
        return synchronized(store) {
            try {
                val handler = routes["${call.method} $path"] ?: dynamicRoute(call) ?: reject(404, "not_found")
                handler(call)
            } catch (error: StubReject) {
                json(error.status, JSONObject().put("ok", false).put("error", error.code))
            } catch (error: Exception) {
                json(500, JSONObject().put("ok", false).put("error", "stub_internal_error").put("message", error.toString()))
            }
        }
    }

    private fun dynamicRoute(call: StubCall): ((StubCall) -> MockResponse)? {
        val p = call.path
        val trip = Regex("^/speed/tesla/trips/([0-9a-f-]{36})$").find(p)?.groupValues?.get(1)
        val job = Regex("^/speed/tesla/ai-wrap/jobs/([\\w-]{1,61})(/saved)?$").find(p)
        return when {
            trip != null && call.method == "GET" -> { c -> tripDetail(c, trip) }
            trip != null && call.method == "DELETE" -> { c -> deleteTrip(c, trip) }
            job != null -> { c -> aiWrapJob(c, job.groupValues[1], job.groupValues[2].isNotEmpty()) }
            p.startsWith("/speed/engine-sounds/") -> { _ -> reject(404, "engine_sound_not_found") }
            p.startsWith("/speed/web-dashboards/v2/packages/") -> { _ -> reject(404, "package_not_found") }
            p.startsWith("/general-images/") && p.endsWith(".png") -> { c -> bytes("image/png", png(c.path, 128)) }
            p.startsWith("/vehicle-models/v3/") -> { c -> store.vehicleModels.firstOrNull { it.path == c.path }?.let { bytes("application/octet-stream", it.encrypted) } ?: reject(404, "model_not_found") }
            p.startsWith("/ai-wrap/images/") -> { c -> bytes("image/png", png(c.path, 256)) }
            p.startsWith("/wrap-images/") -> { c ->
                if (store.wraps.none { c.path.startsWith("/wrap-images/${it.getString("id")}/") }) reject(404, "wrap_not_found")
                bytes(if (c.path.endsWith(".webp")) "image/webp" else "image/png", wrapImage(c.path))
            }
            p.startsWith("/static/") && p.endsWith(".html") -> { c -> legalPage(c) }
            else -> null
        }
    }

    private val builtInThemes = listOf("navigation-dashboard" to "导航仪表", "blue-orbit-dashboard" to "蓝色星轨", "red-ring-dashboard" to "红色光环",
        "lunar-rover" to "月球车", "music-dual-dial-dashboard" to "音乐双圆", "dual-dial-dashboard" to "双圆仪表", "neon-horizon" to "霓虹地平线",
        "golden-dunes" to "金色沙丘", "neon-terrain" to "霓虹地形", "ravine" to "峡谷", "simple" to "简约", "lightspeed" to "光速", "ivory-scale" to "象牙刻度")

    init {
        phoneAccountRoutes()
        teslaAccountRoutes()
        vehicleRoutes()
        historyRoutes()
        billingRoutes()
        catalogRoutes()
        mapRoutes()
        otherHostRoutes()
    }

    // --- Phone accounts: SMS and Apple sign-in, sessions, binding to a car account ---------------

    private fun sessionBody(user: PhoneUser, token: String?, expiresAt: Instant): JSONObject =
        JSONObject().put("userId", user.id).put("maskedPhone", user.phone?.let { it.take(3) + "****" + it.takeLast(4) } ?: "")
            .put("provider", user.provider).put("expiresAt", expiresAt.toString()).put("usesPublishedDashboardDefault", false)
            .put("membership", store.membership(user.id)).apply { token?.let { put("sessionToken", it) } }

    private fun sendCode(call: StubCall, binding: Boolean): MockResponse {
        val phone = call.body.optString("phone")
        if (!phone.matches(Regex("^1[3-9][0-9]{9}$"))) reject(400, "invalid_phone")
        if (binding) bindingAccount(call)
        val challenge = store.hexToken(48)
        val code = store.digits(4)
        store.challenges[challenge] = JSONObject().put("phone", phone).put("code", code).put("binding", binding)
            .put("expiresAt", Instant.now().plusSeconds(300).toString())
        println("[stub backend] SMS code for $phone: $code")
        return ok("challengeId" to challenge, "expiresIn" to 300, "retryAfterSec" to 60)
    }

    private fun checkCode(call: StubCall, binding: Boolean): PhoneUser {
        val phone = checkChallenge(call, binding)
        return store.usersByPhone[phone]?.let(store.users::get) ?: store.newUser(phone, "phone")
    }

    /** Checks the SMS code against its challenge and uses the challenge up; returns the phone number. */
    private fun checkChallenge(call: StubCall, binding: Boolean): String {
        val phone = call.body.optString("phone")
        val challenge = store.challenges[call.body.optString("challengeId")]
        if (challenge == null || challenge.getString("phone") != phone || challenge.getBoolean("binding") != binding ||
            Instant.parse(challenge.getString("expiresAt")).isBefore(Instant.now())) reject(400, "sms_challenge_invalid")
        if (challenge.getString("code") != call.body.optString("code")) reject(400, "sms_code_invalid")
        store.challenges.remove(call.body.optString("challengeId"))
        return phone
    }

    /** The car account a binding request names, which must be the one linked to the signing key. */
    private fun bindingAccount(call: StubCall): TeslaAccount {
        val account = store.requireTesla(call.device)
        if (call.body.optString("expectedTeslaUserId") != account.id ||
            call.body.optString("authorizationGeneration") != account.generation.toString()) reject(409, "tesla_identity_reauthorization_required")
        return account
    }

    private fun link(user: PhoneUser, account: TeslaAccount) {
        user.teslaIds += account.id
        account.phoneUserId = user.id
    }

    private fun phoneAccountRoutes() {
        route("POST /speed/account/phone/send") { sendCode(it, false) }
        route("POST /speed/tesla/phone/send") { sendCode(it, true) }
        route("POST /speed/account/phone/login") { call ->
            val user = checkCode(call, false)
            val (token, expiresAt) = store.openSession(user)
            ok(sessionBody(user, token, expiresAt))
        }
        route("POST /speed/tesla/phone/bind") { call ->
            val account = bindingAccount(call)
            val phone = checkChallenge(call, true)
            // The phone goes to the car account's own user (the session the app expects is that user's);
            // a phone that already signs in another user stays with it.
            if (store.usersByPhone[phone].let { it != null && it != account.id }) reject(409, "phone_already_bound")
            val user = store.users.getOrPut(account.id) { PhoneUser(account.id, phone, "phone") }
            store.usersByPhone[phone] = user.id
            link(user, account)
            val (token, expiresAt) = store.openSession(user)
            ok(sessionBody(user, token, expiresAt))
        }
        route("POST /speed/account/phone/status") { call ->
            val user = store.sessionUser(call.body.optString("sessionToken"))
            ok(sessionBody(user, null, store.sessions.getValue(call.body.optString("sessionToken")).second))
        }
        route("POST /speed/account/phone/logout") { call -> store.sessions.remove(call.body.optString("sessionToken")); ok() }
        route("POST /speed/account/phone/delete") { call ->
            val user = store.sessionUser(call.body.optString("sessionToken"))
            store.users.remove(user.id)
            store.usersByPhone.values.remove(user.id)
            store.sessions.values.removeAll { it.first == user.id }
            store.teslaAccounts.values.filter { it.phoneUserId == user.id }.forEach { it.phoneUserId = null }
            ok("deleted" to true)
        }
        route("POST /speed/account/phone/tesla-ticket") { call ->
            val user = store.sessionUser(call.body.optString("sessionToken"))
            ticket(JSONObject().put("userId", user.id))
        }
        route("POST /speed/account/phone/tesla-restore-ticket") { call ->
            val user = store.sessionUser(call.body.optString("sessionToken"))
            val teslaUserId = call.body.optString("teslaUserId")
            if (teslaUserId !in user.teslaIds) reject(403, "tesla_profile_not_linked")
            ticket(JSONObject().put("userId", user.id).put("teslaUserId", teslaUserId))
        }
        route("POST /speed/account/phone/tesla-profiles") { call ->
            val user = store.sessionUser(call.body.optString("sessionToken"))
            ok("userId" to user.id, "profileIds" to JSONArray(user.teslaIds.filter(store.teslaAccounts::containsKey)))
        }
        route("POST /speed/account/phone/tesla-binding-intent") { call ->
            val account = store.teslaAccounts[call.body.optString("expectedTeslaUserId")]
            if (account == null || call.body.optString("authorizationGeneration") != account.generation.toString()) {
                reject(409, "tesla_identity_reauthorization_required")
            }
            ok("bindingIntent" to store.token())
        }
        route("POST /speed/tesla/phone/binding-status") { call ->
            val account = bindingAccount(call)
            ok("teslaUserId" to account.id, "linked" to (account.phoneUserId != null))
        }
        route("POST /speed/account/phone/saved-places") { call ->
            val user = store.sessionUser(call.body.optString("sessionToken"))
            call.body.optJSONObject("initialPlaces")?.let { initial ->
                initial.keys().forEach { kind -> if (!user.places.has(kind)) user.places.put(kind, initial.get(kind)) }
            }
            val kind = call.body.optString("place")
            if (kind.isNotEmpty()) user.places.put(kind, call.body.optJSONObject("address") ?: reject(400, "saved_place_invalid"))
            ok("places" to JSONObject(user.places.toString()))
        }
        route("POST /speed/account/dashboards/list") { library(it, null) }
        route("POST /speed/account/dashboards/add") { library(it) { user, body -> val id = body.optString("themeId"); if (id !in user.favorites) user.favorites += id } }
        route("POST /speed/account/dashboards/remove") { library(it) { user, body -> user.favorites.remove(body.optString("themeId")) } }
        route("POST /speed/account/dashboards/import") { library(it) { user, body ->
            body.optString("selectedThemeId").takeIf { id -> id.isNotEmpty() && id !in user.favorites }?.let(user.favorites::add)
        } }
        route("POST /speed/account/dashboards/edit") { library(it) { user, body ->
            val removed = body.optJSONArray("removedThemeIds")?.let { ids -> List(ids.length()) { ids.getString(it) } }.orEmpty()
            val ordered = body.optJSONArray("orderedThemeIds")?.let { ids -> List(ids.length()) { ids.getString(it) } }.orEmpty()
            val kept = (ordered + user.favorites).distinct().filter { id -> id !in removed && id in user.favorites }
            user.favorites.clear(); user.favorites += kept
        } }

        route("POST /speed/account/apple/web-availability") { ok("available" to true) }
        route("POST /speed/account/apple/web-start") { appleStart(it, null) }
        route("POST /speed/tesla/phone/apple-web-start") { call -> appleStart(call, bindingAccount(call)) }
        route("POST /speed/account/apple/web-finish") { call ->
            val state = appleState(call)
            when (state.optString("status")) {
                "complete" -> {
                    val user = appleUser(state)
                    val (token, expiresAt) = store.openSession(user)
                    ok(sessionBody(user, token, expiresAt).put("status", "complete"))
                }
                else -> ok("status" to state.optString("status"))
            }
        }
        route("POST /speed/tesla/phone/apple-web-finish") { call ->
            bindingAccount(call)
            val status = appleState(call).optString("status")
            ok("status" to if (status == "complete") "ready" else status)
        }
        route("POST /speed/tesla/phone/apple-web-commit") { call ->
            val account = bindingAccount(call)
            val state = appleState(call)
            if (state.optString("status") != "complete") reject(409, "apple_sign_in_pending")
            val user = appleUser(state)
            link(user, account)
            val (token, expiresAt) = store.openSession(user)
            ok(sessionBody(user, token, expiresAt).put("status", "complete").put("teslaUserId", account.id))
        }
        route("POST /speed/account/apple/web-cancel") { call -> appleState(call).put("status", "cancelled"); ok("status" to "cancelled") }
        route("GET /auth/authorize") { call ->
            val state = store.appleStates[call.query["state"]] ?: reject(400, "apple_state_invalid")
            html("Apple 登录（替身）", "<form method=\"post\" action=\"${call.query["redirect_uri"]}\">" +
                "<input type=\"hidden\" name=\"state\" value=\"${call.query["state"]}\">" +
                "<input type=\"hidden\" name=\"code\" value=\"${store.token(32)}\">" +
                "<p>Apple ID <input name=\"apple_id\" value=\"${state.optString("appleId", "apple-user@example.com")}\"></p>" +
                "<button type=\"submit\">继续</button></form>")
        }
        route("POST /speed/account/apple/web-callback") { call ->
            val state = store.appleStates[call.form["state"]] ?: reject(400, "apple_state_invalid")
            if (call.form["code"].isNullOrBlank()) reject(400, "apple_code_missing")
            state.put("status", "complete").put("appleId", call.form["apple_id"]?.ifBlank { null } ?: "apple-user@example.com")
            html("登录完成", "<p><a href=\"maodou://apple-account/return\">返回毛豆</a></p>")
        }
    }

    private fun ticket(payload: JSONObject): MockResponse {
        val ticket = store.token()
        store.tickets[ticket] = payload.put("expiresAt", Instant.now().plusSeconds(600).toString())
        return ok("ticket" to ticket)
    }

    private fun appleStart(call: StubCall, binding: TeslaAccount?): MockResponse {
        val state = store.token()
        val expiresAt = Instant.now().plusSeconds(300)
        store.appleStates[state] = JSONObject().put("status", "pending").put("binding", binding?.id ?: JSONObject.NULL)
        val callback = "http://${call.host}/speed/account/apple/web-callback"
        val query = linkedMapOf("client_id" to "com.telnovel.tesla.signin", "redirect_uri" to callback, "response_type" to "code id_token",
            "response_mode" to "form_post", "state" to state, "nonce" to store.token())
            .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8").replace("+", "%20")}" }
        return ok("state" to state, "authorizationUrl" to "https://appleid.apple.com/auth/authorize?$query", "expiresAt" to expiresAt.toString())
    }

    private fun appleState(call: StubCall) = store.appleStates[call.body.optString("state")] ?: reject(400, "apple_sign_in_invalid")

    private fun appleUser(state: JSONObject): PhoneUser {
        val key = "apple:" + state.getString("appleId")
        return store.usersByPhone[key]?.let(store.users::get) ?: store.newUser(null, "apple").also { store.usersByPhone[key] = it.id }
    }

    private fun library(call: StubCall, change: ((PhoneUser, JSONObject) -> Unit)?): MockResponse {
        val user = store.sessionUser(call.body.optString("sessionToken"))
        if (call.body.has("expectedRevision") && call.body.optLong("expectedRevision") != user.libraryRevision) reject(409, "dashboard_library_conflict")
        if (change != null) {
            change(user, call.body)
            user.libraryRevision++
        }
        val items = JSONArray()
        user.favorites.forEach { id ->
            val theme = themeEntry(id)
            items.put(JSONObject().put("themeId", id).put("available", theme != null).put("theme", theme ?: JSONObject.NULL))
        }
        return ok("libraryRevision" to user.libraryRevision, "libraryItems" to items)
    }

    // --- Car account: OAuth stand-in, status, vehicle selection, profiles --------------------------

    private fun accountJson(account: TeslaAccount?): JSONObject {
        if (account == null) return JSONObject().put("schema_version", 1).put("account", JSONObject().put("status", "not_connected"))
        // A car without the app's virtual key reports nothing; its owner is sent to Tesla's key page for the app's domain.
        fun status(car: StubCar) = if (car.virtualKey) account.telemetryStatus else "pairing_required"
        val vehicles = JSONArray(store.cars.map { car ->
            JSONObject().put("vin", car.vin).put("displayName", car.vehicle.getString("name")).put("telemetryStatus", status(car))
                .putOpt("pairingURL", "https://www.tesla.com/_ak/server.example".takeUnless { car.virtualKey })
        })
        val status = status(store.cars.firstOrNull { it.vin == account.selectedVin } ?: store.car)
        return JSONObject().put("schema_version", 1).put("account", JSONObject().put("status", "connected").put("displayName", account.email)
            .put("selectedVin", account.selectedVin ?: JSONObject.NULL).put("grantedScopes", JSONArray(scopes)).put("requestedScopes", JSONArray(scopes))
            .put("vehicles", vehicles).put("region", "cn").put("teslaSubject", account.subject)
            .put("teslaIssuer", "https://auth.tesla.com").put("membershipUserId", account.id).put("accountEmail", account.email)
            .put("telemetryStatus", status).put("authorizationGeneration", account.generation.toString())
            .put("connectedAt", account.connectedAt.toString()).put("updatedAt", Instant.now().toString()))
    }

    private fun teslaAccountRoutes() {
        route("GET /speed/tesla/oauth/start") { call ->
            val state = call.query["app_state"].orEmpty()
            if (call.query["code_challenge"].isNullOrBlank() || state.isBlank()) reject(400, "oauth_request_invalid")
            val id = store.token(32)
            val token = store.token(48)
            store.oauthPending[id] = JSONObject().put("token", token).put("challenge", call.query["code_challenge"]).put("state", state)
                .put("requestId", call.query["android_request_id"].orEmpty()).put("ticket", call.query["login_ticket"] ?: JSONObject.NULL)
                .put("force", call.query["force_tesla_login"] == "1").put("vin", call.query["vin"] ?: JSONObject.NULL)
            val back = "maodou://tesla/oauth?status=success&app_state=${URLEncoder.encode(state, "UTF-8")}&confirmation_id=$id&confirmation_token=$token"
            html("车辆账号授权（替身）", "<p>授权毛豆读取车辆数据并控制车辆。</p><p><a id=\"allow\" href=\"$back\">同意并返回毛豆</a></p>" +
                "<p><a href=\"maodou://tesla/oauth?status=failed&app_state=${URLEncoder.encode(state, "UTF-8")}&error=access_denied\">取消</a></p>")
        }
        route("POST /speed/tesla/oauth/confirm") { call ->
            val id = call.query["confirmation_id"] ?: call.body.optString("confirmation_id")
            val pending = store.oauthPending[id]
            val verifier = call.body.optString("code_verifier")
            val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                java.security.MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
            if (pending == null || pending.getString("token") != call.body.optString("confirmation_token") ||
                pending.getString("challenge") != challenge || pending.getString("state") != call.body.optString("app_state")) {
                reject(401, "tesla_oauth_confirmation_invalid")
            }
            store.oauthPending.remove(id)
            val owner = (pending.opt("ticket") as? String)?.let { store.tickets.remove(it) }?.optString("userId")?.let(store.users::get)
            // Signing in again from a device already linked to a car account renews that account (same subject, new generation).
            val reused = (owner?.teslaIds?.firstOrNull(store.teslaAccounts::containsKey) ?: store.deviceLinks[call.device]?.takeIf(store.teslaAccounts::containsKey))
                ?.takeIf { !pending.getBoolean("force") }
            val account = reused?.let(store.teslaAccounts::get)
                ?: TeslaAccount("smu_" + store.hexToken(32), UUID.randomUUID().toString(), "owner${store.teslaAccounts.size + 1}@example.com")
                    .also { store.teslaAccounts[it.id] = it }
            if (reused != null) account.generation++
            account.selectedVin = account.selectedVin ?: store.vin
            owner?.let { link(it, account) }
            store.deviceLinks[call.device] = account.id
            ok(accountJson(account))
        }
        route("POST /speed/tesla/account/restore") { call ->
            val ticket = listOf("ticket", "login_ticket").firstNotNullOfOrNull { call.body.optString(it).ifEmpty { call.query[it] } }?.let { store.tickets.remove(it) }
            val account = ticket?.optString("teslaUserId")?.let(store.teslaAccounts::get) ?: reject(401, "tesla_restore_ticket_invalid")
            store.deviceLinks[call.device] = account.id
            ok(accountJson(account))
        }
        route("GET /speed/tesla/account/status") { call -> ok(accountJson(store.teslaFor(call.device))) }
        route("POST /speed/tesla/account/select-vehicle") { call ->
            val car = store.requireCar(call.device, call.body.optString("vin").ifEmpty { reject(400, "vin_required") })
            val account = store.requireTesla(call.device)
            account.selectedVin = car.vin
            ok(accountJson(account))
        }
        route("POST /speed/tesla/account/disconnect") { call -> store.deviceLinks.remove(call.device); ok() }
        route("POST /speed/tesla/account/delete") { call ->
            val account = store.requireTesla(call.device)
            if (call.body.optString("subject") != account.subject) reject(409, "account_identity_changed")
            store.teslaAccounts.remove(account.id)
            store.deviceLinks.values.removeAll { it == account.id }
            store.users.values.forEach { it.teslaIds.remove(account.id) }
            ok("deleted" to true)
        }
        route("POST /speed/tesla/telemetry/configure") { call ->
            val account = store.requireTesla(call.device)
            if (!store.requireCar(call.device, null).virtualKey) reject(409, "virtual_key_missing")
            account.telemetryStatus = "active"
            ok("vins" to JSONArray(store.cars.filter { it.virtualKey }.map { it.vin }), "telemetryStatus" to account.telemetryStatus)
        }
    }

    // --- The simulated vehicle ----------------------------------------------------------------------

    private fun carState(car: StubCar): JSONObject {
        car.advance(Instant.now())
        return JSONObject(car.state as Map<*, *>).put("batteryLevel", StubStore.round(car.batteryLevel))
    }

    private fun vehicleRoutes() {
        for (car in store.cars) car.listeners += { patch, field ->
            val message = JSONObject().put("protocolVersion", 1).put("type", if (field == "DetailedChargeState") "charging.changed" else "vehicle.changed")
                .put("vin", car.vin).put("sequence", ++sequence).put("field", field).put("patch", JSONObject(patch))
                .put("timestamp", Instant.now().toString())
            sockets.filterValues { it == car }.keys.forEach { it.send(message.toString()) }
        }
        route("GET /speed/tesla/realtime") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(store) {
                        sockets[webSocket] = car
                        webSocket.send(JSONObject().put("protocolVersion", 1).put("type", "ready").put("vin", car.vin).put("sequence", sequence).toString())
                    }
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { synchronized(store) { sockets -= webSocket }; webSocket.close(1000, null) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { synchronized(store) { sockets -= webSocket } }
            })
        }
        route("GET /speed/tesla/vehicle/controls") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            val member = store.isMember(store.requireTesla(call.device))
            val state = carState(car)
            val controls = JSONArray()
            listOf("vehicle_lock" to "locked", "climate" to "climateOn", "charging" to "chargingState", "charge_port" to "chargePortOpen",
                "seat_heat" to "seatHeatFrontLeft", "steering_wheel_heat" to "steeringWheelHeat", "max_defrost" to "maxDefrost",
                "sentry_mode" to "sentryMode", "window_vent" to "windowsOpen", "window_close" to "windowsOpen", "front_trunk" to "frontTrunkOpen",
                "rear_trunk" to "rearTrunkOpen", "honk_horn" to null, "flash_lights" to null, "wake_vehicle" to "asleep",
                "bioweapon_mode" to "bioweaponMode", "low_power_mode" to "lowPowerMode").forEach { (id, field) ->
                controls.put(JSONObject().put("id", id).put("available", member).put("state", field?.let(state::opt) ?: JSONObject.NULL)
                    .put("unavailable_reason", if (member) JSONObject.NULL else "membership_required"))
            }
            ok("vehicle" to JSONObject().put("vin", car.vin).put("connectivity_state", if (state.optBoolean("asleep")) "asleep" else "online"),
                "controls" to controls, "state" to state, "state_updated_at" to Instant.now().toString(), "state_freshness" to "fresh",
                "state_source" to "fleet", "fleet_refresh_status" to if (call.query["refresh_fleet"] == "1" && !state.optBoolean("asleep")) "refreshed" else "complete",
                "fleet_refreshed_at" to Instant.now().toString())
        }
        route("POST /speed/tesla/vehicle/command") { call ->
            val car = store.requireCar(call.device, call.body.optString("vin").ifEmpty { null })
            if (!store.isMember(store.requireTesla(call.device))) reject(403, "membership_required")
            val requestId = call.query["request_id"].orEmpty()
            val recipe = call.body.optString("recipe_id")
            val parameters = call.body.optJSONObject("parameters") ?: JSONObject()
            if (recipe.isNotEmpty()) {
                val mode = mapOf("keep_temperature" to 1, "pet_mode" to 2, "camp_mode" to 3)[recipe] ?: reject(400, "unsupported_recipe")
                val enabled = parameters.optBoolean("enabled")
                val steps = JSONArray()
                fun step(command: String, error: String?) = steps.put(JSONObject().put("commandId", command)
                    .put("status", if (error == null) "success" else "failed").put("error", error ?: JSONObject.NULL))
                if (mode == 1 && enabled) {
                    step("set_temperature", if (parameters.has("target_celsius")) car.command("set_temperature", parameters, Instant.now()) { store.startCharge(car, Instant.now()) } else null)
                }
                step("set_climate_keeper_mode", car.keeper(if (enabled) mode else 0))
                val failed = (0 until steps.length()).any { steps.getJSONObject(it).getString("status") != "success" }
                return@route ok("request_id" to requestId, "vin" to car.vin, "recipeId" to recipe, "status" to if (failed) "partial_success" else "success", "steps" to steps)
            }
            val command = call.body.optString("command_id")
            val error = car.command(command, parameters, Instant.now()) { store.startCharge(car, Instant.now()) }
            ok("command_id" to command, "request_id" to requestId, "status" to if (error == null) "success" else "failed", "error" to error)
        }
        route("GET /speed/tesla/vehicle/location") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            ok("schema_version" to 1, "vin" to car.vin, "vehicleName" to car.vehicle.getString("name"), "source" to "fleet",
                "receivedAt" to Instant.now().toString(), "location" to JSONObject().put("latitude", car.latitude).put("longitude", car.longitude)
                    .put("coordinateType", "gcj02").put("heading", car.heading).put("capturedAt", Instant.now().toString()))
        }
        route("GET /speed/tesla/vehicle/settings") { call -> settingsJson(store.requireCar(call.device, call.query["vin"])) }
        route("POST /speed/tesla/vehicle/settings") { call ->
            val car = store.requireCar(call.device, call.body.optString("vin").ifEmpty { null })
            listOf("has_etc", "trip_recording_enabled", "trip_place_names_enabled").filter(call.body::has).forEach {
                car.settings.put(it, call.body.getBoolean(it))
            }
            car.settings.put("revision", car.settings.getLong("revision") + 1).put("updated_at", Instant.now().toString())
            settingsJson(car)
        }
        route("GET /speed/tesla/vehicle/configuration") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            val v = car.vehicle
            ok("vin" to car.vin, "configuration" to JSONObject().put("schemaVersion", 1).put("vehicleConfig", JSONObject()
                .put("car_type", v.getString("carType")).put("trim_badging", v.getString("trimBadging"))
                .put("wheel_type", v.getString("wheelType")).put("exterior_color", v.getString("exteriorColor"))))
        }
        route("GET /speed/tesla/battery/status") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            val state = carState(car)
            val level = state.getDouble("batteryLevel")
            val range = car.rangeKm
            val full = 71.4
            val values = JSONObject().put("BatteryLevel", level).put("Soc", level).put("EstBatteryRange", range / 1.609).put("RatedRange", range / 1.609)
                .put("IdealBatteryRange", range / 1.609).put("ChargeLimitSoc", state.getInt("chargeLimitSoc"))
                .put("DetailedChargeState", "DetailedChargeState" + state.getString("chargingState"))
                .put("ChargerPower", if (car.charging != null) car.chargerPowerKw else 0.0)
                .put("TpmsPressureFl", 2.9).put("TpmsPressureFr", 2.9).put("TpmsPressureRl", 2.875).put("TpmsPressureRr", 2.9)
            val derived = JSONObject().put("batteryLevel", level).put("chargeLimitSoc", state.getInt("chargeLimitSoc"))
                .put("chargingState", state.getString("chargingState")).put("ratedRangeMiles", range / 1.609).put("estimatedFullCapacityKwh", full)
                .put("recommendedTirePressureFrontBar", 2.9).put("recommendedTirePressureRearBar", 2.9)
            car.referenceCapacityKwh?.let { derived.put("referenceCapacityKwh", it).put("healthPercent", StubStore.round(full / it * 100)) }
            ok("serverTime" to Instant.now().toString(), "battery" to JSONObject().put("vin", car.vin).put("", car.vin).put("vehicleName", car.vehicle.getString("name"))
                .put("values", values).put("derived", derived).put("updatedAt", Instant.now().toString()))
        }
        route("POST /speed/tesla/battery/reference-capacity") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            val capacity = call.body.optDouble("reference_capacity_kwh", Double.NaN)
            if (capacity.isNaN() || capacity !in 20.0..200.0) reject(400, "invalid_reference_capacity")
            car.referenceCapacityKwh = capacity
            ok("reference_capacity_kwh" to capacity)
        }
        route("POST /speed/tesla/navigation/send") { call ->
            val car = store.requireCar(call.device, call.body.optString("vin").ifEmpty { null })
            car.navigationDestination = call.body.optJSONObject("destination") ?: reject(400, "destination_required")
            ok("status" to "sent", "vin" to car.vin, "vehicleName" to car.vehicle.getString("name"))
        }
        route("GET /speed/tesla/navigation") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            val navigation = JSONObject().put("schemaVersion", 1).put("state", "idle").put("enabled", true).put("vin", car.vin)
            // After a destination is sent the car navigates there: one straight leg from its position (gcj02).
            car.navigationDestination?.optJSONObject("coordinate")?.let { target ->
                navigation.put("state", "active").put("sessionId", "nav-" + car.vin).put("revision", 1).put("routeVersion", 1)
                    .put("coordinateType", "gcj02").put("route", JSONObject().put("polyline",
                        "${car.longitude},${car.latitude};${target.getDouble("longitude")},${target.getDouble("latitude")}"))
            }
            ok("navigation" to navigation)
        }
        route("GET /speed/tesla/miniprogram/dashboard") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            // The car's gear and when it last changed; the car plays the first song of the music library.
            val song = store.musicLibrary.firstOrNull()
            ok("dashboard" to JSONObject().put("vin", car.vin).put("gear", car.state["gear"])
                .put("gearUpdatedAt", car.gearChangedAt.toString()).put("gearObservedAt", Instant.now().toString())
                .put("media", song?.let { JSONObject().put("playbackStatus", "playing").put("title", it.getString("name"))
                    .put("artist", it.getString("artistName")).put("capturedAt", Instant.now().toString()) }))
        }
        route("GET /speed/tesla/vehicle-customization/capabilities") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            ok("vin" to car.vin, "authorized" to true, "eligible" to true, "templateId" to car.vehicle.getString("carType"))
        }
        route("GET /speed/tesla/wrap-template") { call ->
            val template = store.vehicle.getString("carType")
            ok("templateId" to template, "imageUrl" to "http://${call.host}/general-images/wrap-templates/$template.png")
        }
        route("GET /speed/tesla-ble-strategy") { call ->
            ok("platform" to "android", "vin" to (call.query["vin"] ?: store.vin), "strategyId" to "stub-default", "source" to "server", "modelYear" to 2022, "config" to JSONObject())
        }
        route("GET /speed/vin-info") { call ->
            val vin = call.query["vin"] ?: store.vin
            val until = store.teslaAccounts.values.filter { it.selectedVin.equals(vin, ignoreCase = true) }
                .flatMap { listOfNotNull(it.id, it.phoneUserId) }.mapNotNull(store.paidUntil::get).maxOrNull()
            ok("level" to if (until != null) 2 else 0, "expiresAt" to until?.toString(), "serverTime" to Instant.now().toString())
        }
    }

    private fun settingsJson(car: StubCar) = ok("schema_version" to 1, "settings" to JSONObject(car.settings.toString()).put("vin", car.vin)
        .put("is_default", car.settings.getLong("revision") == 0L))

    // --- Trips and charging, from the data file and the simulated car ----------------------------

    private fun zone(call: StubCall): ZoneId = runCatching { ZoneId.of(call.query["time_zone"]) }.getOrDefault(store.zone)

    private fun tripsBetween(car: StubCar, start: Instant, end: Instant) = store.visibleTrips(car).filter { !it.start.isBefore(start) && it.start.isBefore(end) }

    private fun historyRoutes() {
        route("GET /speed/tesla/trips/day") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            val zone = zone(call)
            val date = runCatching { LocalDate.parse(call.query["date"]) }.getOrElse { reject(400, "invalid_date") }
            val day = tripsBetween(car, date.atStartOfDay(zone).toInstant(), date.plusDays(1).atStartOfDay(zone).toInstant()).sortedByDescending { it.start }
            val size = call.query["page_size"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
            val from = call.query["cursor"]?.toIntOrNull() ?: 0
            val page = day.drop(from).take(size)
            ok("schema_version" to 1, "recording_status" to store.recordingStatus(car), "summary" to store.aggregate(day),
                "items" to JSONArray(page.map { store.tripJson(it, car) }), "next_cursor" to (from + size).takeIf { it < day.size }?.toString(),
                "stale" to false, "server_time" to Instant.now().toString())
        }
        route("GET /speed/tesla/trips/aggregate") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            val zone = zone(call)
            val period = call.query["period"].orEmpty()
            val anchor = call.query["anchor"]?.let(LocalDate::parse) ?: LocalDate.now(zone)
            val (first, last, step) = when (period) {
                "day" -> Triple(anchor, anchor, ChronoUnit.DAYS)
                "week" -> anchor.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).let { Triple(it, it.plusDays(6), ChronoUnit.DAYS) }
                "month" -> Triple(anchor.withDayOfMonth(1), anchor.withDayOfMonth(anchor.lengthOfMonth()), ChronoUnit.DAYS)
                "year" -> Triple(anchor.withDayOfYear(1), anchor.withDayOfYear(anchor.lengthOfYear()), ChronoUnit.MONTHS)
                "total" -> (store.visibleTrips(car).minOfOrNull { it.start.atZone(zone).toLocalDate() } ?: anchor)
                    .let { Triple(it.withDayOfYear(1), LocalDate.now(zone).withDayOfYear(1), ChronoUnit.YEARS) }
                else -> reject(400, "invalid_period")
            }
            val buckets = JSONArray()
            var cursor = first
            while (!cursor.isAfter(last)) {
                val next = cursor.plus(1, step)
                val start = cursor.atStartOfDay(zone).toInstant()
                val end = next.atStartOfDay(zone).toInstant()
                val key = when (step) { ChronoUnit.MONTHS -> cursor.toString().take(7); ChronoUnit.YEARS -> cursor.year.toString(); else -> cursor.toString() }
                buckets.put(JSONObject().put("key", key).put("start", start.toString()).put("end", end.toString()).put("summary", store.aggregate(tripsBetween(car, start, end))))
                cursor = next
            }
            val endOfRange = last.plus(1, step).atStartOfDay(zone).toInstant()
            ok("schema_version" to 1, "period" to JSONObject().put("type", period).put("start", first.atStartOfDay(zone).toInstant().toString()).put("end", endOfRange.toString()),
                "recording_status" to store.recordingStatus(car), "summary" to store.aggregate(tripsBetween(car, first.atStartOfDay(zone).toInstant(), endOfRange)),
                "buckets" to buckets, "stale" to false, "server_time" to Instant.now().toString())
        }
        route("GET /speed/tesla/trips/current") { call -> ok("trip" to null, "gear" to store.requireCar(call.device, call.query["vin"]).state["gear"]) }
        route("POST /speed/tesla/trips/legacy-import") { call -> store.requireTesla(call.device); ok("imported" to 0) }

        route("GET /speed/tesla/charging/history") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            car.advance(Instant.now())
            val start = call.query["start_date"]?.let(Instant::parse) ?: Instant.EPOCH
            val end = call.query["end_date"]?.let(Instant::parse) ?: Instant.now().plus(Duration.ofDays(1))
            val items = store.pastCharges(car).filter { !it.start.isBefore(start) && it.start.isBefore(end) }.sortedByDescending { it.start }
            ok("schema_version" to 1, "items" to JSONArray(items.map { store.chargeJson(it, car) }))
        }
        route("GET /speed/tesla/charging/summary") { call ->
            val all = store.pastCharges(store.requireCar(call.device, call.query["vin"]))
            ok("summary" to JSONObject().put("sessionCount", all.size).put("totalKwh", StubStore.round(all.sumOf { it.kwh }))
                .put("totalCost", StubStore.round(all.sumOf { it.totalCost ?: ((it.unitPrice ?: 0.0) * it.kwh) })).put("currency", "CNY")
                .put("lastChargedAt", all.maxOfOrNull { it.start }?.toString() ?: JSONObject.NULL))
        }
        route("GET /speed/tesla/charging/current") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            car.advance(Instant.now())
            val session = car.charging
            ok("isCharging" to (session != null), "session" to session?.let { store.chargeJson(it, car) }, "serverTime" to Instant.now().toString())
        }
        route("GET /speed/tesla/charging/session/detail") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            car.advance(Instant.now())
            val charge = car.charges.firstOrNull { it.id == call.query["session_id"] } ?: reject(404, "charging_session_not_found")
            val after = call.query["after_sample_id"]?.toLongOrNull() ?: 0L
            val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 5000) ?: 1000
            val all = store.chargeSamples(charge).filter { it.getLong("id") > after }
            val page = all.take(limit)
            ok("session" to store.chargeJson(charge, car), "samples" to JSONArray(page), "hasMore" to (all.size > limit),
                "nextSampleId" to page.lastOrNull()?.getLong("id"), "serverTime" to Instant.now().toString())
        }
        route("POST /speed/tesla/charging/session/cost") { call ->
            val car = store.requireCar(call.device, call.query["vin"])
            val charge = car.charges.firstOrNull { it.id == call.query["session_id"] } ?: reject(404, "charging_session_not_found")
            val source = if (call.body.optString("source") == "reference") "reference" else "manual"
            when {
                call.body.has("unit_price") -> { charge.unitPrice = call.body.getDouble("unit_price"); charge.totalCost = null }
                call.body.has("total_cost") -> { charge.totalCost = call.body.getDouble("total_cost"); charge.unitPrice = StubStore.round(charge.totalCost!! / charge.kwh) }
                else -> reject(400, "cost_required")
            }
            charge.priceSource = source
            ok("session" to store.chargeJson(charge, car))
        }
        route("GET /speed/reference-electricity-price") { call ->
            val lat = call.query["lat"]?.toDoubleOrNull() ?: reject(400, "coordinate_required")
            val lon = call.query["lon"]?.toDoubleOrNull() ?: reject(400, "coordinate_required")
            val entry = store.electricityPrices.first { !it.has("lat") || StubStore.distanceMeters(lat, lon, it.getDouble("lat"), it.getDouble("lon")) <= it.getDouble("withinKm") * 1000 }
            ok("referenceOnly" to true, "currency" to "CNY", "unit" to "CNY_PER_KWH", "price" to entry.getDouble("price"))
        }
    }

    private fun tripDetail(call: StubCall, id: String): MockResponse {
        val car = store.requireCar(call.device, call.query["vin"])
        val trip = store.visibleTrips(car).firstOrNull { it.id == id } ?: reject(404, "trip_not_found")
        return ok("schema_version" to 1, "trip" to store.tripJson(trip, car).put("driving_events", store.drivingEvents(trip)), "stale" to false)
    }

    private fun deleteTrip(call: StubCall, id: String): MockResponse {
        val car = store.requireCar(call.device, call.query["vin"])
        if (store.visibleTrips(car).none { it.id == id }) reject(404, "trip_not_found")
        store.deletedTrips += id
        return ok("deleted" to true, "id" to id)
    }

    // --- Billing, membership, beta: always unpaid and refused --------------------------------------

    private fun order(orderNo: String): JSONObject = store.orders[orderNo] ?: reject(404, "order_not_found")

    private fun billingRoutes() {
        val appId = "wxstub0a1b2c3d4e5f"
        val products = JSONArray().put(product("maodou.month", "month", 1800, true)).put(product("maodou.year", "year", 16800, true))
            .put(product("maodou.lifetime", "lifetime", 39800, false))
        route("GET /speed/tesla/wechat-app/products") { call -> store.requireTesla(call.device); ok("available" to true, "appId" to appId, "products" to products) }
        route("POST /speed/tesla/wechat-app/create") { call ->
            store.requireTesla(call.device)
            val productId = call.body.optString("productId")
            if ((0 until products.length()).none { products.getJSONObject(it).getString("id") == productId }) reject(400, "product_not_found")
            val orderNo = "SW" + store.hexToken(30)
            // WeChat Pay signs these app-payment fields. Here sign, prepayid and noncestr are
            // random hex or letters, the order is stored as NOTPAY, and no route in this
            // dispatcher changes that status.
            val payment = JSONObject().put("package", "Sign=WXPay").put("orderNo", orderNo).put("appid", appId).put("partnerid", "1900000109")
                .put("prepayid", "wx" + store.hexToken(28)).put("noncestr", store.token(16).filter(Char::isLetterOrDigit).ifEmpty { "n0nce" })
                .put("timestamp", Instant.now().epochSecond.toString()).put("sign", store.hexToken(32).uppercase())
            store.orders[orderNo] = JSONObject().put("orderNo", orderNo).put("status", "NOTPAY").put("productId", productId).put("requestId", call.body.optString("requestId"))
            ok(JSONObject(order(orderNo).toString()).put("payment", payment))
        }
        route("POST /speed/tesla/wechat-app/query") { call -> store.requireTesla(call.device); ok(JSONObject(order(call.body.optString("orderNo")).toString())) }
        route("GET /speed/tesla/wechat-app/subscriptions") { call ->
            val account = store.requireTesla(call.device)
            ok("subscriptions" to JSONArray(store.subscriptions.filter { it.optString("owner") == account.id }.map(::publicJob)))
        }
        route("POST /speed/tesla/wechat-app/cancel") { call ->
            val account = store.requireTesla(call.device)
            val subscription = store.subscriptions.firstOrNull { it.optString("owner") == account.id && it.optString("code") == call.body.optString("contractCode") }
                ?: reject(404, "subscription_not_found")
            // Auto-renew stops; the paid period is left as it is.
            subscription.put("status", "CANCELLED").put("cancelRequested", true).put("nextChargeAt", JSONObject.NULL)
            ok("subscription" to publicJob(subscription))
        }
        route("GET /speed/tesla/membership/status") { call ->
            val account = store.requireTesla(call.device)
            val paidKey = listOfNotNull(account.id, account.phoneUserId).maxByOrNull { store.paidUntil[it] ?: Instant.EPOCH }
            ok("membership" to store.membership(account.phoneUserId ?: account.id, paidKey))
        }
        route("POST /speed/tesla/membership/activate") { _ -> reject(402, "membership_payment_required") }
        route("POST /speed/membership/revenuecat-sync") { _ -> reject(402, "membership_payment_required") }
        route("GET /speed/android-beta/status") { ok("allowed" to false, "enabled" to true, "reason" to "invitation_required") }
        route("POST /speed/android-beta/activate") { _ -> reject(403, "invitation_code_invalid") }
        route("GET /speed/app-update/check") { store.appUpdate?.let { offered -> ok(JSONObject(offered.toString())) } ?: ok("mode" to "none") }
        route("GET /speed/music/apple/developer-token") { _ -> reject(503, "apple_music_unavailable") }
    }

    private fun product(id: String, kind: String, amount: Int, autoRenew: Boolean) =
        JSONObject().put("id", id).put("kind", kind).put("amount", amount).put("currency", "CNY").put("autoRenew", autoRenew)

    // --- Catalogs: config, dashboards, appearance, wraps, brands --------------------------------------

    private fun themeEntry(id: String): JSONObject? = builtInThemes.firstOrNull { it.first == id }?.let { (themeId, name) ->
        val landscapeOnly = themeId == "navigation-dashboard"
        JSONObject().put("themeId", themeId).put("name", name).put("renderType", "native").put("nativeSubtype", themeId)
            .put("brands", JSONArray().put("tesla").put("other"))
            .put("orientations", if (landscapeOnly) JSONArray().put("landscape") else JSONArray().put("landscape").put("portrait"))
            .put("categoryIdsByOrientation", JSONObject().put("landscape", JSONArray().put("all")).put("portrait", JSONArray().put("all")))
    }

    private fun catalogRoutes() {
        route("GET /speed/config.json") { call ->
            val images = "http://${call.host}/general-images/car-owner-group"
            ok("car_owner_group" to JSONObject().put("qr_code_url", "$images/qr.png")
                    .put("contributor_image_urls", JSONArray(listOf("$images/contributor-1.png", "$images/contributor-2.png"))),
                "android_membership_purchase_enabled" to true, "android_ai_wrap_enabled" to true, "baidu_map_android_ak" to "stand-in-ak",
                "authorization_membership_trial" to JSONObject().put("enabled", false), "home_announcements" to JSONObject(),
                "official_website_url" to "https://share.example/", "rate_url" to "market://details?id=com.telnovel.tesla", "pairingSessionDelay" to 2.5, "webs" to JSONArray())
        }
        val revision = "stub-1"
        route("GET /speed/dashboard-tabs") {
            val categories = JSONArray().put(JSONObject().put("id", "all").put("localizedNames", JSONObject().put("zh-Hans", "全部")))
            ok("contractVersion" to 1, "catalogRevision" to revision, "orientations" to JSONArray(listOf("landscape", "portrait").map {
                JSONObject().put("orientation", it).put("defaultCategoryId", "all").put("categories", categories)
            }))
        }
        route("GET /speed/dashboard-catalog") { call ->
            val themes = JSONArray(builtInThemes.mapNotNull { themeEntry(it.first) })
            if (call.query["default_only"] == "1") ok("contractVersion" to 1, "catalogRevision" to revision, "defaultTheme" to themeEntry("simple"))
            else ok("contractVersion" to 1, "catalogRevision" to revision, "themes" to themes)
        }
        route("GET /speed/web-dashboards/v2/catalog") { ok("contractVersion" to 2, "dashboards" to JSONArray()) }
        route("GET /speed/themes") { ok("themes" to JSONArray(builtInThemes.mapNotNull { themeEntry(it.first) })) }
        route("GET /speed/page-backgrounds/public") { ok("schema_version" to 1, "revision" to revision, "backgrounds" to JSONArray()) }
        route("GET /speed/engine-sounds") { call ->
            ok("schemaVersion" to 1, "environment" to (call.query["environment"] ?: "production"), "sounds" to JSONArray())
        }
        route("GET /speed/vehicle-appearance") { ok("vehicle_appearance" to JSONObject().put("wrapCategories", wrapCategories())) }
        route("GET /speed/vehicle-wraps") { call ->
            val template = call.query["template_id"].orEmpty()
            val category = call.query["category_id"].orEmpty()
            val page = call.query["page"]?.toIntOrNull() ?: 1
            val rows = store.wraps.filter { it.getString("categoryId") == category }
            val wraps = rows.drop((page - 1) * 20).take(20).map {
                JSONObject(it.toString()).put("templateId", template)
                    .put("previewUrl", "${call.scheme}://${call.host}/wrap-images/${it.getString("id")}/$template/thumbnail.png")
            }
            ok("vehicle_wraps" to JSONObject().put("templateId", template).put("categories", wrapCategories()).put("wraps", JSONArray(wraps))
                .put("pagination", JSONObject().put("page", page).put("categoryId", category).put("hasMore", rows.size > page * 20)))
        }
        route("GET /speed/vehicle-wrap-assets") { call -> wrapAsset(call, preview = false) }
        route("GET /speed/vehicle-wrap-preview-assets") { call -> wrapAsset(call, preview = true) }
        route("GET /speed/vehicle-models") { ok("schemaVersion" to 1, "models" to JSONArray()) }
        route("POST /speed/vehicle-wrap-submissions") { call ->
            val image = runCatching { Base64.getDecoder().decode(call.body.optString("base64")) }.getOrNull()
            if (image == null || image.size < 8 || image[1] != 'P'.code.toByte()) reject(400, "wrap_image_invalid")
            val submission = JSONObject().put("id", "ws_" + store.hexToken(16)).put("templateId", call.body.optString("templateId"))
                .put("status", "pending_review").put("fileName", call.body.optString("fileName")).put("bytes", image.size)
            store.wrapSubmissions += submission
            ok("submission" to submission)
        }
        route("GET /speed/tesla/ai-wrap/catalog") { ok("models" to JSONArray().put(JSONObject().put("id", store.vehicle.getString("carType")).put("name", "Model 3"))) }
        route("GET /speed/tesla/ai-wrap/jobs") { call ->
            val account = store.requireTesla(call.device)
            val jobs = store.aiWrapJobs.values.filter { it.optString("owner") == account.id }
            ok("jobs" to JSONArray(jobs.map(::publicJob)), "quota" to quota(account, jobs.size))
        }
        route("POST /speed/tesla/ai-wrap/jobs") { call ->
            val account = store.requireTesla(call.device)
            val keyword = call.body.optString("keyword").trim()
            if (keyword.isEmpty() || keyword.length > 60) reject(400, "ai_wrap_keyword_invalid")
            store.aiWrapJobs.values.firstOrNull { it.optString("requestId") == call.body.optString("requestId") }?.let { return@route ok("task" to publicJob(it)) }
            val used = store.aiWrapJobs.values.count { it.optString("owner") == account.id }
            if (!store.isMember(account) && used >= 1) reject(403, "membership_required")
            val id = "job_" + store.hexToken(12)
            store.aiWrapJobs[id] = JSONObject().put("id", id).put("owner", account.id).put("requestId", call.body.optString("requestId"))
                .put("keyword", keyword).put("templateId", call.body.optString("templateId", store.vehicle.getString("carType")))
                .put("modelName", "Model 3").put("stage", "queued").put("stageLabel", "排队中").put("savedForReuse", false)
            ok("task" to publicJob(store.aiWrapJobs.getValue(id)))
        }
        route("GET /speed/vehicle-brands") {
            ok("brands" to JSONArray(store.brands.map {
                JSONObject().put("id", it.getString("id")).put("name", it.getString("name"))
                    .put("logoUrl", "https://vehicle-artwork.cdn.example/general-images/vehicle-brand-logos/${it.getString("id")}.png")
            }))
        }
        route("GET /speed/vehicle-library/catalog") {
            ok("schemaVersion" to 1, "platform" to "android", "assetCount" to store.vehicleModels.size, "models" to JSONArray(store.vehicleModels.map {
                val preview = "/general-images/vehicle-side-previews/${it.identifier}-side.png"
                JSONObject().put("identifier", it.identifier).put("displayName", it.entry.getString("displayName"))
                    .put("vehicle", JSONObject().put("brand", it.entry.getString("brand")).put("model", it.entry.getString("model")).put("year", it.entry.getInt("year")))
                    .put("manifestJSON", it.manifest.toString()).put("downloadURL", it.manifest.getString("downloadURL"))
                    .put("encryptedByteCount", it.encrypted.size)
                    .put("sidePreviewURL", "https://vehicle-artwork.cdn.example$preview").put("sidePreviewSHA256", StubStore.sha256(png(preview, 128)))
            }))
        }
        route("POST /speed/navigation-forks") { ok("forks" to JSONArray()) }
        // A miss is ok=false/not_found with status 200 (the app caches it as absent; any other status is an error).
        route("GET /speed/music-artwork") { call ->
            fun norm(value: String?) = value.orEmpty().trim().lowercase()
            store.musicLibrary.firstOrNull { norm(it.optString("name")) == norm(call.query["title"]) && norm(it.optString("artistName")) == norm(call.query["artist"]) }
                ?.let { ok("artworkUrl" to "http://${call.host}/general-images/music-artwork/${it.getString("id")}.png") }
                ?: json(200, JSONObject().put("ok", false).put("error", "not_found"))
        }
    }

    private fun quota(account: TeslaAccount, used: Int) = JSONObject().put("freeLimit", 1)
        .put("remaining", if (store.isMember(account)) 99 else (1 - used).coerceAtLeast(0))

    /** A queued job is painted on the next read: the stand-in generator fills a plain image. */
    private fun aiWrapJob(call: StubCall, id: String, save: Boolean): MockResponse {
        val account = store.requireTesla(call.device)
        val job = store.aiWrapJobs[id]?.takeIf { it.optString("owner") == account.id } ?: reject(404, "ai_wrap_job_not_found")
        if (job.optString("stage") == "queued") {
            job.put("stage", "completed").put("stageLabel", "已完成").put("imageUrl", "http://${call.host}/ai-wrap/images/$id.png")
                .put("downloadUrl", "http://${call.host}/ai-wrap/images/$id.png")
        }
        if (save && call.method == "POST") job.put("savedForReuse", true)
        return ok("task" to publicJob(job))
    }

    private fun wrapCategories() = JSONArray(store.wrapCategories.map { category ->
        JSONObject(category.toString()).put("wrapCount", store.wraps.count { it.getString("categoryId") == category.getString("id") })
    })

    /** A wrap's texture for one template: the WebP preview, or the full PNG with its hash and size. */
    private fun wrapAsset(call: StubCall, preview: Boolean): MockResponse {
        val wrap = store.wraps.firstOrNull { it.getString("id") == call.query["wrap_id"] } ?: reject(404, "wrap_not_found")
        val template = call.query["template_id"].orEmpty().ifBlank { reject(400, "template_required") }
        val path = "/wrap-images/${wrap.getString("id")}/$template/${if (preview) "preview.webp" else "wrap.png"}"
        val asset = JSONObject().put("wrapId", wrap.getString("id")).put("templateId", template)
            .put("assetVersion", wrap.getString("assetVersion")).put("imageUrl", "${call.scheme}://${call.host}$path")
        if (!preview) asset.put("sha256", StubStore.sha256(wrapImage(path))).put("width", 1024).put("height", 1024)
        return ok("wrap_asset" to asset)
    }

    private fun publicJob(job: JSONObject) = JSONObject(job.toString()).apply { remove("owner") }

    // --- Address search and routes ---------------------------------------------------------------------

    private fun placeJson(place: JSONObject, distance: Double? = null) = JSONObject().put("id", place.getString("id")).put("name", place.getString("name"))
        .put("address", place.getString("address")).put("cityname", place.getString("city")).put("district", place.getString("district"))
        .put("type", place.getString("type")).put("location", "${place.getDouble("lon")},${place.getDouble("lat")}")
        .put("parking_price", place.opt("parking") ?: JSONObject.NULL).put("parking_availability_text", place.opt("availability") ?: JSONObject.NULL)
        .put("charging_summary", place.opt("charging") ?: JSONObject.NULL).apply { distance?.let { put("distance", it.toInt()) } }

    private fun search(keyword: String) = store.places.filter { place ->
        keyword.isNotBlank() && listOf("name", "address", "district").any { place.getString(it).contains(keyword.trim(), ignoreCase = true) }
    }

    private fun lonLat(value: String?): Pair<Double, Double> = value?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
        ?.takeIf { it.size == 2 }?.let { it[0] to it[1] } ?: reject(400, "coordinate_required")

    private fun mapRoutes() {
        route("GET /speed/tesla/map/address-inputtips") { call -> ok("results" to JSONArray(search(call.query["keyword"].orEmpty()).take(10).map { placeJson(it) })) }
        route("GET /speed/tesla/map/address-search") { call ->
            val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            ok("results" to JSONArray(search(call.query["keyword"].orEmpty()).drop((page - 1) * 10).take(10).map { placeJson(it) }))
        }
        for ((path, type) in listOf("nearby-parking" to "parking", "nearby-charging-stations" to "charging")) {
            route("GET /speed/tesla/map/$path") { call ->
                val lat = call.query["lat"]?.toDoubleOrNull() ?: reject(400, "coordinate_required")
                val lon = call.query["lon"]?.toDoubleOrNull() ?: reject(400, "coordinate_required")
                val radius = call.query["radius"]?.toDoubleOrNull() ?: 5000.0
                ok("results" to JSONArray(store.nearest(lat, lon, type, radius).map { placeJson(it.first, it.second) }))
            }
        }
        route("GET /speed/tesla/map/reverse-geocode") { call ->
            val lat = call.query["lat"]?.toDoubleOrNull() ?: reject(400, "coordinate_required")
            val lon = call.query["lon"]?.toDoubleOrNull() ?: reject(400, "coordinate_required")
            val near = store.nearest(lat, lon, null, 3000.0).firstOrNull()?.first
            ok("displayName" to near?.let { "${it.getString("district")}${it.getString("name")}附近" }, "city" to near?.getString("city"))
        }
        route("GET /speed/tesla/map/driving-routes") { call ->
            val (lon1, lat1) = lonLat(call.query["origin"])
            val (lon2, lat2) = lonLat(call.query["destination"])
            val straight = StubStore.distanceMeters(lat1, lon1, lat2, lon2)
            val routes = JSONArray()
            val variants = if (call.query["include_alternatives"] == "true") listOf(0.0, 0.15) else listOf(0.0)
            variants.forEachIndexed { index, bend ->
                // A road is not straight: the path bows away from the chord, and its length and time follow the path.
                val points = (0..20).map { i ->
                    val t = i / 20.0
                    val bow = bend * kotlin.math.sin(Math.PI * t)
                    StubStore.lerp(lon1, lon2, t) - bow * (lat2 - lat1) to StubStore.lerp(lat1, lat2, t) + bow * (lon2 - lon1)
                }
                val length = points.zipWithNext().sumOf { (a, b) -> StubStore.distanceMeters(a.second, a.first, b.second, b.first) } * 1.25
                val polyline = points.joinToString(";") { String.format(java.util.Locale.ROOT, "%.6f,%.6f", it.first, it.second) }
                routes.put(JSONObject().put("index", index).put("distance", length.toInt()).put("duration", (length / (35_000.0 / 3600)).toInt())
                    .put("tolls", 0).put("traffic_lights", (length / 800).toInt()).put("polyline", polyline).put("strategy", if (index == 0) "fastest" else "alternative")
                    .put("steps", JSONArray().put(JSONObject().put("instruction", "沿道路行驶 ${(length / 1000).toInt()} 公里到达目的地")
                        .put("distance", length.toInt()).put("duration", (length / (35_000.0 / 3600)).toInt()).put("action", "straight").put("polyline", polyline))))
            }
            if (straight < 1.0) reject(400, "route_too_short")
            ok("source" to "stub", "coordinate_type" to (call.query["origin_coord_type"]?.takeIf { it in setOf("gcj02", "wgs84", "bd09") } ?: "gcj02"),
                "cache_status" to "miss", "routes" to routes)
        }
    }

    // --- Push preferences and other hosts ---------------------------------------------------------------

    private fun otherHostRoutes() {
        for (kind in listOf("trip", "charging")) {
            route("POST /speed/tesla/push/$kind-preferences") { call ->
                val key = "${call.query["device_id"] ?: call.device}:$kind"
                if (call.body.has("enabled")) store.pushPreferences[key] = call.body.getBoolean("enabled")
                ok("enabled" to (store.pushPreferences[key] ?: true))
            }
        }
        route("POST /speed/tesla/push/trip-clicked") { call -> store.pushClicks += call.body.optString("delivery_id"); ok() }
        route("POST /speed/tesla/push/register") { call -> store.pushRegistrations[call.device] = call.body; ok() }
        route("POST /speed/tesla/push/unregister") { call ->
            val token = call.body.optString("device_token")
            if (store.pushRegistrations[call.device]?.optString("device_token") == token) store.pushRegistrations.remove(call.device)
            ok()
        }
        // Unlike a real forecast, longitude, the requested variables and any time zone parameter
        // are ignored. Times are in the store's zone, and weather code, cloud cover, humidity and
        // precipitation are fixed, with each day's range set at mean ± 4 °C. For latitude 31 on
        // day-of-year 200 the mean is 27 − 13.95 + 10 = 23.05 °C, and at 15:00 the current reading
        // is 27.05 °C.
        route("GET /v1/forecast") { call ->
            val lat = call.query["latitude"]?.toDoubleOrNull() ?: reject(400, "latitude_required")
            val now = Instant.now().truncatedTo(ChronoUnit.HOURS)
            val day = LocalDate.now(store.zone)
            // A plain climate model: warmer near the equator and in summer, with a daily swing.
            fun mean(date: LocalDate) = 27 - 0.45 * kotlin.math.abs(lat) + 10 * cos(2 * Math.PI * (date.dayOfYear - 200) / 365.0)
            val hour = now.atZone(store.zone).hour
            val current = mean(day) + 4 * cos(2 * Math.PI * (hour - 15) / 24.0)
            val days = (0 until 5).map { day.plusDays(it.toLong()) }
            MockResponse().setHeader("Content-Type", "application/json").setBody(JSONObject()
                .put("timezone", store.zone.id).put("utc_offset_seconds", store.zone.rules.getOffset(now).totalSeconds)
                .put("current_units", JSONObject().put("time", "unixtime").put("temperature_2m", "°C"))
                .put("current", JSONObject().put("time", now.epochSecond).put("temperature_2m", StubStore.round(current)).put("weather_code", 1)
                    .put("is_day", if (hour in 6..18) 1 else 0).put("cloud_cover", 20).put("precipitation", 0.0).put("relative_humidity_2m", 60))
                .put("daily_units", JSONObject().put("time", "unixtime").put("temperature_2m_min", "°C").put("temperature_2m_max", "°C"))
                .put("daily", JSONObject().put("time", JSONArray(days.map { it.atStartOfDay(store.zone).toEpochSecond() }))
                    .put("temperature_2m_min", JSONArray(days.map { StubStore.round(mean(it) - 4) }))
                    .put("temperature_2m_max", JSONArray(days.map { StubStore.round(mean(it) + 4) }))
                    .put("weather_code", JSONArray(days.map { 1 }))).toString())
        }
        route("POST /api/file/upload") { call -> store.uploads += call.raw.length; ok("bytes" to call.raw.length) }
        route("POST /v1/events") { call ->
            val device = call.body.optJSONObject("common")?.optString("device_id").orEmpty()
            var (accepted, duplicates, skipped) = Triple(0, 0, 0)
            for (event in call.body.optJSONArray("events")?.objects().orEmpty()) when {
                event.optString("event").isBlank() || event.opt("timestamp") == null -> skipped++
                store.events.putIfAbsent("$device|${event.optString("event")}|${event.opt("timestamp")}|${event.optJSONObject("attrs")}", event) == null -> accepted++
                else -> duplicates++
            }
            ok("accepted" to accepted, "duplicates" to duplicates, "skipped" to skipped)
        }
        // Apple Music checks both the developer token and the Music-User-Token and reports
        // failures in an errors array. Here any two non-blank headers are accepted, and a refusal
        // is a 401 with ok:false and error unauthorized.
        route("GET /v1/me/library/songs") { call ->
            if (call.headers["Authorization"]?.removePrefix("Bearer ").isNullOrBlank() || call.headers["Music-User-Token"].isNullOrBlank()) reject(401, "unauthorized")
            val offset = call.query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 100
            val songs = store.musicLibrary.drop(offset).take(limit).map { song ->
                JSONObject().put("id", song.getString("id")).put("type", "library-songs").put("attributes", JSONObject()
                    .put("name", song.getString("name")).put("artistName", song.getString("artistName")).put("inFavorites", song.optBoolean("inFavorites"))
                    .put("playParams", JSONObject().put("id", song.getString("id")).put("kind", "song").put("isLibrary", true)))
            }
            json(200, JSONObject().put("data", JSONArray(songs))
                .put("next", if (offset + limit < store.musicLibrary.size) "/v1/me/library/songs?offset=${offset + limit}" else JSONObject.NULL))
        }
        watchRoutes()
    }

    // --- Watch bindings: a watch key bound to the car account through a one-time challenge ----------

    private fun watchRoutes() {
        route("GET /speed/tesla/watch/status") { call ->
            val account = store.requireTesla(call.device)
            ok("parent_account_id" to account.id, "parent_auth_generation" to account.generation.toString(), "account_status" to "connected",
                "bindings" to JSONArray(store.watchBindings.filter { it.getString("parent_account_id") == account.id }),
                "vehicles" to JSONArray(store.cars.map { JSONObject().put("vin", it.vin).put("display_name", it.vehicle.getString("name")) }))
        }
        route("POST /speed/tesla/watch/challenge") { call ->
            val account = store.requireTesla(call.device)
            if (call.body.optString("watch_platform") != "wear_os") reject(400, "watch_binding_body_invalid")
            val id = "wch_" + store.hexToken(32)
            val expires = Instant.now().plusSeconds(120).toEpochMilli()
            store.watchChallenges[id] = JSONObject(call.raw).put("parent_account_id", account.id)
                .put("parent_auth_generation", account.generation.toString()).put("expires_at_ms", expires)
            ok("challenge_id" to id, "expires_at_ms" to expires)
        }
        route("POST /speed/tesla/watch/bind") { call ->
            val account = store.requireTesla(call.device)
            val challenge = store.watchChallenges[call.body.optString("challenge_id")]
            if (challenge == null || challenge.getString("parent_account_id") != account.id || challenge.getLong("expires_at_ms") < Instant.now().toEpochMilli() ||
                challenge.getString("parent_auth_generation") != account.generation.toString()) reject(400, "watch_challenge_invalid")
            fun field(name: String) = call.body.optString(name).ifBlank { challenge.optString(name) }
            val key = field("watch_auth_public_key")
            val point = runCatching { Base64.getUrlDecoder().decode(key) }.getOrNull()
            if (point?.size != 65 || point[0] != 4.toByte() || StubStore.sha256(point) != field("watch_auth_key_id")) reject(400, "watch_binding_body_invalid")
            store.watchChallenges.remove(call.body.optString("challenge_id"))
            val binding = JSONObject().put("binding_id", "wb_" + store.hexToken(24)).put("parent_account_id", account.id)
                .put("parent_auth_generation", account.generation.toString()).put("watch_auth_public_key", key)
                .put("watch_auth_key_id", field("watch_auth_key_id")).put("watch_platform", challenge.optString("watch_platform"))
                .put("created_at", Instant.now().toString())
            store.watchBindings.removeAll { it.getString("watch_auth_key_id") == binding.getString("watch_auth_key_id") }
            store.watchBindings += binding
            ok("binding" to binding)
        }
    }

    private fun legalPage(call: StubCall): MockResponse {
        val name = call.path.substringAfterLast('/').removeSuffix(".html")
        val title = mapOf("terms" to "用户协议", "privacy" to "隐私政策", "membership" to "会员服务协议", "acknowledgements" to "开源许可")[name]
            ?: reject(404, "not_found")
        return html(title, "<p>这是替身服务器提供的$title 页面。</p>")
    }
}
