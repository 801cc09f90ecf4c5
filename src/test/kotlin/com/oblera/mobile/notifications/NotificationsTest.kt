/*
 * Drives the 通知 tab of a logged-in MainActivity while seeding data straight into the StubServer
 * backend. A follow plus a price alert yields two notifications after one tick. The tests compare
 * three views of the unread count: c.notif.unread in the app, the backend's unread(me), and the
 * badge text on the tab.
 */
package com.oblera.mobile.notifications

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.oblera.mobile.MainActivity
import com.oblera.mobile.TestStub
import com.oblera.mobile.data.model.Alert
import com.oblera.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 通知 tab against the stand-in: list, kind filter, open, mark all read, empty state, unread count. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var stub: StubServer
    private val c get() = TestStub.container()
    /**
     * Throws if nobody is logged in, which is why setUp logs in before any test reads it.
     */
    private val me get() = c.auth.user.value!!.id

    @Before fun setUp() { stub = TestStub.start(); TestStub.login() }
    @After fun tearDown() = stub.close()

    private fun waitText(text: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The opposite of waitText: it polls until no node shows the text, for content that leaves
     * after a filter or navigation.
     */
    private fun gone(text: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Reads the count from the backend under its lock, so the check covers what the server stored,
     * not the app's copy.
     */
    private fun serverUnread() = synchronized(stub.backend) { stub.backend.unread(me) }

    /** A social notification (林怡君 follows me) and a my_alert one (2330 ≥ 1 fires on the next tick). */
    private fun seed() {
        synchronized(stub.backend) {
            val friend = stub.backend.login("林怡君", "lin@demo.local", null).second
            stub.backend.follow(friend.id, me)
            stub.backend.createAlert(me, Alert(symbol = "2330", condition = "price_gte", target = 1.0))
        }
        // Without this tick only the follow notification would exist, and the unread count would
        // stop at 1.
        stub.tick()
    }

    private fun openTab() {
        ActivityScenario.launch(MainActivity::class.java)
        waitText("我的跟單")
        rule.onNodeWithText("通知").performClick()
        waitText("全部已讀")
    }

    @Test
    fun listFilterAndOpenMarksReadThenGoesToStock() {
        seed()
        openTab()
        waitText("林怡君 開始追蹤你")
        waitText("價到通知：2330 台積電")
        // Two unread notifications, one per seeded entry. Opening one must bring both the app's
        // count and the server's count to 1.
        rule.waitUntil(60_000) { c.notif.unread.value == 2 }
        rule.onNodeWithText("社群").performClick()
        gone("價到通知：2330 台積電")
        rule.onNodeWithText("林怡君 開始追蹤你").assertExists()
        rule.onNodeWithText("我的價到").performClick()
        gone("林怡君 開始追蹤你")
        rule.onNodeWithText("價到通知：2330 台積電").performClick()
        TestStub.idleUntil { c.notif.unread.value == 1 }
        assertEquals(1, serverUnread())
        gone("全部已讀") // the stock page is open
    }

    @Test
    fun emptyState_thenMarkAllReadClearsUnreadAndBadge() {
        // The tab opens before any data exists, so the empty text shows first. Seeding afterwards
        // and switching filters must then bring in the new entries.
        openTab()
        waitText("目前沒有通知")
        seed()
        rule.onNodeWithText("社群").performClick()
        waitText("林怡君 開始追蹤你")
        rule.onNodeWithText("全部").performClick()
        waitText("價到通知：2330 台積電")
        rule.waitUntil(60_000) { c.notif.unread.value == 2 }
        // useUnmergedTree reaches the badge's own text node, which the merged tab node would
        // otherwise hide.
        rule.onNodeWithText("2", useUnmergedTree = true).assertExists() // the badge on 通知
        rule.onNodeWithText("全部已讀").performClick()
        rule.waitUntil(60_000) { c.notif.unread.value == 0 }
        assertEquals(0, serverUnread())
        // Once the count reaches 0 the badge text "2" must leave, checked on the unmerged tree as
        // before.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("2", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }
}
