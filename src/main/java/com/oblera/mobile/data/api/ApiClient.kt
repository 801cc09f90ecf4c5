/*
 * Wraps the backend's REST endpoints as suspend functions that return decoded model objects. Every
 * call goes through raw, which reads the base URL and bearer token at call time, runs the OkHttp
 * request on the IO dispatcher and throws ApiException for any non-2xx status, after invoking
 * onUnauthorized on a 401. req adds decoding into a reified type. Endpoints whose response is
 * ignored call raw directly and discard the text, so for them only the thrown exception matters.
 * Path segments and query values pass through enc before being joined into the URL.
 */
package com.oblera.mobile.data.api

import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.data.model.ApiErrorBody
import com.oblera.mobile.data.model.AuthResponse
import com.oblera.mobile.data.model.CopyTargetRow
import com.oblera.mobile.data.model.CreatedId
import com.oblera.mobile.data.model.FeedComment
import com.oblera.mobile.data.model.FeedEvent
import com.oblera.mobile.data.model.Group
import com.oblera.mobile.data.model.KBar
import com.oblera.mobile.data.model.Notification
import com.oblera.mobile.data.model.NotificationChannelBinding
import com.oblera.mobile.data.model.Page
import com.oblera.mobile.data.model.PrivacySettings
import com.oblera.mobile.data.model.PublicAlert
import com.oblera.mobile.data.model.Quote
import com.oblera.mobile.data.model.Stock
import com.oblera.mobile.data.model.UnreadCount
import com.oblera.mobile.data.model.User
import com.oblera.mobile.data.model.UserProfile
import com.oblera.mobile.data.model.WatchItem
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin OkHttp + kotlinx.serialization client for the backend API.
 * baseUrl and the bearer token are provided dynamically on every request.
 */
class ApiClient(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String?,
) {
    // Invoked whenever a response comes back with HTTP 401.
    var onUnauthorized: (() -> Unit)? = null
    /**
     * ignoreUnknownKeys lets the model classes skip fields the server adds, and encodeDefaults
     * makes updatePrivacy send every PrivacySettings field, even ones still at their default
     * value.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * A single client is shared by all calls; a connect or read timeout surfaces from execute as
     * an IOException, not as ApiException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns the raw response text on success; on failure it throws, so callers never see an
     * error body as data.
     */
    private suspend fun raw(method: String, path: String, body: String?): String = withContext(Dispatchers.IO) {
        // trimEnd keeps a base URL that ends in "/" from producing a double slash, since every
        // path here starts with "/".
        val url = baseUrlProvider().trimEnd('/') + path
        val reqBuilder = Request.Builder().url(url)
        // With no token the request is sent without an Authorization header.
        tokenProvider()?.let { reqBuilder.header("Authorization", "Bearer $it") }
        // OkHttp rejects a null body for POST, PUT and PATCH and rejects any body for GET, so
        // body-less writes such as follow or markRead send "{}" while GET and DELETE send none.
        val rb: RequestBody? = if (body != null) body.toRequestBody(jsonMedia)
        else if (method == "POST" || method == "PUT" || method == "PATCH") "{}".toRequestBody(jsonMedia) else null
        reqBuilder.method(method, rb)
        // use closes the response even when the ApiException below is thrown.
        client.newCall(reqBuilder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The callback runs on the IO thread and before the exception, so it always fires even
            // if the caller catches the error.
            if (resp.code == 401) onUnauthorized?.invoke()
            if (!resp.isSuccessful) {
                // Defaults: code "error" and the HTTP reason phrase, or "HTTP 404" style text when
                // the phrase is blank, as it is over HTTP/2.
                var code = "error"
                var msg = resp.message.ifBlank { "HTTP ${resp.code}" }
                try {
                    // If the error body parses, its error code always replaces "error", but its
                    // message replaces the default only when non-blank; a body that is not valid
                    // JSON leaves both defaults in place.
                    val e = json.decodeFromString(ApiErrorBody.serializer(), text)
                    code = e.error; if (e.message.isNotBlank()) msg = e.message
                } catch (_: Exception) {}
                throw ApiException(resp.code, code, msg)
            }
            return@withContext text
        }
    }

    /**
     * Must be inline with a reified T so decodeFromString can find T's serializer at the call
     * site.
     */
    private suspend inline fun <reified T> req(method: String, path: String, body: JsonElement? = null): T {
        val text = raw(method, path, body?.toString())
        // Unit returns skip decoding, which would otherwise fail on an empty or non-JSON body.
        if (T::class == Unit::class) return Unit as T
        return json.decodeFromString<T>(text)
    }

    /**
     * Encodes reserved characters so an id or symbol stays one path segment, e.g. "a/b" becomes
     * "a%2Fb".
     */
    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    // ---- auth ----
    suspend fun loginDev(name: String, email: String, avatar: String? = null): AuthResponse {
        // avatar is left out of the payload entirely when null rather than sent as JSON null.
        val payload = buildJsonObject { put("name", name); put("email", email); if (avatar != null) put("avatar", avatar) }
        // Same effect as req with an explicit serializer: the token comes back in the decoded
        // AuthResponse, and this client does not store it.
        val text = raw("POST", "/api/v1/auth/dev", payload.toString())
        return json.decodeFromString(AuthResponse.serializer(), text)
    }
    suspend fun loginGoogle(idToken: String): AuthResponse {
        val payload = buildJsonObject { put("id_token", idToken) }
        val text = raw("POST", "/api/v1/auth/google", payload.toString())
        return json.decodeFromString(AuthResponse.serializer(), text)
    }
    suspend fun me(): User = req("GET", "/api/v1/me")

    // ---- watchlist ----
    suspend fun watchlist(): List<WatchItem> = req("GET", "/api/v1/watchlist")
    /**
     * Only success matters here; the response text is discarded.
     */
    suspend fun addWatch(symbol: String) { raw("POST", "/api/v1/watchlist", buildJsonObject { put("symbol", symbol) }.toString()) }
    suspend fun removeWatch(symbol: String) { raw("DELETE", "/api/v1/watchlist/" + enc(symbol), null) }
    suspend fun reorderWatch(symbols: List<String>) {
        // The list order is sent as-is, so the caller passes the full new order.
        val payload = buildJsonObject { putJsonArray("symbols") { symbols.forEach { add(it) } } }
        raw("POST", "/api/v1/watchlist/reorder", payload.toString())
    }

    // ---- groups ----
    suspend fun groups(): List<Group> = req("GET", "/api/v1/groups")
    suspend fun createGroup(name: String, color: String): Group {
        return req("POST", "/api/v1/groups", buildJsonObject { put("name", name); put("color", color) })
    }
    suspend fun updateGroup(id: String, name: String, color: String) {
        raw("PUT", "/api/v1/groups/" + enc(id), buildJsonObject { put("name", name); put("color", color) }.toString())
    }
    suspend fun deleteGroup(id: String) { raw("DELETE", "/api/v1/groups/" + enc(id), null) }
    /**
     * Same pattern as reorderWatch, keyed by group id under "ids".
     */
    suspend fun reorderGroups(ids: List<String>) {
        val payload = buildJsonObject { putJsonArray("ids") { ids.forEach { add(it) } } }
        raw("POST", "/api/v1/groups/reorder", payload.toString())
    }
    suspend fun addGroupItem(id: String, symbol: String) {
        raw("POST", "/api/v1/groups/" + enc(id) + "/items", buildJsonObject { put("symbol", symbol) }.toString())
    }
    suspend fun removeGroupItem(id: String, symbol: String) { raw("DELETE", "/api/v1/groups/" + enc(id) + "/items/" + enc(symbol), null) }

    // ---- stocks ----
    suspend fun searchStocks(q: String): List<Stock> = req("GET", "/api/v1/stocks/search?q=" + enc(q))
    suspend fun stock(symbol: String): Stock = req("GET", "/api/v1/stocks/" + enc(symbol))
    suspend fun quote(symbol: String): Quote = req("GET", "/api/v1/stocks/" + enc(symbol) + "/quote")
    suspend fun kbars(symbol: String, start: String? = null): List<KBar> {
        // With no start the query string is omitted and the server picks the range.
        val q = if (start != null) "?start=" + enc(start) else ""
        return req("GET", "/api/v1/stocks/" + enc(symbol) + "/kbars" + q)
    }
    suspend fun watchers(symbol: String): List<User> = req("GET", "/api/v1/stocks/" + enc(symbol) + "/watchers")

    // ---- alerts / conditions ----
    suspend fun myAlerts(): List<Alert> = req("GET", "/api/v1/alerts")
    suspend fun alertsForSymbol(symbol: String): List<Alert> = req("GET", "/api/v1/alerts/symbol/" + enc(symbol))
    /**
     * The payload is forwarded unchanged, so its shape is the caller's responsibility.
     */
    suspend fun createAlert(payload: JsonObject): Alert = req("POST", "/api/v1/alerts", payload)
    suspend fun updateAlert(id: String, payload: JsonObject): Alert = req("PUT", "/api/v1/alerts/" + enc(id), payload)
    suspend fun setAlertStatus(id: String, status: String) {
        // PATCH with a body changes only the status field.
        raw("PATCH", "/api/v1/alerts/" + enc(id) + "/status", buildJsonObject { put("status", status) }.toString())
    }
    suspend fun deleteAlert(id: String) { raw("DELETE", "/api/v1/alerts/" + enc(id), null) }

    // ---- social ----
    suspend fun userProfile(id: String): UserProfile = req("GET", "/api/v1/users/" + enc(id))
    suspend fun userWatchlist(id: String): List<WatchItem> = req("GET", "/api/v1/users/" + enc(id) + "/watchlist")
    suspend fun userAlerts(id: String): List<PublicAlert> = req("GET", "/api/v1/users/" + enc(id) + "/alerts")
    /**
     * Returns the updated User decoded from the response.
     */
    suspend fun updateProfile(name: String, bio: String): User =
        req("PUT", "/api/v1/me/profile", buildJsonObject { put("name", name); put("bio", bio) })
    suspend fun searchUsers(q: String): List<User> = req("GET", "/api/v1/users/search?q=" + enc(q))
    /**
     * Passes a null body, so raw sends "{}" as the POST body.
     */
    suspend fun follow(id: String) { raw("POST", "/api/v1/users/" + enc(id) + "/follow", null) }
    suspend fun unfollow(id: String) { raw("DELETE", "/api/v1/users/" + enc(id) + "/follow", null) }
    suspend fun setCopy(id: String, on: Boolean, push: Boolean, inApp: Boolean) {
        // The three flags go out as JSON booleans, with inApp under the key "in_app".
        raw("PUT", "/api/v1/users/" + enc(id) + "/copy", buildJsonObject { put("on", on); put("push", push); put("in_app", inApp) }.toString())
    }
    suspend fun following(): List<User> = req("GET", "/api/v1/me/following")
    suspend fun closeFriends(): List<User> = req("GET", "/api/v1/me/close-friends")
    suspend fun addCloseFriend(userId: String) {
        raw("POST", "/api/v1/me/close-friends", buildJsonObject { put("user_id", userId) }.toString())
    }
    suspend fun removeCloseFriend(userId: String) { raw("DELETE", "/api/v1/me/close-friends/" + enc(userId), null) }
    suspend fun copying(): List<CopyTargetRow> = req("GET", "/api/v1/me/copying")

    // ---- feed ----
    suspend fun feed(cursor: String? = null): Page<FeedEvent> {
        // A null cursor fetches the first page; later pages pass the cursor taken from the
        // previous Page.
        val q = if (cursor != null) "?cursor=" + enc(cursor) else ""
        return req("GET", "/api/v1/feed" + q)
    }
    suspend fun userFeed(id: String, cursor: String? = null): Page<FeedEvent> {
        val q = if (cursor != null) "?cursor=" + enc(cursor) else ""
        return req("GET", "/api/v1/users/" + enc(id) + "/feed" + q)
    }
    suspend fun createPost(text: String, symbol: String? = null, alertId: String? = null): CreatedId {
        val payload = buildJsonObject {
            put("text", text)
            // symbol and alert_id are added only when given, so a plain text post carries just
            // "text".
            if (symbol != null) put("symbol", symbol)
            if (alertId != null) put("alert_id", alertId)
        }
        return req("POST", "/api/v1/feed/post", payload)
    }
    suspend fun likeEvent(id: String) { raw("POST", "/api/v1/feed/" + enc(id) + "/like", null) }
    suspend fun unlikeEvent(id: String) { raw("DELETE", "/api/v1/feed/" + enc(id) + "/like", null) }
    suspend fun comments(id: String): List<FeedComment> = req("GET", "/api/v1/feed/" + enc(id) + "/comments")
    suspend fun addComment(id: String, text: String): FeedComment {
        return req("POST", "/api/v1/feed/" + enc(id) + "/comments", buildJsonObject { put("text", text) })
    }

    // ---- notifications ----
    suspend fun notifications(kind: String? = null): List<Notification> {
        // Without kind all notifications are requested; otherwise the value is encoded as a
        // filter.
        val q = if (kind != null) "?kind=" + enc(kind) else ""
        return req("GET", "/api/v1/notifications" + q)
    }
    /**
     * Unwraps the UnreadCount object so callers receive the bare Int.
     */
    suspend fun unreadCount(): Int = req<UnreadCount>("GET", "/api/v1/notifications/unread").count
    suspend fun markRead(id: String) { raw("POST", "/api/v1/notifications/" + enc(id) + "/read", null) }
    suspend fun markAllRead() { raw("POST", "/api/v1/notifications/read-all", null) }

    // ---- settings ----
    suspend fun privacy(): PrivacySettings = req("GET", "/api/v1/me/privacy")
    suspend fun updatePrivacy(p: PrivacySettings) {
        // Encoding through the shared json instance applies encodeDefaults, so unchanged fields
        // are sent too.
        raw("PUT", "/api/v1/me/privacy", json.encodeToJsonElement(PrivacySettings.serializer(), p).toString())
    }
    suspend fun channels(): NotificationChannelBinding = req("GET", "/api/v1/me/channels")
    /**
     * The payload goes out exactly as built by the caller, with no validation here.
     */
    suspend fun updateChannels(payload: JsonObject) { raw("PUT", "/api/v1/me/channels", payload.toString()) }
}
