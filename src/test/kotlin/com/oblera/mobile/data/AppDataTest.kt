/*
 * Runs the data layer through the App's real container, or pieces built the same way, against
 * in-process stub servers. The tests cover these concerns: sign-in and restoring it on a new
 * start, a new App start, quote-feed retries, Google ID tokens, watchlist edits and groups, and
 * live quotes with their flash and a 401 sign-out. Each test starts its own stub with
 * TestStub.start, which also shuts down the previous test's container. tearDown stops the quote
 * feed before closing the stub.
 */
package com.oblera.mobile.data

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.oblera.mobile.App
import com.oblera.mobile.TestStub
import com.oblera.mobile.data.api.ApiClient
import com.oblera.mobile.data.api.ApiException
import com.oblera.mobile.data.store.AuthStore
import com.oblera.mobile.data.store.TokenStore
import com.oblera.mobile.data.store.selectVisibleItems
import com.oblera.mobile.data.ws.QuoteFeed
import com.oblera.mobile.util.Direction
import com.oblera.stub.StubServer
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.test.assertFailsWith

/** The data layer's jobs as the App's container joins them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppDataTest {
    private val c = TestStub.container()
    private val stub = TestStub.start(c)

    @After fun tearDown() { c.quotes.stop(); stub.close() }

    /** A fresh AuthStore over the stored token, as on the next start, talking to [baseUrl]. */
    private fun nextStart(baseUrl: String): AuthStore {
        // lateinit lets the ApiClient's token lambda read the store being built. The lambda runs
        // only on a request, after store is assigned.
        lateinit var store: AuthStore
        // TokenStore over the application context reads the same stored token the container wrote.
        store = AuthStore(ApiClient({ baseUrl }, { store.token.value }), TokenStore(ApplicationProvider.getApplicationContext()))
        runBlocking { store.hydrate() }
        return store
    }

    @Test fun demoLoginIsStoredAndHydratedOnTheNextStart() {
        // Waits for the container's own start-up hydrate. With nothing stored it ends signed out.
        TestStub.idleUntil { c.auth.hydrated.value }
        assertNull(c.auth.token.value)
        TestStub.login(c)
        val token = c.auth.token.value!!
        assertEquals("chen@demo.local", c.auth.user.value?.email)

        val next = nextStart(stub.baseUrl)
        assertEquals(token, next.token.value)
        assertEquals(c.auth.user.value, next.user.value)
        assertTrue(next.hydrated.value)
        // An unreachable server keeps the token; one that rejects it (401) clears it.
        assertEquals(token, nextStart("http://127.0.0.1:1").token.value)
        // A second stub has never issued this token, so it answers 401.
        val fresh = StubServer(tickMillis = 0).start()
        try {
            assertNull(nextStart(fresh.baseUrl).token.value)
            // The container's TokenStore shares the storage, so the rejection clears it for the
            // container too.
            assertNull(c.tokenStore.get())
        } finally { fresh.close() }
    }

    @Test fun aNewStartAsksMeAtTheStoredServer() {
        TestStub.login(c)
        // The old container's feed and scope are stopped first, so only the one built by the next
        // onCreate keeps running.
        c.quotes.stop(); c.scope.cancel()
        val app = ApplicationProvider.getApplicationContext<App>()
        // A new onCreate builds a new container. It restores the signed-in user from the stored
        // token at the stored server address.
        app.onCreate()
        TestStub.idleUntil { app.container.auth.hydrated.value }
        app.container.quotes.stop()
        assertEquals("chen@demo.local", app.container.auth.user.value?.email)
    }

    @Test fun aQuoteFeedWithoutAUsableAddressRetriesUntilItHasOne() {
        TestStub.login(c)
        var url: String? = null
        val connected = CountDownLatch(1)
        // The address lambda is read on each connect attempt, so changing url between retries
        // changes where the next attempt goes.
        val feed = QuoteFeed({ url }, c.auth.token.value!!, c.scope, {}, {}, onConnected = { connected.countDown() })
        feed.connect()
        // An address typed without its scheme, then the stand-in's: retries come after 1 s and 2 s.
        url = "127.0.0.1:1/ws"
        // Advancing the main looper's clock 1 s runs the first retry against the scheme-less
        // address. Advancing 2 s more runs the second retry against the stub's ws address. The
        // latch waits in real time because the socket connects off the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        url = c.settings.wsUrl()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(connected.await(60, TimeUnit.SECONDS))
        feed.close()
    }

    @Test fun googleIdTokenSignsInAndAMalformedOneIsRefused() {
        fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        // This is a token shaped as a header, a claims part and an empty signature, each URL-safe
        // Base64 without padding. The stub accepts it and signs in the named user.
        val idToken = b64("""{"alg":"none"}""") + "." + b64("""{"iss":"stub-google","sub":"1","email":"g@demo.local","name":"Gina"}""") + "."
        runBlocking { c.auth.loginGoogle(idToken) }
        assertEquals("Gina", c.auth.user.value?.name)
        // Signing out first means the null token asserted below comes from the refused token, not
        // from the earlier sign-in.
        c.auth.logout()
        val e = assertFailsWith<ApiException> { runBlocking { c.auth.loginGoogle("not-a-token") } }
        assertEquals(401, e.status)
        assertNull(c.auth.token.value)
    }

    @Test fun watchlistAddRemoveReorderAndGroupMembership() = runBlocking {
        TestStub.login(c)
        val w = c.watch
        listOf("2330", "2317", "2454").forEach { w.addSymbol(it) }
        assertEquals(listOf("2330", "2317", "2454"), w.items.value.map { it.symbol })
        // A partial order puts the listed symbols first and keeps the rest after them. For
        // example, [2330, 2317, 2454] with [2454, 2330] becomes [2454, 2330, 2317]. The refresh
        // below shows the server kept it.
        w.reorder(listOf("2454", "2330"))
        assertEquals(listOf("2454", "2330", "2317"), w.items.value.map { it.symbol })
        w.refresh()
        assertEquals(listOf("2454", "2330", "2317"), w.items.value.map { it.symbol })
        w.removeSymbol("2317")
        assertEquals(listOf("2454", "2330"), w.items.value.map { it.symbol })
        // An unknown symbol is refused with 404 and leaves the list unchanged.
        assertEquals(404, assertFailsWith<ApiException> { w.addSymbol("0000") }.status)

        val g = c.api.createGroup("半導體", "#2f6ea8")
        w.setGroupMembership(g.id, "2330", true)
        assertEquals(listOf(g.id), w.items.value.single { it.symbol == "2330" }.groups)
        assertEquals(1, w.groups.value.single().itemCount)
        // With the group selected, custom order and no quotes, only the group's members are
        // visible.
        assertEquals(listOf("2330"), selectVisibleItems(w.items.value, g.id, "custom", emptyMap()).map { it.symbol })
        w.setGroupMembership(g.id, "2330", false)
        assertEquals(emptyList<String>(), w.items.value.single { it.symbol == "2330" }.groups)
        assertEquals(0, w.groups.value.single().itemCount)
    }

    @Test fun liveQuotesFlashAndA401SignsOutAndStopsQuotes() {
        TestStub.login(c)
        runBlocking { c.watch.addSymbol("2330") }
        c.quotes.start(c.auth.token.value!!)
        fun q() = c.quotes.quotes.value["2330"]
        TestStub.idleUntil { q() != null }
        assertEquals("live", c.quotes.connState.value)
        // Ticks until the price moves: the move flashes in its direction.
        fun move(): Direction {
            // A tick can change the quote without changing its price, so ticks repeat until the
            // price moves. The direction of that move is returned.
            while (true) {
                val before = q()!!
                stub.tick()
                TestStub.idleUntil { q() != before }
                if (q()!!.price != before.price) return if (q()!!.price > before.price) Direction.UP else Direction.DOWN
            }
        }
        val dir = move()
        assertEquals(dir, c.quotes.flash.value["2330"])
        // A move 200 ms later flashes for its own 320 ms, past the end of the first one's.
        val looper = shadowOf(Looper.getMainLooper())
        // Timeline: the first flash starts at 0 and lasts 320 ms, and the second move comes at 200
        // ms. At 350 ms the second flash still shows, though the first would have ended at 320. At
        // 550 ms it is past 200 + 320 = 520, so the flash is gone.
        looper.idleFor(Duration.ofMillis(200))
        val again = move()
        looper.idleFor(Duration.ofMillis(150))
        assertEquals(again, c.quotes.flash.value["2330"])
        looper.idleFor(Duration.ofMillis(200))
        assertNull(c.quotes.flash.value["2330"])

        // A server that does not know the token answers 401: the app signs out and stops quotes.
        val other = StubServer(tickMillis = 0).start()
        try {
            // The next request carries a token this server never issued, so it answers 401. That
            // answer alone clears the token, closes the quote feed and empties the flashes.
            TestStub.pointAt(c, other.baseUrl)
            assertEquals(401, assertFailsWith<ApiException> { runBlocking { c.api.me() } }.status)
            assertNull(c.auth.token.value)
            assertNull(c.tokenStore.get())
            assertEquals("closed", c.quotes.connState.value)
            assertTrue(c.quotes.flash.value.isEmpty())
        } finally { other.close() }
    }
}
