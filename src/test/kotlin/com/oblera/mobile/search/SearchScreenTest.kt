/*
 * Hosts SearchScreen alone in a NavHost whose stock and user routes are plain Text pages that echo
 * their argument. A test can tell from the text which page it reached and with which symbol or id.
 * Each test logs in, types into the query field, switches the 股票 and 使用者 tabs, and checks the
 * results in the UI. It also checks watchlist and follow state through c.watch and c.api. The
 * container and StubServer are created when the test object is built, and tearDown stops the quote
 * feed before closing the server.
 */
package com.oblera.mobile.search

import androidx.compose.material3.Text
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.oblera.mobile.HoldingProxy
import com.oblera.mobile.TestStub
import com.oblera.mobile.await
import com.oblera.mobile.ui.navigation.Routes
import com.oblera.mobile.ui.screens.search.SearchScreen
import com.oblera.mobile.ui.theme.SbTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SearchScreen's jobs against the backend stand-in, with the stock and user routes as plain pages. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule val rule = createComposeRule()
    private val c = TestStub.container()
    private val stub = TestStub.start(c)

    @After fun tearDown() { c.quotes.stop(); stub.close() }

    private fun show() {
        rule.setContent {
            SbTheme("light", "tw") {
                val nav = rememberNavController()
                NavHost(nav, Routes.SEARCH) {
                    composable(Routes.SEARCH) { SearchScreen(c, nav) }
                    composable(Routes.STOCK) { Text("stock page " + it.arguments?.getString("symbol")) }
                    composable(Routes.USER) { Text("user page " + it.arguments?.getString("id")) }
                }
            }
        }
    }

    /**
     * Matches substrings, unlike the exact matching elsewhere, because the section headers embed
     * the query inside longer text.
     */
    private fun SemanticsNodeInteractionsProvider.waitText(text: String) =
        rule.waitUntil(60_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Checks once without waiting. Callers wrap it in waitUntil where the UI still has to catch
     * up.
     */
    private fun gone(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

    /**
     * Types into the single editable field. performTextInput inserts rather than replaces, so a
     * later call extends the query, which the overtaken-search test relies on.
     */
    private fun type(q: String) = rule.onNode(hasSetTextAction()).performTextInput(q)

    @Test fun popularListThenDebouncedSearchWithTabs() {
        TestStub.login(c)
        show()
        rule.waitText("熱門標的")
        rule.waitText("台積電")
        type("聯發")
        // The header appears once the search has run. 台積電 then leaving shows the popular list was
        // replaced by results.
        rule.waitText("股票 ·「聯發」")
        rule.waitUntil(60_000) { gone("台積電") }
        rule.waitText("聯發科")
        // Selecting one tab must hide the other section's header, checked in both directions.
        rule.onNodeWithText("股票").performClick()
        rule.waitUntil(60_000) { gone("使用者 ·") }
        rule.onNodeWithText("使用者").performClick()
        rule.waitUntil(60_000) { gone("股票 ·") }
        rule.waitText("使用者 ·「聯發」")
    }

    @Test fun addAStockToTheWatchlistAndOpenIt() {
        TestStub.login(c)
        show()
        type("2330")
        // Exactly one add button means the search offered one addable stock. Clicking it must
        // switch it to 已在清單 and leave only 2330 in c.watch.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("＋ 新增")).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("＋ 新增").performClick()
        rule.waitText("已在清單")
        assertEquals(listOf("2330"), c.watch.items.value.map { it.symbol })
        rule.onNodeWithText("台積電").performClick()
        rule.waitText("stock page 2330")
    }

    @Test fun followUnfollowAndOpenAUser() {
        // A second user is created through its own API client so the search has someone to find.
        // The id from that client's me() is what the user route must echo.
        val lin = TestStub.api(stub, "林小美", "lin@demo.local")
        val linId = runBlocking { lin.me() }.id
        TestStub.login(c)
        show()
        rule.onNodeWithText("使用者").performClick()
        type("林小")
        rule.waitText("使用者 ·「林小」")
        rule.waitText("林小美")
        // The button toggles: 追蹤 follows and 已追蹤 unfollows. Each state is checked against
        // c.api.following() after the UI changes.
        rule.onNodeWithText("追蹤").performClick()
        rule.waitText("已追蹤")
        assertTrue(runBlocking { c.api.following() }.any { it.id == linId })
        rule.onNodeWithText("已追蹤").performClick()
        rule.waitUntil(60_000) { gone("已追蹤") }
        assertTrue(runBlocking { c.api.following() }.none { it.id == linId })
        rule.onNodeWithText("林小美").performClick()
        rule.waitText("user page $linId")
    }

    @Test fun aFailingSearchShowsTheNotFoundTexts() {
        TestStub.login(c)
        // The test expects every request to this base URL to fail. Both sections must then show
        // their not-found text.
        TestStub.pointAt(c, "http://127.0.0.1:1")
        show()
        type("2330")
        rule.waitText("找不到相符的股票")
        rule.waitText("找不到相符的使用者")
    }

    @Test fun aSearchOvertakenByTheNextKeystrokeLeavesTheNewResults() {
        TestStub.login(c)
        // HoldingProxy holds the request for query "2" until release is counted down. reached
        // drops to 0 when that request arrives, and served is awaited until it has been answered.
        HoldingProxy(stub) { it.endsWith("/stocks/search?q=2") }.use { proxy ->
            TestStub.pointAt(c, proxy.baseUrl)
            show()
            type("2")
            // Waiting on reached ensures the first search is in flight before the second keystroke
            // makes the query "23".
            rule.waitUntil(60_000) { proxy.reached.count == 0L }
            type("3")
            rule.waitText("台積電")
            // The search for "2" ends after the one for "23": it was cancelled and changes nothing.
            proxy.release.countDown()
            proxy.served.await()
            // A fixed one-second wait gives any late result from the released request time to
            // reach the UI before checking it changed nothing.
            val settle = System.currentTimeMillis() + 1_000
            rule.await { System.currentTimeMillis() > settle }
            assertTrue(gone("找不到相符的股票") && !gone("台積電"))
        }
    }
}
