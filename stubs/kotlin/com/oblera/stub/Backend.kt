// Stand-in for the backend (not the real server): written from the app's callers (ApiClient,
// QuoteFeed, the stores and screens) and its models. This part is the in-memory state: users and
// tokens, watchlists and groups, alerts and their evaluation, follows, copies, close friends, the
// feed and the notifications. Nothing is persisted.
package com.oblera.stub

import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.data.model.AlertCondition
import com.oblera.mobile.data.model.CopyTargetRow
import com.oblera.mobile.data.model.FeedComment
import com.oblera.mobile.data.model.FeedEvent
import com.oblera.mobile.data.model.FeedType
import com.oblera.mobile.data.model.Group
import com.oblera.mobile.data.model.Notification
import com.oblera.mobile.data.model.NotificationChannelBinding
import com.oblera.mobile.data.model.NotificationKind
import com.oblera.mobile.data.model.Page
import com.oblera.mobile.data.model.PostAlertInfo
import com.oblera.mobile.data.model.PrivacySettings
import com.oblera.mobile.data.model.PublicAlert
import com.oblera.mobile.data.model.User
import com.oblera.mobile.data.model.UserProfile
import com.oblera.mobile.data.model.WatchItem
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.math.abs

/** An error answered as {"error","message"} with [status]. */
class ApiError(val status: Int, val code: String, message: String) : Exception(message)

class Backend(val market: Market) {
    class Account(var user: User, var privacy: PrivacySettings = PrivacySettings(),
                  var channels: NotificationChannelBinding = NotificationChannelBinding(), var pushToken: String? = null)
    class GroupRec(val id: String, var name: String, var color: String, val symbols: LinkedHashSet<String> = LinkedHashSet())
    class AlertRec(var a: Alert, var wasTrue: Boolean = false, var lastFiredMs: Long = 0)
    class Copy(val push: Boolean, val inApp: Boolean)
    class EventRec(val seq: Long, val type: String, val actor: String, val symbol: String?, val text: String? = null,
                   val alertId: String? = null, val summary: String? = null, val firedPrice: Double? = null,
                   val createdAt: String = nowIso(), val likes: MutableSet<String> = LinkedHashSet(),
                   val comments: MutableList<FeedComment> = ArrayList()) { val id get() = "e$seq" }

    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val watch = HashMap<String, MutableList<String>>()
    private val groups = HashMap<String, MutableList<GroupRec>>()
    private val alerts = LinkedHashMap<String, AlertRec>()
    private val follows = HashMap<String, MutableSet<String>>()
    private val copies = HashMap<String, LinkedHashMap<String, Copy>>()
    private val closeFriends = HashMap<String, LinkedHashSet<String>>()
    private val events = ArrayList<EventRec>()
    private val notifs = HashMap<String, MutableList<Notification>>()
    private var nextId = 1L
    private fun id(prefix: String) = prefix + nextId++

    // ---- helpers ----
    fun userIdFor(token: String?): String? = token?.let { tokens[it] }
    private fun acc(id: String) = accounts[id] ?: throw ApiError(404, "not_found", "找不到使用者")
    /** How others see a user: without the email. */
    private fun pub(id: String) = acc(id).user.copy(email = null)
    private fun stockOf(symbol: String) = market.stock(symbol) ?: throw ApiError(404, "not_found", "找不到股票 $symbol")
    private fun followsOf(id: String) = follows.getOrPut(id) { LinkedHashSet() }
    private fun watchOf(id: String) = watch.getOrPut(id) { ArrayList() }
    private fun groupsOf(id: String) = groups.getOrPut(id) { ArrayList() }

    /** Whether [viewer] may see what [owner] shows with [visibility]: public, followers, close_friends or private. */
    private fun canSee(viewer: String, owner: String, visibility: String) = viewer == owner || when (visibility) {
        "public" -> true
        "followers" -> owner in followsOf(viewer)
        "close_friends" -> viewer in closeFriends[owner].orEmpty()
        else -> false
    }
    private fun canSeeAlerts(viewer: String, owner: String) = canSee(viewer, owner, acc(owner).privacy.alertVisibility)
    private fun canSeeWatchlist(viewer: String, owner: String) = canSee(viewer, owner, acc(owner).privacy.watchlistVisibility)

    // ---- auth ----
    fun login(name: String, email: String, avatar: String?): Pair<String, User> {
        if (email.isBlank()) throw ApiError(400, "bad_request", "email 必填")
        val a = accounts.values.firstOrNull { it.user.email.equals(email, ignoreCase = true) }
            ?: Account(User(id("u"), name.ifBlank { email.substringBefore('@') }, email, avatar)).also { accounts[it.user.id] = it }
        val token = "tok_" + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = a.user.id
        return token to a.user
    }

    fun me(uid: String) = acc(uid).user
    fun updateProfile(uid: String, name: String?, bio: String?): User {
        val a = acc(uid)
        a.user = a.user.copy(name = name?.takeIf { it.isNotBlank() } ?: a.user.name, bio = bio ?: a.user.bio)
        return a.user
    }

    // ---- watchlist and groups ----
    private fun watchItem(viewer: String, owner: String, symbol: String, index: Int): WatchItem {
        val quote = market.quote(symbol)
        val mine = alerts.values.map { it.a }.filter { it.userId == owner && it.symbol == symbol && it.status == "active" }
        val showAlerts = canSeeAlerts(viewer, owner)
        val showTarget = viewer == owner || (showAlerts && acc(owner).privacy.showTargetValue)
        // The nearest active price alert gives the target and its distance from the price.
        val target = if (!showTarget || quote == null) null else mine.filter {
            it.target != null && (it.condition == AlertCondition.PRICE_GTE || it.condition == AlertCondition.PRICE_LTE)
        }.minByOrNull { abs(it.target!! - quote.price) }?.target
        val watchers = followsOf(viewer).filter { it != owner && symbol in watchOf(it) && canSeeWatchlist(viewer, it) }.map { pub(it) }
        return WatchItem(
            symbol = symbol, stock = stockOf(symbol), quote = quote,
            groups = if (viewer == owner) groupsOf(owner).filter { symbol in it.symbols }.map { it.id } else emptyList(),
            target = target, distancePct = target?.let { Math.round((it - quote!!.price) / quote.price * 10000) / 100.0 },
            watchers = watchers, alertCount = if (showAlerts) mine.size else 0, sortOrder = index,
        )
    }

    fun watchlist(uid: String) = watchOf(uid).mapIndexed { i, s -> watchItem(uid, uid, s, i) }

    fun userWatchlist(viewer: String, owner: String): List<WatchItem> {
        acc(owner)
        if (!canSeeWatchlist(viewer, owner)) throw ApiError(403, "forbidden", "對方的關注清單不公開")
        return watchOf(owner).mapIndexed { i, s -> watchItem(viewer, owner, s, i) }
    }

    fun addWatch(uid: String, symbol: String) {
        stockOf(symbol)
        val list = watchOf(uid)
        if (symbol in list) return
        list.add(symbol)
        if (acc(uid).privacy.shareActivity) event(FeedType.ADD_WATCH, uid, symbol)
    }

    fun removeWatch(uid: String, symbol: String) {
        watchOf(uid).remove(symbol)
        groupsOf(uid).forEach { it.symbols.remove(symbol) }
    }

    fun reorderWatch(uid: String, symbols: List<String>) {
        val list = watchOf(uid)
        val ordered = symbols.filter { it in list }.distinct()
        val rest = list.filter { it !in ordered }
        list.clear(); list.addAll(ordered + rest)
    }

    private fun groupView(g: GroupRec) = Group(g.id, g.name, g.color, g.symbols.size)
    private fun group(uid: String, id: String) = groupsOf(uid).firstOrNull { it.id == id } ?: throw ApiError(404, "not_found", "找不到分組")
    fun groups(uid: String) = groupsOf(uid).map { groupView(it) }
    fun createGroup(uid: String, name: String, color: String): Group {
        if (name.isBlank()) throw ApiError(400, "bad_request", "分組名稱必填")
        return GroupRec(id("g"), name, color).also { groupsOf(uid).add(it) }.let { groupView(it) }
    }
    fun updateGroup(uid: String, id: String, name: String?, color: String?) {
        val g = group(uid, id)
        name?.takeIf { it.isNotBlank() }?.let { g.name = it }
        color?.let { g.color = it }
    }
    fun deleteGroup(uid: String, id: String) { groupsOf(uid).remove(group(uid, id)) }
    fun reorderGroups(uid: String, ids: List<String>) {
        val list = groupsOf(uid)
        val ordered = ids.mapNotNull { id -> list.firstOrNull { it.id == id } }.distinct()
        val rest = list.filter { it !in ordered }
        list.clear(); list.addAll(ordered + rest)
    }
    /** A symbol put into a group is watched too. */
    fun addGroupItem(uid: String, id: String, symbol: String) {
        val g = group(uid, id)
        addWatch(uid, symbol)
        g.symbols.add(symbol)
    }
    fun removeGroupItem(uid: String, id: String, symbol: String) { group(uid, id).symbols.remove(symbol) }

    // ---- stocks ----
    fun searchStocks(q: String) = if (q.isBlank()) {
        // Popular: the most watched first, then the file's order.
        val counts = watch.values.flatten().groupingBy { it }.eachCount()
        market.entries.values.map { it.stock }.sortedByDescending { counts[it.symbol] ?: 0 }.take(10)
    } else market.entries.values.map { it.stock }.filter {
        it.symbol.startsWith(q.trim(), ignoreCase = true) || it.name.contains(q.trim(), ignoreCase = true)
    }.take(20)

    fun stock(symbol: String) = stockOf(symbol)
    fun quote(symbol: String) = stockOf(symbol).let { market.quote(symbol)!! }
    fun kbars(symbol: String, start: String?) = stockOf(symbol).let { market.kbars(symbol, start) }
    fun watchers(uid: String, symbol: String): List<User> {
        stockOf(symbol)
        return followsOf(uid).filter { symbol in watchOf(it) && canSeeWatchlist(uid, it) }.map { pub(it) }
    }

    // ---- alerts ----
    private fun alertOf(uid: String, id: String) = alerts[id]?.takeIf { it.a.userId == uid } ?: throw ApiError(404, "not_found", "找不到警報")

    private fun checkAlert(a: Alert) {
        stockOf(a.symbol)
        val missing = when (a.condition) {
            AlertCondition.PRICE_GTE, AlertCondition.PRICE_LTE -> a.target == null
            AlertCondition.CHANGE_PCT -> a.pct == null
            AlertCondition.VOLUME_SPIKE -> a.volumeMult == null
            AlertCondition.RANGE_BREAK -> a.rangeHigh == null || a.rangeLow == null
            else -> throw ApiError(400, "bad_request", "未知的條件 ${a.condition}")
        }
        if (missing) throw ApiError(400, "bad_request", "條件 ${a.condition} 缺少欄位")
    }

    fun myAlerts(uid: String) = alerts.values.map { it.a }.filter { it.userId == uid }.reversed()
    fun alertsForSymbol(uid: String, symbol: String) = myAlerts(uid).filter { it.symbol == symbol }

    fun createAlert(uid: String, a0: Alert): Alert {
        val a = a0.copy(id = id("a"), userId = uid, stockName = market.stock(a0.symbol)?.name, status = "active",
            createdAt = nowIso(), firedAt = null)
        checkAlert(a)
        alerts[a.id] = AlertRec(a)
        if (a.publishToFeed) event(FeedType.SET_ALERT, uid, a.symbol, alertId = a.id, summary = summary(a))
        return a
    }

    fun updateAlert(uid: String, id: String, merged: Alert): Alert {
        val rec = alertOf(uid, id)
        val a = merged.copy(id = id, userId = uid, symbol = rec.a.symbol, stockName = rec.a.stockName, createdAt = rec.a.createdAt)
        checkAlert(a)
        rec.a = a; rec.wasTrue = false
        return a
    }
    fun alertJson(uid: String, id: String) = alertOf(uid, id).a

    fun setAlertStatus(uid: String, id: String, status: String) {
        if (status != "active" && status != "paused") throw ApiError(400, "bad_request", "未知的狀態 $status")
        val rec = alertOf(uid, id)
        rec.a = rec.a.copy(status = status); rec.wasTrue = false
    }

    fun deleteAlert(uid: String, id: String) {
        val a = alertOf(uid, id).a
        alerts.remove(id)
        if (a.publishToFeed) event(FeedType.REMOVE_ALERT, uid, a.symbol, summary = summary(a))
    }

    fun userAlerts(viewer: String, owner: String): List<PublicAlert> {
        val p = acc(owner).privacy
        if (!canSeeAlerts(viewer, owner)) throw ApiError(403, "forbidden", "對方的價到通知不公開")
        return myAlerts(owner).map {
            PublicAlert(it.id, it.symbol, it.stockName.orEmpty(), it.condition,
                if (viewer == owner || p.showTargetValue) it.target else null, it.repeat, it.createdAt, it.status, it.firedAt)
        }
    }

    fun summary(a: Alert): String = when (a.condition) {
        AlertCondition.PRICE_GTE -> "股價 ≥ ${num(a.target)}"
        AlertCondition.PRICE_LTE -> "股價 ≤ ${num(a.target)}"
        AlertCondition.CHANGE_PCT -> "單日${if (a.pctDir == "down") "跌幅" else "漲幅"} ≥ ${num(a.pct)}%"
        AlertCondition.VOLUME_SPIKE -> "成交量 ≥ ${num(a.volumeMult)} 倍均量"
        else -> "突破 ${num(a.rangeHigh)} / 跌破 ${num(a.rangeLow)}"
    }
    private fun num(v: Double?) = v?.let { if (it == Math.floor(it)) it.toLong().toString() else it.toString() } ?: "-"

    /** Evaluated on every tick: an active, unexpired alert fires when its condition turns true. */
    fun evaluateAlerts() {
        val nowMs = System.currentTimeMillis()
        for (rec in alerts.values.toList()) {
            var a = rec.a
            if (a.status != "active") continue
            val exp = a.expiresAt?.let { expiryMs(it) }
            if (exp != null && exp <= nowMs) { rec.a = a.copy(status = "expired"); continue }
            val e = market.entries[a.symbol] ?: continue
            val q = e.quote()
            val hit = when (a.condition) {
                AlertCondition.PRICE_GTE -> q.price >= (a.target ?: Double.MAX_VALUE)
                AlertCondition.PRICE_LTE -> q.price <= (a.target ?: -1.0)
                AlertCondition.CHANGE_PCT -> if (a.pctDir == "down") q.changePct <= -(a.pct ?: 100.0) else q.changePct >= (a.pct ?: 100.0)
                AlertCondition.VOLUME_SPIKE -> e.avgVol > 0 && e.lastVol >= (a.volumeMult ?: Double.MAX_VALUE) * e.avgVol
                AlertCondition.RANGE_BREAK -> q.price > (a.rangeHigh ?: Double.MAX_VALUE) || q.price < (a.rangeLow ?: -1.0)
                else -> false
            }
            // A repeating alert fires again only after the condition was false in between and its
            // cooldown has passed.
            val fire = hit && !rec.wasTrue && nowMs - rec.lastFiredMs >= (a.cooldownSec ?: 0) * 1000L
            rec.wasTrue = hit
            if (!fire) continue
            rec.lastFiredMs = nowMs
            a = a.copy(firedAt = nowIso(), status = if (a.repeat == "once") "fired" else a.status)
            rec.a = a
            fired(a, q.price)
        }
    }

    /** expires_at as an ISO date-time, or a date meaning the end of that day in Taipei. */
    private fun expiryMs(v: String) = runCatching { OffsetDateTime.parse(v).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { LocalDate.parse(v.take(10)).plusDays(1).atStartOfDay(TAIPEI).toInstant().toEpochMilli() }.getOrNull()

    private fun fired(a: Alert, price: Double) {
        val owner = acc(a.userId)
        val name = market.stock(a.symbol)?.name.orEmpty()
        val body = "${summary(a)}，現價 $price"
        if (a.channels.inApp && inApp(owner.channels, NotificationKind.MY_ALERT))
            notify(a.userId, NotificationKind.MY_ALERT, "價到通知：${a.symbol} $name", body, a.symbol, null)
        for ((copier, targets) in copies) {
            val c = targets[a.userId] ?: continue
            if (c.inApp && canSeeAlerts(copier, a.userId) && inApp(acc(copier).channels, NotificationKind.COPY_ALERT))
                notify(copier, NotificationKind.COPY_ALERT, "${owner.user.name} 的價到通知：${a.symbol} $name", body, a.symbol, pub(a.userId))
        }
        if (a.publishToFeed) event(FeedType.ALERT_FIRED, a.userId, a.symbol, alertId = a.id, summary = summary(a), firedPrice = price)
    }

    // ---- notifications ----
    private fun inApp(c: NotificationChannelBinding, kind: String) = c.inAppEnabled && when (kind) {
        NotificationKind.MY_ALERT -> c.myAlertEnabled && c.myAlertInApp
        NotificationKind.COPY_ALERT -> c.copyAlertEnabled && c.copyAlertInApp
        else -> c.socialEnabled && c.socialInApp
    }

    private fun notify(uid: String, kind: String, title: String, body: String, symbol: String?, source: User?) {
        notifs.getOrPut(uid) { ArrayList() }.add(0, Notification(id("n"), kind, title, body, symbol, source, false, nowIso()))
    }

    private fun social(to: String, from: String, title: String, body: String = "", copyNew: Boolean = false) {
        if (to == from) return
        val c = acc(to).channels
        val on = if (copyNew) c.inAppEnabled && c.copyNewInApp else inApp(c, NotificationKind.SOCIAL)
        if (on) notify(to, NotificationKind.SOCIAL, title, body, null, pub(from))
    }

    fun notifications(uid: String, kind: String?) = notifs[uid].orEmpty().filter { kind == null || it.kind == kind }
    fun unread(uid: String) = notifs[uid].orEmpty().count { !it.read }
    fun markRead(uid: String, id: String) {
        val list = notifs.getOrPut(uid) { ArrayList() }
        val i = list.indexOfFirst { it.id == id }
        if (i < 0) throw ApiError(404, "not_found", "找不到通知")
        list[i] = list[i].copy(read = true)
    }
    fun markAllRead(uid: String) { notifs[uid]?.replaceAll { it.copy(read = true) } }

    // ---- social ----
    fun profile(viewer: String, id: String): UserProfile {
        val a = acc(id)
        return UserProfile(
            user = if (viewer == id) a.user else pub(id),
            followersCount = follows.count { (k, v) -> k != id && id in v },
            followingCount = followsOf(id).size,
            watchCount = watchOf(id).size,
            isFollowing = id in followsOf(viewer),
            isCopying = copies[viewer]?.containsKey(id) == true,
            allowCopy = a.privacy.allowCopy,
            isSelf = viewer == id,
        )
    }

    fun searchUsers(viewer: String, q: String) = accounts.values.filter {
        it.user.id != viewer && it.privacy.searchable && (q.isBlank() || it.user.name.contains(q.trim(), ignoreCase = true))
    }.take(20).map { pub(it.user.id) }

    fun follow(viewer: String, id: String) {
        acc(id)
        if (id == viewer) throw ApiError(400, "bad_request", "不能追蹤自己")
        if (followsOf(viewer).add(id)) social(id, viewer, "${acc(viewer).user.name} 開始追蹤你")
    }
    fun unfollow(viewer: String, id: String) { acc(id); followsOf(viewer).remove(id) }

    fun setCopy(viewer: String, id: String, on: Boolean, push: Boolean, inApp: Boolean) {
        val target = acc(id)
        if (id == viewer) throw ApiError(400, "bad_request", "不能跟單自己")
        val mine = copies.getOrPut(viewer) { LinkedHashMap() }
        if (!on) { mine.remove(id); return }
        if (!target.privacy.allowCopy) throw ApiError(403, "forbidden", "對方不開放跟單")
        val isNew = id !in mine
        mine[id] = Copy(push, inApp)
        if (isNew) social(id, viewer, "${acc(viewer).user.name} 開始跟單你", copyNew = true)
    }

    fun following(uid: String) = followsOf(uid).map { pub(it) }
    fun copying(uid: String) = copies[uid].orEmpty().map { (id, c) -> CopyTargetRow(pub(id), c.push, c.inApp) }
    fun closeFriends(uid: String) = closeFriends[uid].orEmpty().map { pub(it) }
    /** A friend put on the list gets a copy of the owner's alerts (the settings screen says so). */
    fun addCloseFriend(uid: String, friend: String) {
        acc(friend)
        if (friend == uid) throw ApiError(400, "bad_request", "不能加入自己")
        closeFriends.getOrPut(uid) { LinkedHashSet() }.add(friend)
        copies.getOrPut(friend) { LinkedHashMap() }.putIfAbsent(uid, Copy(push = true, inApp = true))
    }
    fun removeCloseFriend(uid: String, friend: String) { closeFriends[uid]?.remove(friend) }

    fun privacy(uid: String) = acc(uid).privacy
    fun setPrivacy(uid: String, p: PrivacySettings) { acc(uid).privacy = p }
    fun channels(uid: String) = acc(uid).channels
    fun setChannels(uid: String, c: NotificationChannelBinding, pushToken: String?) {
        acc(uid).channels = c
        if (pushToken != null) acc(uid).pushToken = pushToken
    }

    // ---- feed ----
    private fun event(type: String, actor: String, symbol: String?, text: String? = null, alertId: String? = null,
                      summary: String? = null, firedPrice: Double? = null) =
        EventRec(nextId++, type, actor, symbol, text, alertId, summary, firedPrice).also { events.add(it) }

    private fun visible(viewer: String, e: EventRec) = e.actor == viewer || when (e.type) {
        FeedType.SET_ALERT, FeedType.REMOVE_ALERT, FeedType.ALERT_FIRED -> canSeeAlerts(viewer, e.actor)
        FeedType.ADD_WATCH -> canSeeWatchlist(viewer, e.actor)
        else -> true
    }

    private fun view(viewer: String, e: EventRec) = FeedEvent(
        id = e.id, type = e.type, actor = pub(e.actor), symbol = e.symbol, stock = e.symbol?.let { market.stock(it) },
        quote = e.symbol?.let { market.quote(it) }, alertSummary = e.summary, firedPrice = e.firedPrice, text = e.text,
        postAlert = if (e.type == FeedType.POST) e.alertId?.let { alerts[it]?.a }?.let { PostAlertInfo(it.condition, it.target, it.status) } else null,
        likeCount = e.likes.size, commentCount = e.comments.size, liked = viewer in e.likes, createdAt = e.createdAt,
        topComments = e.comments.takeLast(2),
    )

    private fun page(viewer: String, cursor: String?, include: (EventRec) -> Boolean): Page<FeedEvent> {
        val before = cursor?.toLongOrNull() ?: Long.MAX_VALUE
        val all = events.asReversed().filter { it.seq < before && include(it) && visible(viewer, it) }
        val items = all.take(PAGE)
        return Page(items.map { view(viewer, it) }, if (all.size > PAGE) items.last().seq.toString() else null)
    }

    fun feed(uid: String, cursor: String?) = page(uid, cursor) { it.actor == uid || it.actor in followsOf(uid) }
    fun userFeed(viewer: String, id: String, cursor: String?) = acc(id).let { page(viewer, cursor) { it.actor == id } }

    fun createPost(uid: String, text: String, symbol: String?, alertId: String?): String {
        if (text.isBlank()) throw ApiError(400, "bad_request", "內容必填")
        symbol?.let { stockOf(it) }
        alertId?.let { alertOf(uid, it) }
        return event(FeedType.POST, uid, symbol, text = text, alertId = alertId).id
    }

    private fun eventOf(viewer: String, id: String) =
        events.firstOrNull { it.id == id && visible(viewer, it) } ?: throw ApiError(404, "not_found", "找不到動態")

    fun like(uid: String, id: String) {
        val e = eventOf(uid, id)
        if (e.likes.add(uid)) social(e.actor, uid, "${acc(uid).user.name} 說你的動態讚", e.text ?: e.summary.orEmpty())
    }
    fun unlike(uid: String, id: String) { eventOf(uid, id).likes.remove(uid) }
    fun comments(uid: String, id: String) = eventOf(uid, id).comments.toList()
    fun addComment(uid: String, id: String, text: String): FeedComment {
        if (text.isBlank()) throw ApiError(400, "bad_request", "留言內容必填")
        val e = eventOf(uid, id)
        val c = FeedComment(id("c"), e.id, pub(uid), text, nowIso())
        e.comments.add(c)
        social(e.actor, uid, "${acc(uid).user.name} 留言了你的動態", text)
        return c
    }

    private companion object { const val PAGE = 20 }
}
