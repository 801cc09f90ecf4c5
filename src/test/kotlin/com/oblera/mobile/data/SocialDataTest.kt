/*
 * Exercises alerts, notifications and the feed with no app container. Two separate ApiClients are
 * signed in as different demo users on one stub server, and NotifStore and FeedStore are built
 * over them. The stub's quote timer is off, so alerts are evaluated only when a test calls
 * stub.tick. One test routes a client through HoldingProxy to overlap a page load with a refresh.
 */
package com.oblera.mobile.data

import com.oblera.mobile.HoldingProxy
import com.oblera.mobile.TestStub
import com.oblera.mobile.data.api.ApiClient
import com.oblera.mobile.data.model.AlertCondition
import com.oblera.mobile.data.model.FeedType
import com.oblera.mobile.data.model.NotificationKind
import com.oblera.mobile.data.store.FeedStore
import com.oblera.mobile.data.store.NotifStore
import com.oblera.stub.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Alerts, notifications and the feed through the app's ApiClient and stores, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class) // android-all is on the class path: plain JVM runs break later Robolectric tests
class SocialDataTest {
    private val stub = StubServer(tickMillis = 0).start()
    private val owner = TestStub.api(stub, "陳柏宇", "chen@demo.local")
    private val friend = TestStub.api(stub, "林于捷", "lin@demo.local")
    /**
     * Fetched once per instance; the follow, copy and feed checks all compare against this id.
     */
    private val ownerId = runBlocking { owner.me().id }

    @After fun tearDown() = stub.close()

    @Test fun firedAlertReachesOwnerNotificationsAndFollowerFeed() = runBlocking {
        friend.follow(ownerId)
        // The friend follows the owner and copies the owner's alerts in the app only. Both actions
        // also count as notifications to the owner.
        friend.setCopy(ownerId, on = true, push = false, inApp = true)
        val price = owner.quote("2330").price
        owner.createAlert(buildJsonObject {
            // A target of 80% of the current price makes a price_gte alert already true.
            // publish_to_feed puts it on followers' feeds.
            put("symbol", "2330"); put("condition", AlertCondition.PRICE_GTE); put("target", price * 0.8)
            put("repeat", "once"); put("publish_to_feed", true)
        })
        stub.tick()
        stub.tick()

        val notif = NotifStore(owner)
        notif.refresh(NotificationKind.MY_ALERT)
        val n = notif.items.value.single()
        assertEquals("2330", n.symbol)
        assertEquals(3, notif.unread.value) // the follow, the copy and the alert
        notif.markRead(n.id)
        // Marking one read takes the count from 3 to 2. markAllRead then brings the server's count
        // to 0.
        assertEquals(2, notif.unread.value)
        notif.markAllRead()
        assertEquals(0, owner.unreadCount())
        assertEquals("fired", owner.myAlerts().single().status)

        val copied = NotifStore(friend).apply { refresh(NotificationKind.COPY_ALERT) }.items.value.single()
        assertEquals(ownerId, copied.sourceUser?.id)
        val feed = FeedStore(friend).apply { refresh() }.items.value
        // Newest first: the firing comes after the entry for setting the alert.
        assertEquals(listOf(FeedType.ALERT_FIRED, FeedType.SET_ALERT), feed.map { it.type })
        assertEquals(ownerId, feed.first().actor.id)
    }

    @Test fun feedPagesLikesAndComments() = runBlocking {
        friend.follow(ownerId)
        repeat(25) { owner.createPost("第 ${it + 1} 則") }
        val feed = FeedStore(friend)
        feed.refresh()
        // The first page holds the newest 20 of the 25 posts. Two loadMore calls then leave all 25
        // once each, newest first.
        assertEquals(20, feed.items.value.size)
        assertEquals("第 25 則", feed.items.value.first().text)
        feed.loadMore()
        feed.loadMore()
        assertEquals((25 downTo 1).map { "第 $it 則" }, feed.items.value.map { it.text })

        val id = feed.items.value.first().id
        feed.toggleLike(id)
        assertTrue(friend.feed().items.first().liked)
        friend.addComment(id, "加油")
        // The comment was added through the ApiClient rather than the store, so the store's count
        // is raised by hand.
        feed.bumpCommentCount(id)
        assertEquals(1, feed.items.value.first().commentCount)
        assertEquals(listOf("加油"), owner.comments(id).map { it.text })
        assertEquals(listOf("加油"), owner.feed().items.first().topComments.map { it.text })
        assertEquals(3, owner.notifications(NotificationKind.SOCIAL).size) // follow, like, comment

        // An unlike that fails is reverted.
        stub.close()
        // The stub is closed, so the unlike fails. toggleLike does not throw, and the entry
        // returns to liked with its count of 1.
        feed.toggleLike(id)
        val e = feed.items.value.first()
        assertTrue(e.liked)
        assertEquals(1, e.likeCount)
    }

    @Test fun aRefreshDuringLoadMoreKeepsOnlyTheFreshFirstPage() = runBlocking {
        friend.follow(ownerId)
        repeat(25) { owner.createPost("第 ${it + 1} 則") }
        // Only a path with a cursor, meaning loadMore's page request, is held. Refresh's
        // first-page request passes straight through.
        HoldingProxy(stub) { "cursor=" in it }.use { proxy ->
            var token: String? = null
            val api = ApiClient({ proxy.baseUrl }, { token })
            token = api.loginDev("林于捷", "lin@demo.local").token
            val feed = FeedStore(api)
            feed.refresh()
            // Launched on IO so this thread stays free to refresh while the page request is held.
            val more = launch(Dispatchers.IO) { feed.loadMore() }
            proxy.reached.await()
            owner.createPost("第 26 則")
            // This refresh completes while the older page is still in flight. After release, that
            // page is dropped: the list is posts 26 down to 7, the fresh first page of 20.
            feed.refresh()
            proxy.release.countDown()
            more.join()
            assertEquals((26 downTo 7).map { "第 $it 則" }, feed.items.value.map { it.text })
        }
    }
}
