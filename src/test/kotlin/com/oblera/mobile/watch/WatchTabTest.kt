/*
 * Renders WatchTab for a logged-in container that already watches three symbols, with toasts
 * collected into a list. setUp holds every test until the watch store and the quote feed both have
 * all three, so prices and rows exist before anything is clicked. Tests act through the UI and
 * check the results on `c.watch` and `c.quotes`, reading the on-screen order with rows(), which
 * sorts the visible symbols by their vertical position.
 */
package com.oblera.mobile.watch

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.oblera.mobile.TestStub
import com.oblera.mobile.await
import com.oblera.mobile.ui.screens.watch.WatchTab
import com.oblera.mobile.util.fmt
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The watchlist tab against the backend stand-in, signed in, with the App's live quote feed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class WatchTabTest {
    @get:Rule val rule = createComposeRule()
    private val c = TestStub.container()
    private val stub = TestStub.start(c)
    /**
     * Filled by the collector started in setUp; the row-sheet test waits on it for the alert
     * toast.
     */
    private val toasts = mutableListOf<String>()
    /**
     * The order the symbols are added in is the custom order that 自訂 must restore.
     */
    private val symbols = listOf("2330", "2317", "2454")

    // Texts of the row sheet's pieces (ComposableSingletonsWatchScreenKt), as written there.
    private val setAlert = "\u8a2d\u5b9a\u50f9\u5230\u901a\u77e5"
    private val removeItem = "\u79fb\u9664\u95dc\u6ce8"
    private val removeConfirm = "\u79fb\u9664"

    @Before fun setUp() {
        TestStub.login(c)
        runBlocking { symbols.forEach { c.api.addWatch(it) } }
        // The collector is launched on the container's scope before the content is set, so it
        // keeps collecting for the whole test.
        c.scope.launch { c.toast.messages.collect { toasts += it } }
        rule.setContent { WatchTab(c, rememberNavController()) }
        rule.await { c.watch.items.value.size == 3 && c.quotes.quotes.value.size == 3 }
    }

    @After fun tearDown() { c.quotes.stop(); stub.close() }

    /**
     * getValue throws for a missing symbol; setUp ensures that all three have quotes.
     */
    private fun quote(s: String) = c.quotes.quotes.value.getValue(s)

    /** The symbols of the rows shown, top to bottom. */
    private fun rows(): List<String> = symbols.mapNotNull { s ->
        rule.onAllNodesWithText(s).fetchSemanticsNodes().firstOrNull()?.let { s to it.positionInRoot.y }
    }.sortedBy { it.second }.map { it.first }

    @Test fun liveQuotesMoveThePricesAndTheSortChipsOrderByThem() {
        // Prices are read only after the feed is live, so the ticks below reach the store.
        rule.await { c.quotes.connState.value == "live" }
        val before = quote("2330").price
        rule.onNodeWithText(fmt(before)).assertExists()
        // Each tick can replace the quote without changing the price, so the loop ticks and waits
        // for a new quote until 2330's price itself differs from `before`.
        while (quote("2330").price == before) { val q = quote("2330"); stub.tick(); rule.await { quote("2330") != q } }
        rule.await { rule.onAllNodesWithText(fmt(quote("2330").price)).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("漲跌幅").performClick()
        // 漲跌幅 orders rows by change percent descending, 成交量 by volume descending, and 自訂 brings
        // back the added order.
        rule.await { rows() == symbols.sortedByDescending { quote(it).changePct } }
        rule.onNodeWithText("成交量").performClick()
        rule.await { rows() == symbols.sortedByDescending { quote(it).volume } }
        rule.onNodeWithText("自訂").performClick()
        rule.await { rows() == symbols }
    }

    @Test fun groupManagerCreatesAndReordersWithinBounds() {
        rule.onNodeWithText("＋ 新增分組").performClick()
        val nameField = hasSetTextAction() and hasText("新增群組名稱")
        // An empty name cannot be added.
        rule.onNodeWithText("新增").assertIsNotEnabled()
        for (name in listOf("半導體", "金融")) {
            // Replacement clears the first name, so the second group is not typed onto it.
            rule.onNode(nameField).performTextReplacement(name)
            rule.onNodeWithText("新增").performClick()
            rule.await { c.watch.groups.value.any { it.name == name } }
        }
        // Reorder: the first cannot move up, the last cannot move down.
        rule.onAllNodesWithContentDescription("上移")[0].assertIsNotEnabled()
        // Index 1 is the last of the two groups, so its move-down button is off.
        rule.onAllNodesWithContentDescription("下移")[1].assertIsNotEnabled()
        // Moving the second group (金融) up puts it first in the store.
        rule.onAllNodesWithContentDescription("上移")[1].performClick()
        rule.await { c.watch.groups.value.map { it.name } == listOf("金融", "半導體") }

        // (Renaming, recolouring and deleting open an AlertDialog over the sheet, which never gets
        // idle under Robolectric: not tested here.)
    }

    @Test fun rowSheetMovesTicksIntoAGroupSetsAnAlertAndRemoves() {
        // After creating the group through the API, the store is refreshed so the sheet lists it;
        // `g.id` is checked later.
        val g = runBlocking { c.api.createGroup("半導體", "#2f6ea8").also { c.watch.refreshGroups() } }
        rule.onNodeWithText("2454").performClick()
        // 2454 is the last row, so its sheet cannot move it down; moving it up swaps it with 2317.
        rule.onNodeWithText("下移").assertIsNotEnabled()
        rule.onNodeWithText("上移").performClick()
        rule.await { c.watch.items.value.map { it.symbol } == listOf("2330", "2454", "2317") }
        // With a single group, the sheet's only toggle is that group's, which onNode requires to
        // match exactly one node.
        rule.onNode(isToggleable()).performClick()
        rule.await { c.watch.items.value.single { it.symbol == "2454" }.groups == listOf(g.id) }

        // The alert sheet from the row's sheet, prefilled with the live price.
        rule.onNodeWithText(setAlert).performClick()
        rule.onNodeWithText("新增價到通知 2454").assertExists()
        // Saving the prefilled form creates a price_gte alert at the current quote price, read
        // back through the API.
        rule.onNodeWithText("儲存").performClick()
        rule.await { toasts.contains("已建立價到通知") }
        val a = runBlocking { c.api.alertsForSymbol("2454") }.single()
        assertEquals("price_gte" to quote("2454").price, a.condition to a.target)

        // The group chip shows the group's stocks only.
        rule.onNodeWithText("半導體").performClick()
        rule.await { rows() == listOf("2454") }
        // The 全部 chip's label carries the count of all items.
        rule.onNodeWithText("全部 3").performClick()
        rule.await { rows().size == 3 }

        rule.onNodeWithText("2317").performClick()
        rule.onNodeWithText(removeItem).performClick()
        // Removal takes effect only after the confirmation; dropping 2317 leaves 2330 and 2454 in
        // order.
        rule.onNodeWithText(removeConfirm).performClick()
        rule.await { c.watch.items.value.map { it.symbol } == listOf("2330", "2454") }
    }
}
