/*
 * Stands in for the product's backend (its HTTP API, the SSE control stream and the WHEP endpoint)
 * and for its MAVLink WebSocket relay: servers that command drones, which can't be had here. The
 * HTTP side runs on the JDK's HttpServer, the relay on OkHttp's MockWebServer, both bound to
 * 127.0.0.1 on free ports. Every answer is computed from the request and the state kept here:
 * one-time paste codes, HMAC-signed JWT-shaped tokens, refresh rotation, the active org, the
 * tunnel holders, the frames the relay received and the live WHEP sessions.
 *
 * Seed: the pilot (PILOT_ID, PILOT_NAME, PILOT_EMAIL) belongs to org_ridge "Ridge Survey" (the
 * default org) and org_coast "Coastal Ops", not to org_delta "Delta Works" (whose drone is 403).
 *   org_ridge: drone_7f3a9c Kestrel 2 (live, flown), drone_2c81d0 Heron (live, no profile),
 *              drone_9e4b17 Osprey (not live, flown)
 *   org_coast: drone_a1d5f2 Tern (live, station), drone_64c0b8 Gannet (not live, no profile)
 *   org_delta: drone_5d20e1 Plover (live, flown)
 * A drone's deployment (the `dep` claim, the relay's /ws/{deployment}) is "dep_" + its hex part.
 * A WHEP offer for a drone that is not live answers 503 with Retry-After.
 *
 * The capabilities document (GET /api/assets/{id}/capabilities), read by the Go core stand-in:
 *   {"asset_id":"drone_7f3a9c","board":"mk32",
 *    "profile":{"kind":"flown","bindings":[{"control":"left_x","action":"yaw"},...]}}
 * kind is "flown" or "station"; controls are left_x, left_y, right_x, right_y, ld1. An asset
 * without a stick profile has no "profile" key.
 *
 * The public members after start() and close() are controls for runs and tests.
 */
package ai.lanvania.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.withLock

class StandInBackend : Closeable {
    private class User(val id: String, val name: String, val email: String, val orgs: List<String>)
    private class Asset(val id: String, val name: String, val org: String, val live: Boolean, val profile: JSONObject?) {
        val deployment = "dep_" + id.substringAfter('_')
    }
    private class Refresh(val userId: String, val sid: String, val expS: Long)
    private class Caller(val user: User, val org: String)
    private class Hold(val asset: String, val userId: String, val name: String, val surface: String, val ws: WebSocket?, var expS: Long)

    private val orgs = linkedMapOf("org_ridge" to "Ridge Survey", "org_coast" to "Coastal Ops", "org_delta" to "Delta Works")
    private val users = listOf(User(PILOT_ID, PILOT_NAME, PILOT_EMAIL, listOf("org_ridge", "org_coast")))
    private val assets = listOf(
        Asset("drone_7f3a9c", "Kestrel 2", "org_ridge", true, profile("flown", FLOWN)),
        Asset("drone_2c81d0", "Heron", "org_ridge", true, null),
        Asset("drone_9e4b17", "Osprey", "org_ridge", false, profile("flown", FLOWN)),
        Asset("drone_a1d5f2", "Tern", "org_coast", true, profile("station", STATION)),
        Asset("drone_64c0b8", "Gannet", "org_coast", false, null),
        Asset("drone_5d20e1", "Plover", "org_delta", true, profile("flown", FLOWN)),
    ).associateBy { it.id }

    // All state below is guarded by lock; changed is signalled whenever a tunnel's holders change.
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val pasteCodes = HashMap<String, String>() // code -> email
    private val usedCodes = HashSet<String>()
    private val refreshTokens = HashMap<String, Refresh>()
    private val revokedSids = HashSet<String>()
    private val activeOrg = HashMap<String, String>().apply { users.forEach { put(it.id, it.orgs[0]) } }
    private val refused = HashMap<String, String>() // email -> country ("" when unknown)
    private val tunnels = HashMap<String, MutableList<Hold>>() // asset -> holders
    private val counts = HashMap<String, IntArray>() // asset -> manual, gimbal, other
    private val wheps = HashMap<String, String>() // session -> asset
    private var nextJti = 1L
    private var minJti = 1L
    private var failNext = false
    private var closed = false

    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-backend").apply { isDaemon = true } }
    private val ticks = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stand-in-relay-ticks").apply { isDaemon = true } }
    private var http: HttpServer? = null
    private val ws = MockWebServer()

    /** http://127.0.0.1:P: the HTTP API, the control stream and WHEP. */
    lateinit var base: String
        private set
    /** ws://127.0.0.1:Q: the relay's WebSocket base (the app appends /ws/{deployment}). */
    lateinit var relay: String
        private set

    fun start(): StandInBackend {
        val loopback = InetAddress.getByName("127.0.0.1")
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        server.createContext("/") { serve(it) }
        server.executor = pool
        server.start()
        http = server
        base = "http://127.0.0.1:${server.address.port}"
        ws.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = upgrade(request)
        }
        ws.start(loopback, 0)
        relay = "ws://127.0.0.1:${ws.port}"
        ticks.scheduleWithFixedDelay({ expireHolds() }, 1, 1, TimeUnit.SECONDS)
        return this
    }

    override fun close() {
        lock.withLock { closed = true; changed.signalAll() }
        ticks.shutdownNow()
        http?.stop(0)
        runCatching { ws.close() }
        pool.shutdownNow()
    }

    // Controls for runs and tests.

    /** A fresh one-time paste code for the pilot, as the login page hands out. */
    fun pasteCode(): String = lock.withLock {
        val code = (1..3).joinToString("-") { (1..4).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("") }
        pasteCodes[code] = PILOT_EMAIL
        code
    }

    /** Refuses the pilot for [country] (null: refused with the country unknown). */
    fun refuseCountry(country: String?) = lock.withLock { refused[PILOT_EMAIL] = country.orEmpty() }

    /** Another user (OTHER_NAME, on the rc surface) holds [assetId]'s tunnel until the result is closed. */
    fun holdByOther(assetId: String): Closeable {
        val hold = Hold(assetId, OTHER_ID, OTHER_NAME, "rc", null, Long.MAX_VALUE)
        lock.withLock { tunnels.getOrPut(assetId) { mutableListOf() }.add(hold); changed.signalAll() }
        return Closeable { lock.withLock { tunnels[assetId]?.remove(hold); changed.signalAll() } }
    }

    /** The user ids holding [assetId]'s tunnel. */
    fun holders(assetId: String): List<String> = lock.withLock { tunnels[assetId].orEmpty().map { it.userId } }

    /** Binary frames the relay received for [assetId], by kind: manual (69), gimbal (76), other. */
    fun frames(assetId: String): Map<String, Int> = lock.withLock {
        val c = counts[assetId] ?: IntArray(3)
        mapOf("manual" to c[0], "gimbal" to c[1], "other" to c[2])
    }

    /** WHEP sessions answered and not yet deleted. */
    fun liveWhep(): Int = lock.withLock { wheps.size }

    /** Every access token issued so far is refused from now on; refreshed ones are good. */
    fun expireAccess() = lock.withLock { minJti = nextJti }

    /** The next bearer-protected call answers 401, once. */
    fun rejectNextBearer() = lock.withLock { failNext = true }

    // HTTP.

    private fun serve(ex: HttpExchange) {
        try { route(ex) } catch (_: Exception) { runCatching { reply(ex, 500, err("internal")) } } finally { ex.close() }
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val post = ex.requestMethod == "POST"
        when {
            ex.requestMethod == "GET" && path == "/cli/login" -> loginPage(ex)
            post && path == "/cli/token/exchange-paste" -> exchange(ex)
            post && path == "/cli/token/refresh" -> refresh(ex)
            post && path == "/cli/logout" -> logout(ex)
            else -> authed(ex, path)
        }
    }

    private fun loginPage(ex: HttpExchange) {
        // The page hands out a paste code for the fixed pilot as soon as the query names the
        // google factor: no redirect to Google and no credential check takes place, so any caller
        // of this URL is signed in as the pilot.
        if (query(ex)["factor"] != "google") return reply(ex, 400, "unknown sign-in factor\n", "text/plain")
        val code = pasteCode()
        reply(
            ex, 200,
            "<!doctype html><html><head><title>Signed in</title></head><body>" +
                "<p>Signed in as $PILOT_EMAIL. Paste this code into the app:</p>" +
                "<p><code id=\"paste-code\">$code</code></p><p>The code works once.</p></body></html>\n",
            "text/html; charset=utf-8",
        )
    }

    private fun exchange(ex: HttpExchange) {
        val code = jsonBody(ex)?.optString("paste_code").orEmpty()
        if (code.isEmpty()) return reply(ex, 400, err("bad_request"))
        val (status, body) = lock.withLock {
            val email = pasteCodes[code]
            when {
                code in usedCodes -> 410 to err("code_used")
                email == null -> 404 to err("code_unknown")
                else -> refusal(user(email = email)) ?: run {
                    pasteCodes.remove(code)
                    usedCodes.add(code)
                    200 to issue(user(email = email), "sid_" + randomHex(8))
                }
            }
        }
        reply(ex, status, body)
    }

    private fun refresh(ex: HttpExchange) {
        val token = jsonBody(ex)?.optString("refresh_token").orEmpty()
        if (token.isEmpty()) return reply(ex, 400, err("bad_request"))
        val (status, body) = lock.withLock {
            val r = refreshTokens[token]
            if (r == null || r.expS <= nowS()) return@withLock 401 to err("invalid_grant")
            refusal(user(id = r.userId)) ?: run {
                refreshTokens.remove(token) // rotated: the old token is now unknown
                200 to issue(user(id = r.userId), r.sid)
            }
        }
        reply(ex, status, body)
    }

    private fun logout(ex: HttpExchange) {
        val token = jsonBody(ex)?.optString("refresh_token") ?: return reply(ex, 400, err("bad_request"))
        lock.withLock {
            refreshTokens.remove(token)?.let { r ->
                revokedSids.add(r.sid)
                refreshTokens.values.removeIf { it.sid == r.sid }
            }
        }
        reply(ex, 204)
    }

    private fun authed(ex: HttpExchange, path: String) {
        val get = ex.requestMethod == "GET"
        val switch = SWITCH_PATH.matchEntire(path)?.takeIf { ex.requestMethod == "POST" }
        val asset = ASSET_PATH.matchEntire(path)
        val list = get && (path == "/api/drones/operable" || path == "/api/orgs")
        if (!list && switch == null && asset == null) return reply(ex, 404, err("not_found"))
        val caller = caller(ex) ?: return reply(ex, 401, err("unauthorized"))
        lock.withLock { refusal(caller.user) }?.let { return reply(ex, it.first, it.second) }
        val user = caller.user
        when {
            path == "/api/drones/operable" -> {
                val drones = assets.values.filter { it.org == caller.org && it.org in user.orgs }
                    .map { JSONObject().put("id", it.id).put("name", it.name).put("live", it.live) }
                reply(ex, 200, JSONObject().put("drones", JSONArray(drones)).toString())
            }
            path == "/api/orgs" ->
                reply(ex, 200, JSONObject().put("orgs", JSONArray(user.orgs.map { JSONObject().put("id", it).put("name", orgs[it]) })).toString())
            switch != null -> {
                val id = decode(switch.groupValues[1])
                if (id !in orgs) return reply(ex, 404, err("org_unknown"))
                if (id !in user.orgs) return reply(ex, 403, err("not_a_member"))
                lock.withLock { activeOrg[user.id] = id }
                reply(ex, 204)
            }
            asset != null -> {
                val a = assets[decode(asset.groupValues[1])] ?: return reply(ex, 404, err("asset_unknown"))
                if (a.org !in user.orgs) return reply(ex, 403, err("not_operable"))
                when (ex.requestMethod + " " + asset.groupValues[2] + if (asset.groupValues[3].isEmpty()) "" else "/") {
                    "GET capabilities" -> reply(ex, 200, capabilities(a))
                    "POST mavlink-operator-tokens" -> mint(ex, user, a)
                    "GET connection-stream" -> stream(ex, a)
                    "POST live/whep" -> offer(ex, a)
                    "DELETE live/whep/" -> {
                        val gone = lock.withLock { wheps[asset.groupValues[3]] == a.id && wheps.remove(asset.groupValues[3]) != null }
                        if (gone) reply(ex, 204) else reply(ex, 404, err("session_unknown"))
                    }
                    else -> reply(ex, 404, err("not_found"))
                }
            }
        }
    }

    private fun capabilities(a: Asset): String {
        val doc = JSONObject().put("asset_id", a.id).put("board", "mk32")
        a.profile?.let { doc.put("profile", it) }
        return doc.toString()
    }

    /** Operator token: claims token_use, sub, asset, dep, surface, install_id, iat, exp. */
    private fun mint(ex: HttpExchange, user: User, a: Asset) {
        val body = jsonBody(ex) ?: return reply(ex, 400, err("bad_request"))
        val surface = body.optString("surface")
        val installId = body.optString("install_id")
        if (surface !in SURFACES || installId.isEmpty()) return reply(ex, 400, err("bad_request"))
        if (query(ex)["renew"] == "1") {
            val old = ex.requestHeaders.getFirst(RENEW_HEADER) ?: return reply(ex, 400, err("renew_token_missing"))
            val c = operatorClaims(old, a.deployment)
            if (c == null || c.optString("sub") != user.id) return reply(ex, 403, err("renew_refused"))
        }
        val now = nowS()
        val token = sign(
            JSONObject().put("token_use", "operator").put("sub", user.id).put("asset", a.id).put("dep", a.deployment)
                .put("surface", surface).put("install_id", installId).put("iat", now).put("exp", now + OPERATOR_TTL_S),
        )
        reply(ex, 200, JSONObject().put("token", token).put("deployment", a.deployment).toString())
    }

    /** One control.read event at once, then on every change of the tunnel and at least every 2 s. */
    private fun stream(ex: HttpExchange, a: Asset) {
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        var last = ""
        var sentAt = 0L
        while (true) {
            val read = lock.withLock {
                var now = controlRead(a.id)
                while (!closed && now == last) {
                    val left = sentAt + EVENT_EVERY_MS - System.currentTimeMillis()
                    if (left <= 0) break
                    changed.await(left, TimeUnit.MILLISECONDS)
                    now = controlRead(a.id)
                }
                if (closed) null else now
            } ?: return
            out.write("event: control.read\ndata: $read\n\n".toByteArray())
            out.flush()
            last = read
            sentAt = System.currentTimeMillis()
        }
    }

    private fun controlRead(assetId: String): String {
        val holds = tunnels[assetId].orEmpty()
        val holders = holds.map { JSONObject().put("user_id", it.userId).put("name", it.name).put("surface", it.surface) }
        val control = JSONObject().put("transport", "mavlink-tunnel")
            .put("state", if (holds.isEmpty()) "available" else "held").put("holders", JSONArray(holders))
        return JSONObject().put("asset_id", assetId).put("bindings", JSONArray().put(JSONObject().put("control", control))).toString()
    }

    private fun offer(ex: HttpExchange, a: Asset) {
        val arrivalNs = Instant.now().let { it.epochSecond * 1_000_000_000L + it.nano }
        if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/sdp") != true) return reply(ex, 415, err("sdp_expected"))
        val answer = answerSdp(ex.requestBody.readBytes().toString(Charsets.UTF_8)) ?: return reply(ex, 400, err("no_video_section"))
        if (!a.live) {
            ex.responseHeaders.set("Retry-After", "5")
            return reply(ex, 503, err("not_live"))
        }
        val session = randomHex(16)
        lock.withLock { wheps[session] = a.id }
        ex.responseHeaders.set("Location", "${ex.requestURI.rawPath}/$session")
        ex.responseHeaders.set("X-Lanvania-Server-Time", arrivalNs.toString())
        ex.responseHeaders.set("X-Lanvania-Stamp", "arrival")
        reply(ex, 201, answer, "application/sdp")
    }

    /**
     * The answer to [offer]: its m=video section keeps the mid and the payload types (with their
     * rtpmap/fmtp/rtcp-fb lines), sends only, and carries this side's ICE credentials, fingerprint
     * and a host candidate on 127.0.0.1; any other section is rejected (port 0). Null when the
     * offer has no m=video.
     */
    private fun answerSdp(offer: String): String? {
        val sections = mutableListOf<MutableList<String>>()
        for (line in offer.lines().map { it.trimEnd('\r') }.filter { it.isNotEmpty() }) {
            if (line.startsWith("m=")) sections.add(mutableListOf(line)) else sections.lastOrNull()?.add(line)
        }
        if (sections.none { it[0].startsWith("m=video ") }) return null
        val mids = sections.mapNotNull { s -> s.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") }
        // The fingerprint is random bytes, not the hash of a certificate, and nothing here binds
        // the chosen port or answers ICE checks on it, so a client's ICE and DTLS setup against
        // this answer cannot complete and no video is sent, whereas the answer of a WHEP server
        // leads to a live media session.
        val fingerprint = ByteArray(32).also { random.nextBytes(it) }.joinToString(":") { "%02X".format(it) }
        val port = 40000 + random.nextInt(20000)
        val sdp = StringBuilder()
        fun add(line: String) { sdp.append(line).append("\r\n") }
        listOf("v=0", "o=- ${random.nextLong() and Long.MAX_VALUE} 2 IN IP4 127.0.0.1", "s=-", "t=0 0").forEach(::add)
        if (mids.isNotEmpty()) add("a=group:BUNDLE ${mids.joinToString(" ")}")
        add("a=ice-lite")
        for (s in sections) {
            val m = s[0].removePrefix("m=").split(' ').filter { it.isNotEmpty() }
            val mid = s.firstOrNull { it.startsWith("a=mid:") }
            if (m[0] != "video" || m.size < 4) {
                add("m=${m[0]} 0 ${m.drop(2).joinToString(" ")}")
                mid?.let(::add)
                add("a=inactive")
                continue
            }
            val pts = m.drop(3)
            listOfNotNull(
                "m=video $port ${m[2]} ${pts.joinToString(" ")}", "c=IN IP4 127.0.0.1", mid,
                "a=ice-ufrag:${randomHex(4)}", "a=ice-pwd:${randomHex(12)}", "a=fingerprint:sha-256 $fingerprint",
                "a=setup:passive", "a=sendonly", "a=rtcp-mux",
            ).forEach(::add)
            s.filter { l -> PT_ATTRS.any { l.startsWith(it) } && l.substringAfter(':').substringBefore(' ') in pts }.forEach(::add)
            add("a=candidate:1 1 udp 2130706431 127.0.0.1 $port typ host")
            add("a=end-of-candidates")
        }
        return sdp.toString()
    }

    // Tokens and sessions.

    private fun issue(user: User, sid: String): String {
        val now = nowS()
        val access = sign(
            JSONObject().put("token_use", "access").put("sub", user.id).put("email", user.email)
                .put("org_id", activeOrg.getValue(user.id)).put("sid", sid).put("jti", nextJti++)
                .put("iat", now).put("exp", now + ACCESS_TTL_S),
        )
        val refresh = "rt_" + randomHex(24)
        refreshTokens[refresh] = Refresh(user.id, sid, now + REFRESH_TTL_S)
        return JSONObject().put("access_token", access).put("access_token_expires_at", rfc3339(now + ACCESS_TTL_S))
            .put("refresh_token", refresh).put("refresh_token_expires_at", rfc3339(now + REFRESH_TTL_S))
            .put("user_id", user.id).put("email", user.email).toString()
    }

    private fun caller(ex: HttpExchange): Caller? = lock.withLock {
        if (failNext) return@withLock null.also { failNext = false }
        val c = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }
            ?.let { verify(it.removePrefix("Bearer ").trim()) } ?: return@withLock null
        val valid = c.optString("token_use") == "access" && c.optLong("exp") > nowS() &&
            c.optLong("jti") >= minJti && c.optString("sid") !in revokedSids
        users.firstOrNull { it.id == c.optString("sub") }?.takeIf { valid }?.let { Caller(it, c.optString("org_id")) }
    }

    /** The claims of a valid, unexpired operator token for [deployment], or null. */
    private fun operatorClaims(token: String, deployment: String): JSONObject? {
        val c = verify(token) ?: return null
        val ok = c.optString("token_use") == "operator" && c.optString("dep") == deployment &&
            c.optLong("exp") > nowS() && users.any { it.id == c.optString("sub") }
        return if (ok) c else null
    }

    private fun refusal(user: User): Pair<Int, String>? {
        val country = refused[user.email] ?: return null
        val body = JSONObject().put("error", "country_refused")
        if (country.isNotEmpty()) body.put("country", country)
        return 403 to body.toString()
    }

    private fun sign(claims: JSONObject): String {
        val head = b64(JSONObject().put("alg", "HS256").put("typ", "JWT").toString().toByteArray())
        val body = b64(claims.toString().toByteArray())
        return "$head.$body.${mac("$head.$body")}"
    }

    private fun verify(token: String): JSONObject? {
        val parts = token.split('.')
        if (parts.size != 3 || !MessageDigest.isEqual(mac("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())) return null
        return runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)) }.getOrNull()
    }

    private fun mac(text: String): String =
        b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray()))

    private fun user(id: String? = null, email: String? = null): User =
        users.firstOrNull { it.id == id || it.email == email } ?: throw IllegalArgumentException("no such user")

    // The relay.

    private fun upgrade(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        if (!path.startsWith("/ws/")) return MockResponse().setResponseCode(404)
        val offered = request.getHeader("Sec-WebSocket-Protocol").orEmpty().split(',').map { it.trim() }
        if (offered[0] != SUBPROTOCOL) return MockResponse().setResponseCode(400)
        // OkHttp's client does not check the answered subprotocol; it is named all the same.
        return MockResponse().setHeader("Sec-WebSocket-Protocol", SUBPROTOCOL)
            .withWebSocketUpgrade(Tunnel(decode(path.removePrefix("/ws/")), offered.getOrNull(1).orEmpty()))
    }

    /**
     * One relay connection: holds the tunnel for the token's user from its opening, counts frames,
     * takes reauths.
     */
    private inner class Tunnel(private val deployment: String, private val token: String) : WebSocketListener() {
        private var hold: Hold? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val refuse = lock.withLock {
                val c = operatorClaims(token, deployment) ?: return@withLock 1008
                val holds = tunnels.getOrPut(c.optString("asset")) { mutableListOf() }
                val who = user(id = c.optString("sub"))
                if (holds.any { it.userId != who.id }) return@withLock 1013
                // The same user's newer connection replaces an older one.
                holds.filter { it.ws != null }.forEach { holds.remove(it); it.ws?.close(1000, "replaced") }
                hold = Hold(c.optString("asset"), who.id, who.name, c.optString("surface"), webSocket, c.optLong("exp"))
                    .also { holds.add(it) }
                changed.signalAll()
                0
            }
            if (refuse != 0) webSocket.close(refuse, if (refuse == 1008) "token refused" else "tunnel held")
        }

        /**
         * Each binary frame is only read for its MAVLink message id (v2 header 0xFD with a 24-bit
         * id at bytes 7 to 9, v1 header 0xFE with the id at byte 5) and counted under its asset;
         * no frame is passed on to a drone or answered, although the server this imitates relays
         * them.
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val expired = lock.withLock {
                val h = hold ?: return
                if (tunnels[h.asset]?.contains(h) != true) return
                if (h.expS <= nowS()) return@withLock true
                val f = bytes.toByteArray()
                val id = when {
                    f.size >= 10 && f[0] == 0xFD.toByte() ->
                        (f[7].toInt() and 0xff) or ((f[8].toInt() and 0xff) shl 8) or ((f[9].toInt() and 0xff) shl 16)
                    f.size >= 6 && f[0] == 0xFE.toByte() -> f[5].toInt() and 0xff
                    else -> -1
                }
                counts.getOrPut(h.asset) { IntArray(3) }[when (id) { 69 -> 0; 76 -> 1; else -> 2 }]++
                false
            }
            if (expired) drop(webSocket, "token expired")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val renewed = lock.withLock {
                val h = hold ?: return
                val msg = runCatching { JSONObject(text) }.getOrNull()
                if (msg?.optString("type") != "reauth") return
                val c = operatorClaims(msg.optString("token"), deployment)
                if (c == null || c.optString("sub") != h.userId) return@withLock false
                h.expS = c.optLong("exp")
                true
            }
            if (!renewed) drop(webSocket, "reauth refused")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            release()
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = release()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = release()

        private fun drop(webSocket: WebSocket, reason: String) {
            release()
            webSocket.close(1008, reason)
        }

        private fun release() {
            lock.withLock {
                val h = hold ?: return
                hold = null
                if (tunnels[h.asset]?.remove(h) == true) changed.signalAll()
            }
        }
    }

    /** Closes with 1008 every relay connection whose token expired without a reauth. */
    private fun expireHolds() = lock.withLock {
        val now = nowS()
        for (holds in tunnels.values) {
            holds.filter { it.ws != null && it.expS <= now }.forEach {
                holds.remove(it)
                it.ws?.close(1008, "token expired")
                changed.signalAll()
            }
        }
    }

    // Small helpers.

    private fun reply(ex: HttpExchange, code: Int, body: String = "", type: String = "application/json") {
        val bytes = body.toByteArray()
        if (bytes.isNotEmpty()) ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun jsonBody(ex: HttpExchange): JSONObject? =
        runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    private fun err(code: String) = JSONObject().put("error", code).toString()

    private fun randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    companion object {
        const val PILOT_ID = "usr_3b9e21"
        private const val PILOT_NAME = "Ilse Varga"
        private const val PILOT_EMAIL = "ilse.varga@example.com"
        private const val OTHER_ID = "usr_c4d802"
        const val OTHER_NAME = "Tomas Brandt"
        private const val RENEW_HEADER = "X-Mavlink-Renew-Token"
        private const val SUBPROTOCOL = "hover-mavlink"
        private const val ACCESS_TTL_S = 900L
        private const val OPERATOR_TTL_S = 60L
        private const val REFRESH_TTL_S = 30L * 24 * 3600
        private const val EVENT_EVERY_MS = 2000L
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val SURFACES = setOf("rc", "dashboard")
        private val PT_ATTRS = listOf("a=rtpmap:", "a=fmtp:", "a=rtcp-fb:")
        private val SWITCH_PATH = Regex("/orgs/([^/]+)/switch")
        private val ASSET_PATH = Regex("/api/assets/([^/]+)/(capabilities|mavlink-operator-tokens|connection-stream|live/whep)(?:/([^/]+))?")
        private val FLOWN = listOf("left_x" to "yaw", "left_y" to "climb", "right_x" to "roll", "right_y" to "pitch", "ld1" to "tilt")
        private val STATION = listOf("left_x" to "pan", "left_y" to "tilt", "right_y" to "zoom", "ld1" to "zoom_level")

        /** MockWebServer logs every request at INFO; the strong reference keeps this setting. */
        private val quietRelay = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

        private fun profile(kind: String, bindings: List<Pair<String, String>>) = JSONObject().put("kind", kind)
            .put("bindings", JSONArray(bindings.map { (c, a) -> JSONObject().put("control", c).put("action", a) }))

        private fun nowS() = System.currentTimeMillis() / 1000

        private fun rfc3339(s: Long) = Instant.ofEpochSecond(s).toString()

        private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
    }
}
