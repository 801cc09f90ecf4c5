// Stand-in for the backend (not the real server): written from the app's callers (ApiClient,
// QuoteFeed) and its models. It answers REST under /api/v1 and the quote WebSocket at /ws on one
// port of 127.0.0.1, served by OkHttp's MockWebServer with a dispatcher that answers every request
// from the in-memory state of [Backend]. Run: see main() below.
package com.oblera.stub

import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.data.model.ApiErrorBody
import com.oblera.mobile.data.model.AuthResponse
import com.oblera.mobile.data.model.CreatedId
import com.oblera.mobile.data.model.FeedStatusData
import com.oblera.mobile.data.model.NotificationChannelBinding
import com.oblera.mobile.data.model.PrivacySettings
import com.oblera.mobile.data.model.UnreadCount
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The backend stand-in. [tickMillis] is the period of the quote timer (0 turns it off: tests call
 * [tick] themselves); [seed] seeds the random walks.
 */
class StubServer(private val tickMillis: Long = 3000, seed: Long = 42) {
    val backend = Backend(Market(seed))
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val server = MockWebServer()
    private val subs = CopyOnWriteArrayList<Sub>()
    private var timer: ScheduledExecutorService? = null

    private class Sub(val ws: WebSocket) { @Volatile var symbols: List<String> = emptyList() }

    lateinit var baseUrl: String
        private set

    fun start(port: Int = 0): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}"
        if (tickMillis > 0) {
            timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-tick").apply { isDaemon = true } }
                .also { it.scheduleAtFixedRate({ runCatching { tick() } }, tickMillis, tickMillis, TimeUnit.MILLISECONDS) }
        }
        return this
    }

    /** Advances the quotes one step, evaluates the alerts and pushes the frames to the sockets. */
    fun tick() {
        synchronized(backend) {
            backend.market.step()
            backend.evaluateAlerts()
        }
        for (s in subs) sendQuotes(s)
        // MockWebServer keeps every request it served; a long run drops them here.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
    }

    fun close() {
        timer?.shutdownNow()
        subs.forEach { it.ws.close(1001, "shutdown") }
        server.shutdown()
    }

    // ---- WebSocket ----
    private fun frame(type: String, data: String) = """{"type":"$type","data":$data}"""

    private fun sendQuotes(s: Sub) {
        val quotes = synchronized(backend) { s.symbols.mapNotNull { backend.market.quote(it) } }
        if (quotes.isNotEmpty()) s.ws.send(frame("quotes", json.encodeToString(quotes)))
        s.ws.send(frame("status", json.encodeToString(FeedStatusData("live", sessionAt(), nowIso()))))
    }

    private fun socket(token: String?): MockResponse {
        if (synchronized(backend) { backend.userIdFor(token) } == null) return error(ApiError(401, "unauthorized", "token 無效"))
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            var sub: Sub? = null
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sub = Sub(webSocket).also { subs.add(it) }
                webSocket.send(frame("status", json.encodeToString(FeedStatusData("live", sessionAt(), nowIso()))))
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                if (msg["type"]?.jsonPrimitive?.contentOrNull == "subscribe") {
                    sub?.let { s ->
                        s.symbols = msg["symbols"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
                        sendQuotes(s)
                    }
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { subs.remove(sub) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { subs.remove(sub) }
        })
    }

    // ---- HTTP ----
    private fun error(e: ApiError) = MockResponse().setResponseCode(e.status)
        .setHeader("Content-Type", "application/json").setBody(json.encodeToString(ApiErrorBody(e.code, e.message.orEmpty())))

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return error(ApiError(400, "bad_request", "bad url"))
        if (url.encodedPath == "/ws") return socket(url.queryParameter("token"))
        val body = r.body.readUtf8()
        return try {
            val out = synchronized(backend) { route(r.method.orEmpty(), url.pathSegments, { url.queryParameter(it) }, body, r.getHeader("Authorization")) }
            MockResponse().setHeader("Content-Type", "application/json").setBody(out)
        } catch (e: ApiError) {
            error(e)
        } catch (e: Exception) {
            error(ApiError(400, "bad_request", e.message ?: "bad request"))
        }
    }

    private fun route(method: String, segs: List<String>, query: (String) -> String?, body: String, auth: String?): String {
        if (segs.size < 3 || segs[0] != "api" || segs[1] != "v1") throw ApiError(404, "not_found", "no route")
        val p = segs.drop(2)
        val b: JsonObject by lazy { if (body.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(body).jsonObject }
        fun str(k: String) = b[k]?.jsonPrimitive?.contentOrNull
        fun bool(k: String) = b[k]?.jsonPrimitive?.booleanOrNull ?: false
        fun list(k: String) = (b[k] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
        val be = backend
        val ok = "{}"

        if (p[0] == "auth" && method == "POST" && p.size == 2) {
            val (token, user) = when (p[1]) {
                "dev" -> be.login(str("name").orEmpty(), str("email").orEmpty(), str("avatar"))
                "google" -> googleClaims(str("id_token")).let { be.login(it["name"].orEmpty(), it["email"].orEmpty(), null) }
                else -> throw ApiError(404, "not_found", "no route")
            }
            return json.encodeToString(AuthResponse(token, user))
        }
        val uid = be.userIdFor(auth?.removePrefix("Bearer ")?.trim()) ?: throw ApiError(401, "unauthorized", "請先登入")
        val m = method
        return when {
            p == listOf("me") && m == "GET" -> json.encodeToString(be.me(uid))
            p == listOf("me", "profile") && m == "PUT" -> json.encodeToString(be.updateProfile(uid, str("name"), str("bio")))
            p == listOf("me", "following") -> json.encodeToString(be.following(uid))
            p == listOf("me", "copying") -> json.encodeToString(be.copying(uid))
            p == listOf("me", "close-friends") && m == "GET" -> json.encodeToString(be.closeFriends(uid))
            p == listOf("me", "close-friends") && m == "POST" -> ok.also { be.addCloseFriend(uid, str("user_id").orEmpty()) }
            p.size == 3 && p[0] == "me" && p[1] == "close-friends" && m == "DELETE" -> ok.also { be.removeCloseFriend(uid, p[2]) }
            p == listOf("me", "privacy") && m == "GET" -> json.encodeToString(be.privacy(uid))
            p == listOf("me", "privacy") && m == "PUT" -> ok.also { be.setPrivacy(uid, json.decodeFromJsonElement(PrivacySettings.serializer(), b)) }
            p == listOf("me", "channels") && m == "GET" -> json.encodeToString(be.channels(uid))
            p == listOf("me", "channels") && m == "PUT" ->
                ok.also { be.setChannels(uid, json.decodeFromJsonElement(NotificationChannelBinding.serializer(), b), str("push_token")) }

            p == listOf("watchlist") && m == "GET" -> json.encodeToString(be.watchlist(uid))
            p == listOf("watchlist") && m == "POST" -> ok.also { be.addWatch(uid, str("symbol").orEmpty()) }
            p == listOf("watchlist", "reorder") && m == "POST" -> ok.also { be.reorderWatch(uid, list("symbols")) }
            p.size == 2 && p[0] == "watchlist" && m == "DELETE" -> ok.also { be.removeWatch(uid, p[1]) }

            p == listOf("groups") && m == "GET" -> json.encodeToString(be.groups(uid))
            p == listOf("groups") && m == "POST" -> json.encodeToString(be.createGroup(uid, str("name").orEmpty(), str("color") ?: "#2F6EA8"))
            p == listOf("groups", "reorder") && m == "POST" -> ok.also { be.reorderGroups(uid, list("ids")) }
            p.size == 2 && p[0] == "groups" && m == "PUT" -> ok.also { be.updateGroup(uid, p[1], str("name"), str("color")) }
            p.size == 2 && p[0] == "groups" && m == "DELETE" -> ok.also { be.deleteGroup(uid, p[1]) }
            p.size == 3 && p[0] == "groups" && p[2] == "items" && m == "POST" -> ok.also { be.addGroupItem(uid, p[1], str("symbol").orEmpty()) }
            p.size == 4 && p[0] == "groups" && p[2] == "items" && m == "DELETE" -> ok.also { be.removeGroupItem(uid, p[1], p[3]) }

            p == listOf("stocks", "search") -> json.encodeToString(be.searchStocks(query("q").orEmpty()))
            p.size == 2 && p[0] == "stocks" -> json.encodeToString(be.stock(p[1]))
            p.size == 3 && p[0] == "stocks" && p[2] == "quote" -> json.encodeToString(be.quote(p[1]))
            p.size == 3 && p[0] == "stocks" && p[2] == "kbars" -> json.encodeToString(be.kbars(p[1], query("start")))
            p.size == 3 && p[0] == "stocks" && p[2] == "watchers" -> json.encodeToString(be.watchers(uid, p[1]))

            p == listOf("alerts") && m == "GET" -> json.encodeToString(be.myAlerts(uid))
            p == listOf("alerts") && m == "POST" -> json.encodeToString(be.createAlert(uid, json.decodeFromJsonElement(Alert.serializer(), b)))
            p.size == 3 && p[0] == "alerts" && p[1] == "symbol" -> json.encodeToString(be.alertsForSymbol(uid, p[2]))
            p.size == 2 && p[0] == "alerts" && m == "PUT" -> {
                // Keys the payload leaves out keep their stored values.
                val stored = json.encodeToJsonElement(Alert.serializer(), be.alertJson(uid, p[1])).jsonObject
                json.encodeToString(be.updateAlert(uid, p[1], json.decodeFromJsonElement(Alert.serializer(), JsonObject(stored + b))))
            }
            p.size == 2 && p[0] == "alerts" && m == "DELETE" -> ok.also { be.deleteAlert(uid, p[1]) }
            p.size == 3 && p[0] == "alerts" && p[2] == "status" && m == "PATCH" -> ok.also { be.setAlertStatus(uid, p[1], str("status").orEmpty()) }

            p == listOf("users", "search") -> json.encodeToString(be.searchUsers(uid, query("q").orEmpty()))
            p.size == 2 && p[0] == "users" -> json.encodeToString(be.profile(uid, p[1]))
            p.size == 3 && p[0] == "users" && p[2] == "watchlist" -> json.encodeToString(be.userWatchlist(uid, p[1]))
            p.size == 3 && p[0] == "users" && p[2] == "alerts" -> json.encodeToString(be.userAlerts(uid, p[1]))
            p.size == 3 && p[0] == "users" && p[2] == "feed" -> json.encodeToString(be.userFeed(uid, p[1], query("cursor")))
            p.size == 3 && p[0] == "users" && p[2] == "follow" && m == "POST" -> ok.also { be.follow(uid, p[1]) }
            p.size == 3 && p[0] == "users" && p[2] == "follow" && m == "DELETE" -> ok.also { be.unfollow(uid, p[1]) }
            p.size == 3 && p[0] == "users" && p[2] == "copy" && m == "PUT" -> ok.also { be.setCopy(uid, p[1], bool("on"), bool("push"), bool("in_app")) }

            p == listOf("feed") && m == "GET" -> json.encodeToString(be.feed(uid, query("cursor")))
            p == listOf("feed", "post") && m == "POST" -> json.encodeToString(CreatedId(be.createPost(uid, str("text").orEmpty(), str("symbol"), str("alert_id"))))
            p.size == 3 && p[0] == "feed" && p[2] == "like" && m == "POST" -> ok.also { be.like(uid, p[1]) }
            p.size == 3 && p[0] == "feed" && p[2] == "like" && m == "DELETE" -> ok.also { be.unlike(uid, p[1]) }
            p.size == 3 && p[0] == "feed" && p[2] == "comments" && m == "GET" -> json.encodeToString(be.comments(uid, p[1]))
            p.size == 3 && p[0] == "feed" && p[2] == "comments" && m == "POST" -> json.encodeToString(be.addComment(uid, p[1], str("text").orEmpty()))

            p == listOf("notifications") && m == "GET" -> json.encodeToString(be.notifications(uid, query("kind")))
            p == listOf("notifications", "unread") -> json.encodeToString(UnreadCount(be.unread(uid)))
            p == listOf("notifications", "read-all") && m == "POST" -> ok.also { be.markAllRead(uid) }
            p.size == 3 && p[0] == "notifications" && p[2] == "read" && m == "POST" -> ok.also { be.markRead(uid, p[1]) }
            else -> throw ApiError(404, "not_found", "no route: $m /${p.joinToString("/")}")
        }
    }

    /**
     * The claims of an ID token from the Google sign-in stand-in: base64url(header).base64url(payload).
     * with no signature checked. A token that does not decode, or has no email, is refused.
     */
    private fun googleClaims(token: String?): Map<String, String> {
        val claims = runCatching {
            val payload = String(Base64.getUrlDecoder().decode(token!!.split(".")[1].trimEnd('=')), Charsets.UTF_8)
            json.parseToJsonElement(payload).jsonObject.mapValues { it.value.jsonPrimitive.content }
        }.getOrNull()
        if (claims == null || claims["email"].isNullOrBlank()) throw ApiError(401, "invalid_token", "Google 登入憑證無效")
        return claims
    }
}

/** Runs the stand-in on 127.0.0.1, port 8090 or the first argument, until the process is killed. */
fun main(args: Array<String>) {
    val stub = StubServer().start(args.firstOrNull()?.toInt() ?: 8090)
    println("Backend stand-in on ${stub.baseUrl} (REST ${stub.baseUrl}/api/v1, WebSocket ${stub.baseUrl.replaceFirst("http", "ws")}/ws)")
    CountDownLatch(1).await()
}
