/*
 * Opens the 我的 tab of a logged-in MainActivity and checks each settings section end to end. Each
 * step is a UI action, then a read of the StubServer backend under its lock or of the app's own
 * store, then the UI again. setUp waits for the channel and privacy settings to load and the
 * layout to settle before any scrolling. The last test skips the UI and drives a PreferencesStore
 * against a MockWebServer directly.
 */
package com.oblera.mobile.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import com.oblera.mobile.MainActivity
import com.oblera.mobile.TestStub
import com.oblera.mobile.data.api.ApiClient
import com.oblera.mobile.data.model.NotificationChannelBinding
import com.oblera.mobile.data.model.PrivacySettings
import com.oblera.mobile.data.store.PreferencesStore
import com.oblera.stub.StubServer
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 我的 tab against the stand-in, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var stub: StubServer
    private val c get() = TestStub.container()
    /**
     * Throws if the login in setUp produced no user.
     */
    private val me get() = c.auth.user.value!!.id
    /**
     * A getter, so it always names the backend of the stub that setUp created for the current
     * test.
     */
    private val be get() = stub.backend

    @Before fun setUp() {
        stub = TestStub.start()
        TestStub.login()
        ActivityScenario.launch(MainActivity::class.java)
        waitText("我的跟單")
        // Takes the first node with this exact text, as more than one may match.
        rule.onAllNodesWithText("我的")[0].performClick()
        waitText("查看我的個人頁")
        // Channels and privacy load after the tab opens; the rows below them move when they do.
        TestStub.idleUntil { c.prefs.channels.value != null && c.prefs.privacy.value != null }
        // Lets the layout settle after the data lands, so later scrolls and clicks hit rows in
        // their final positions.
        rule.waitForIdle()
    }

    @After fun tearDown() {
        // The settings DataStore outlives the test's App: put theme and colours back.
        runBlocking { c.settings.setThemeMode("system"); c.settings.setRiseConv("tw") }
        stub.close()
    }

    private fun waitText(text: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Runs block while holding the backend's monitor, the same lock every direct backend read in
     * these tests takes.
     */
    private fun <T> server(block: () -> T): T = synchronized(be) { block() }
    /**
     * Limits the match to clickable nodes inside a dialog, so a label that also appears on the
     * page behind it is not picked.
     */
    private fun dialogButton(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    /**
     * Scrolls the one lazy list that supports keys to an item key such as "channels" or "privacy".
     */
    private fun scrollTo(key: String) = rule.onNode(hasScrollToKeyAction()).performScrollToKey(key)

    /** Clicks the switch named [label] and waits until the stand-in has the change. */
    private fun flip(label: String, state: () -> Any) {
        // The state is read before the click and compared with != afterwards. state must return a
        // value whose equality reflects the switch, and a click that changes nothing times out
        // after 60 seconds.
        val before = server(state)
        // Matches a toggle labelled either by visible text or by content description.
        rule.onNode(isToggleable() and (hasText(label) or hasContentDescription(label))).performScrollTo().performClick()
        rule.waitUntil(60_000) { server(state) != before }
    }

    private fun color(text: String): Color {
        val results = mutableListOf<TextLayoutResult>()
        // Invokes the node's GetTextLayoutResult action, which fills results. The colour is read
        // from the style the text was laid out with, so it reflects the current theme and
        // settings.
        rule.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results[0].layoutInput.style.color
    }

    @Test
    fun editProfile_andOpenMyPage() {
        rule.onNodeWithText("編輯個人檔案").performClick()
        // The first editable field is taken as the name and the second as the bio. The saved pair
        // is then checked through be.me.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("柏宇")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("長線存股")
        dialogButton("儲存").performClick()
        waitText("已更新個人檔案")
        assertEquals("柏宇" to "長線存股", server { be.me(me).let { it.name to it.bio } })
        waitText("長線存股")
        rule.onNodeWithText("查看我的個人頁").performClick()
        // The 查看我的個人頁 row leaving shows that navigation to the profile page happened, where the
        // new name must appear.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("查看我的個人頁").fetchSemanticsNodes().isEmpty() }
        waitText("柏宇")
    }

    @Test
    fun channelsAndDoNotDisturb() {
        scrollTo("channels")
        waitText("推播通知")
        // b is the state before any flip. Each switch below is flipped once, so the expected value
        // is b with exactly those fields negated.
        val b = server { be.channels(me) }
        listOf("推播通知", "站內通知", "勿擾時段").forEach { flip(it) { be.channels(me) } }
        listOf("我的價到通知", "跟單價到通知", "新的跟單者", "社群互動").forEach { label ->
            listOf("推播", "站內").forEach { flip("$label $it") { be.channels(me) } }
        }
        // The three enabled flags for alert kinds and both DND times keep b's values, since no
        // switch here touches them.
        val flipped = NotificationChannelBinding(
            !b.pushEnabled, !b.inAppEnabled, !b.dndEnabled, b.dndStart, b.dndEnd,
            b.myAlertEnabled, b.copyAlertEnabled, b.socialEnabled,
            !b.myAlertPush, !b.myAlertInApp, !b.copyAlertPush, !b.copyAlertInApp,
            !b.copyNewPush, !b.copyNewInApp, !b.socialPush, !b.socialInApp,
        )
        assertEquals(flipped, server { be.channels(me) })
        rule.onNodeWithText("開始").performScrollTo().performClick()
        // The time is typed as text into the dialog's field. Saving must reach the server's
        // dndStart and then show on the row.
        rule.onNode(hasSetTextAction()).performTextReplacement("21:30")
        dialogButton("儲存").performClick()
        rule.waitUntil(60_000) { server { be.channels(me).dndStart } == "21:30" }
        waitText("21:30")
    }

    @Test
    fun privacy() {
        scrollTo("privacy")
        waitText("允許跟單")
        val p = server { be.privacy(me) }
        // The indexes pick among repeated option labels. Per the assertions, this 僅自己 sets
        // watchlist visibility and the second 追蹤者 sets alert visibility.
        rule.onAllNodesWithText("僅自己")[0].performScrollTo().performClick()
        rule.waitUntil(60_000) { server { be.privacy(me).watchlistVisibility } == "private" }
        rule.onAllNodesWithText("追蹤者")[1].performScrollTo().performClick()
        rule.waitUntil(60_000) { server { be.privacy(me).alertVisibility } == "followers" }
        listOf("顯示目標價", "允許跟單", "可被搜尋", "分享動態").forEach { flip(it) { be.privacy(me) } }
        // The expected value is the two visibility choices above plus the four flipped flags from
        // p.
        assertEquals(
            PrivacySettings("private", "followers", !p.showTargetValue, !p.allowCopy, !p.searchable, !p.shareActivity),
            server { be.privacy(me) },
        )
    }

    @Test
    fun designatedList_addAndRemove() {
        // The friend is created and followed by me on the backend, so the designated-list dialog
        // has one candidate.
        val friend = server { be.login("林怡君", "lin@demo.local", null).second.also { be.follow(me, it.id) } }
        scrollTo("privacy")
        rule.onNodeWithText("管理").performScrollTo().performClick()
        waitText("林怡君")
        dialogButton("加入").performClick()
        waitText("移除")
        // Adding and removing each change be.closeFriends, and the dialog button switches between
        // 加入 and 移除.
        assertEquals(listOf(friend.id), server { be.closeFriends(me).map { it.id } })
        dialogButton("移除").performClick()
        waitText("加入")
        assertEquals(emptyList<String>(), server { be.closeFriends(me) })
        rule.onNodeWithContentDescription("關閉").performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithText("林怡君").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun themeAndRiseColoursSwitchAtOnce() {
        scrollTo("appearance")
        // Choosing 綠漲紅跌 gives the rise text a new colour. The fall text then takes 0xFFE5484D, the
        // colour the rise text had before, so the two swap.
        assertEquals(Color(0xFFE5484D), color("▲ 漲"))
        rule.onNodeWithText("綠漲紅跌").performScrollTo().performClick()
        rule.waitUntil(60_000) { color("▲ 漲") == Color(0xFF30A46C) }
        assertEquals(Color(0xFFE5484D), color("▼ 跌"))
        // The heading colour under the current theme is kept. 深色 must change it, and 淺色 must
        // restore exactly that colour.
        val light = color("外觀")
        rule.onNodeWithText("深色").performClick()
        rule.waitUntil(60_000) { color("外觀") != light }
        rule.onNodeWithText("淺色").performClick()
        rule.waitUntil(60_000) { color("外觀") == light }
        // Both choices must also be in the settings state, not only on screen.
        assertEquals("light" to "us", c.settings.state.value.let { it.themeMode to it.riseConv })
    }

    @Test
    fun serverAddress() {
        // A second StubServer whose baseUrl serves as the value saved and shown. It is closed in
        // finally even if a wait fails.
        val other = StubServer(tickMillis = 0).start()
        try {
            scrollTo("server")
            rule.onNodeWithText("伺服器位址").performScrollTo().performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement(other.baseUrl)
            dialogButton("儲存").performClick()
            // Waits on the settings store itself, so the saved URL is checked apart from the toast
            // and row text.
            TestStub.idleUntil { c.settings.apiBaseUrl() == other.baseUrl }
            waitText("已更新伺服器位址，重啟 App 後全面生效")
            waitText(other.baseUrl)
        } finally {
            other.close()
        }
    }

    @Test
    fun logoutAfterConfirming_clearsToken() {
        scrollTo("logout")
        rule.onAllNodesWithText("登出")[0].performScrollTo().performClick()
        waitText("確定要登出睡美人價到嗎？")
        dialogButton("取消").performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithText("確定要登出睡美人價到嗎？").fetchSemanticsNodes().isEmpty() }
        // Cancelling keeps the token. The quote connection must have left its closed state before
        // the real logout, so the final "closed" shows logout closed it.
        assertEquals(true, c.auth.token.value != null)
        TestStub.idleUntil { c.quotes.connState.value != "closed" }
        rule.onAllNodesWithText("登出")[0].performClick()
        dialogButton("登出").performClick()
        waitText("睡美人價到")
        assertNull(c.auth.token.value)
        // Logout must clear the token both in auth state and in tokenStore.
        assertNull(c.tokenStore.get())
        assertEquals("closed", c.quotes.connState.value)
    }

    /** A server that answers GETs and fails every PUT: the optimistic change goes back to the loaded value. */
    @Test
    fun channelAndPrivacyUpdatesRollBackOnFailure() {
        val failing = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // GETs return an empty JSON object, so refresh loads default-valued settings,
                // which the final asserts compare against.
                override fun dispatch(request: RecordedRequest) =
                    if (request.method == "GET") MockResponse().setBody("{}")
                    else MockResponse().setResponseCode(500).setBody("""{"error":"x","message":"boom"}""")
            }
            // Bound to the loopback address on a free port.
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        try {
            // ApiClient takes the base URL and the token as functions. This server ignores the
            // token.
            val prefs = PreferencesStore(ApiClient({ failing.url("/").toString().trimEnd('/') }, { "t" }))
            runBlocking {
                prefs.refresh()
                // Both updates must throw on the 500, leaving channels and privacy equal to the
                // values refresh loaded.
                assertTrue(runCatching { prefs.updateChannels(pushEnabled = true, dndStart = "23:00") }.isFailure)
                assertTrue(runCatching { prefs.updatePrivacy(alertVisibility = "private", allowCopy = false) }.isFailure)
            }
            assertEquals(NotificationChannelBinding(), prefs.channels.value)
            assertEquals(PrivacySettings(), prefs.privacy.value)
        } finally {
            failing.shutdown()
        }
    }
}
