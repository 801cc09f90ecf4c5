/*
 * Exercises StockDetailScreen for 2330 against the running server: each test logs the container
 * in, seeds alerts, watches or follows through `c.api`, renders the screen and drives it with
 * clicks, long presses and scrolls. Results are checked either on visible text or on what the API
 * or the container's stores hold afterwards. Every wait allows up to 60 seconds, because sections
 * of the page appear only after their requests return, and scrolling to a section doubles as
 * waiting for it to load.
 */
package com.oblera.mobile.stock

import androidx.compose.material3.Text
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.oblera.mobile.TestStub
import com.oblera.mobile.ui.navigation.Routes
import com.oblera.mobile.ui.screens.stock.StockDetailScreen
import com.oblera.mobile.ui.screens.stock.StockDetailViewModel
import com.oblera.mobile.ui.theme.SbTheme
import com.oblera.mobile.util.fmt
import com.oblera.mobile.util.shortDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stock page's jobs against the backend stand-in, signed in as the demo user. */
@RunWith(RobolectricTestRunner::class)
class StockDetailScreenTest {
    @get:Rule val rule = createComposeRule()
    private val c = TestStub.container()
    private val stub = TestStub.start(c)

    @After fun tearDown() { c.quotes.stop(); stub.close() }

    private fun show() {
        rule.setContent {
            SbTheme("light", "tw") {
                val nav = rememberNavController()
                NavHost(nav, "start") {
                    composable("start") { StockDetailScreen(c, nav, "2330") }
                    // The user route renders only "user page <id>", so a test that opens a profile
                    // checks which id it navigated with.
                    composable(Routes.USER) { Text("user page " + it.arguments?.getString("id")) }
                }
            }
        }
        // show returns only after the stock name is on screen, so each test starts after the first
        // load.
        waitText("台積電")
    }

    /**
     * Substring matching is the default, so labels inside longer texts count; prices pass
     * substring = false so that one formatted number is not found inside a longer one.
     */
    private fun has(text: String, substring: Boolean = true) =
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String, substring: Boolean = true) = rule.waitUntil(60_000) { has(text, substring) }
    /** Scrolls the page to [text], waiting for it to load. */
    private fun scrollTo(text: String) = rule.waitUntil(60_000) {
        // performScrollToNode throws while no matching child exists yet; runCatching turns that
        // into false, so waitUntil keeps retrying until the section has loaded. onNode also needs
        // exactly one scrollable node on the page.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }
    /**
     * These helpers call the API directly with runBlocking, outside the Compose clock, as the
     * signed-in user.
     */
    private fun alerts() = runBlocking { c.api.alertsForSymbol("2330") }
    private fun alert(condition: String, target: Double) = runBlocking {
        c.api.createAlert(buildJsonObject {
            put("symbol", "2330"); put("condition", condition); put("target", target); put("repeat", "once")
        })
    }

    /** Long-presses the candle chart a little below its MA row, which picks a price there. */
    private fun pickOnChart() {
        scrollTo("長按線上一點可加價格提醒")
        scrollTo("MA5")
        val ma = rule.onNodeWithText("MA5", substring = true).fetchSemanticsNode().boundsInRoot
        // The offset is in root pixels: 40 to the right of the MA5 label's left edge and 120 below
        // its bottom, which lands inside the candle area.
        rule.onRoot().performTouchInput { longClick(Offset(ma.left + 40f, ma.bottom + 120f)) }
        waitText("設提醒")
    }

    @Test fun dashboardLimitsSessionAndRecentBars() {
        TestStub.login(c)
        val bars = runBlocking { c.api.kbars("2330") }
        show()
        // The dashboard price is the last bar's close, formatted exactly.
        waitText(fmt(bars.last().close), substring = false)
        assertTrue(has("2330", substring = false))
        val prev = bars[bars.size - 2].close
        // The limits are the previous close plus and minus 10%; for a previous close of 1000.0
        // that gives fmt(1100.0) and fmt(900.0).
        assertTrue(has("漲停") && has(fmt(prev * 1.10), substring = false) && has(fmt(prev * 0.90), substring = false))
        // The session label depends on the live feed's state when the test runs, so either text is
        // accepted.
        assertTrue(has(if (c.quotes.session.value == "open") "盤中即時" else "已收盤"))
        scrollTo("最近 K 線")
        scrollTo(shortDate(bars.last().date))
    }

    @Test fun pickedPriceMakesAQuickAlertOrOpensTheFormAndLineModeDropsIt() {
        TestStub.login(c)
        show()
        pickOnChart()
        scrollTo("線圖")
        rule.onNodeWithText("線圖").performClick()
        // Switching to line mode must clear the picked price, so the quick-alert button
        // disappears.
        rule.waitUntil(60_000) { !has("設提醒") }
        rule.onNodeWithText("K 線").performClick()
        pickOnChart()
        scrollTo("設提醒")
        rule.onNodeWithText("設提醒").performClick()
        rule.waitUntil(60_000) { alerts().size == 1 }
        assertEquals("once", alerts().single().repeat)
        // Before the next pick, this waits by scrolling until the new alert's summary row, which
        // begins with "股價 ", is listed.
        scrollTo("股價 ")
        pickOnChart()
        scrollTo("編輯")
        rule.onNodeWithText("編輯").performClick()
        // 編輯 opens the full form for the picked price instead of saving at once.
        waitText("新增價到通知 2330")
    }

    @Test fun starWatchesAndUnwatchesAndGroupsTakeTheStockIncludingANewOne() {
        TestStub.login(c)
        show()
        rule.onNodeWithContentDescription("關注").performClick()
        // The star is checked through the watch store, not the icon.
        rule.waitUntil(60_000) { c.watch.items.value.any { it.symbol == "2330" } }
        scrollTo("＋ 新群組")
        rule.onNodeWithText("＋ 新群組").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("長線")
        rule.onNodeWithText("加入").performClick()
        rule.waitUntil(60_000) {
            val g = c.watch.groups.value.firstOrNull { it.name == "長線" }
            // Passes only when the group both exists and is listed among 2330's groups, meaning
            // creating it also added the stock.
            g != null && c.watch.items.value.single { it.symbol == "2330" }.groups.contains(g.id)
        }
        rule.onNodeWithText("長線").performClick()
        // Tapping the group's chip again takes the stock out of that group.
        rule.waitUntil(60_000) { c.watch.items.value.single { it.symbol == "2330" }.groups.isEmpty() }
        rule.onNodeWithContentDescription("關注").performClick()
        rule.waitUntil(60_000) { c.watch.items.value.none { it.symbol == "2330" } }
    }

    @Test fun alertListPausesResumesEditsAndDeletesAfterConfirming() {
        TestStub.login(c)
        // `keep` (≥ 2000) is paused, resumed and kept; the ≤ 1000 alert is the one deleted.
        val keep = alert("price_gte", 2000.0)
        alert("price_lte", 1000.0)
        show()
        scrollTo("股價 ≥ 2,000.00")
        // Each alert's switch is found as the toggleable child of the row that shows its summary.
        val switch = isToggleable() and hasParent(hasText("股價 ≥ 2,000.00"))
        rule.onNode(switch).performClick()
        rule.waitUntil(60_000) { alerts().single { it.id == keep.id }.status == "paused" }
        rule.onNode(switch).performClick()
        rule.waitUntil(60_000) { alerts().single { it.id == keep.id }.status == "active" }
        // A long press only opens the confirmation; nothing is deleted until 刪除 is tapped.
        rule.onNodeWithText("股價 ≤ 1,000.00").performTouchInput { longClick() }
        waitText("刪除警報")
        rule.onNodeWithText("刪除").performClick()
        rule.waitUntil(60_000) { alerts().map { it.id } == listOf(keep.id) }
        rule.waitUntil(60_000) { !has("股價 ≤ 1,000.00") }
        rule.onNodeWithText("股價 ≥ 2,000.00").performClick()
        waitText("編輯價到通知 2330")
    }

    @Test fun friendsWatchingTheStockOpenTheirPages() {
        val lin = TestStub.api(stub, "林小美", "lin@demo.local")
        val linId = runBlocking { lin.addWatch("2330"); lin.me().id }
        TestStub.login(c)
        // Backend.watchers lists the followed users who watch the symbol and whose watchlist the
        // viewer may see, so following Lin gives the count 1.
        runBlocking { c.api.follow(linId) }
        show()
        scrollTo("誰在關注 1")
        rule.onNodeWithText("林小美").performClick()
        waitText("user page $linId")
    }

    @Test fun aQuickAlertThatFailsToastsAndFreesTheButton() {
        TestStub.login(c)
        // Nothing listens at this address, so the quick-alert request fails.
        TestStub.pointAt(c, "http://127.0.0.1:1")
        val toasts = mutableListOf<String>()
        // An Unconfined collector starts collecting at once, so a toast emitted later is not
        // missed.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { c.toast.messages.collect { toasts += it } }
        val vm = StockDetailViewModel(c, "2330")
        var succeeded = false
        vm.quickCreateAlert(1500.0, "price_gte") { succeeded = true }
        // Passes once a toast has arrived and the creating flag is back to false, meaning the
        // button is free again; the success callback must never have run.
        TestStub.idleUntil { toasts.isNotEmpty() && !vm.creatingQuickAlert.value }
        job.cancel()
        assertFalse(succeeded)
    }
}
