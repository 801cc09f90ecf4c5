/*
 * Checks selectVisibleItems, which filters watch items by group and orders them by a sort key. For
 * change and volume it reads a live quote from the map first and falls back to the item's own
 * quote.
 */
package com.oblera.mobile.data

import com.oblera.mobile.data.model.Quote
import com.oblera.mobile.data.model.WatchItem
import com.oblera.mobile.data.store.selectVisibleItems
import org.junit.Assert.assertEquals
import org.junit.Test

class WatchSelectionTest {
    private val a = WatchItem(symbol = "A", groups = listOf("g1"), distancePct = -4.0, quote = Quote("A", volume = 10.0, changePct = 1.0))
    private val b = WatchItem(symbol = "B", groups = listOf("g2"), distancePct = 2.0, quote = Quote("B", volume = 30.0, changePct = -2.0))
    /**
     * C has no distance and no quote, so it covers the missing-value case of each sort.
     */
    private val c = WatchItem(symbol = "C", groups = listOf("g1", "g2"))
    private val items = listOf(a, b, c)

    private fun order(group: String, sort: String, quotes: Map<String, Quote> = emptyMap()) =
        selectVisibleItems(items, group, sort, quotes).map { it.symbol }

    @Test
    fun groupFilterKeepsListOrder() {
        // The group "all" keeps every item. An unrecognised sort name such as "whatever" keeps
        // list order, just as "custom" does.
        assertEquals(listOf("A", "B", "C"), order("all", "custom"))
        assertEquals(listOf("A", "C"), order("g1", "custom"))
        assertEquals(listOf("B", "C"), order("g2", "whatever"))
    }

    @Test
    fun sortsUseLiveQuotesBeforeTheItemsOwn() {
        // A missing change counts as 0, so C sits between A (+1) and B (-2).
        assertEquals(listOf("A", "C", "B"), order("all", "chg"))
        // Volume sorts highest first: B 30, then A 10, then C with no quote.
        assertEquals(listOf("B", "A", "C"), order("all", "vol"))
        val live = mapOf("A" to Quote("A", volume = 50.0, changePct = -5.0))
        // A's live quote (volume 50, change -5) replaces its own. Its 50 beats B's 30 for volume,
        // and its -5 ranks it below C's 0 and B's -2 for change.
        assertEquals(listOf("A", "B", "C"), order("all", "vol", live))
        assertEquals(listOf("C", "B", "A"), order("all", "chg", live))
        // Nearest target first by absolute distance; no target last.
        assertEquals(listOf("B", "A", "C"), order("all", "dist"))
    }
}
