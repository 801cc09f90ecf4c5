/*
 * Filters watchlist rows to the active group and orders them by the chosen sort key, preferring
 * the quote map over each row's own quote.
 */
@file:JvmName("WatchStoreKt")

package com.oblera.mobile.data.store

import com.oblera.mobile.data.model.Quote
import com.oblera.mobile.data.model.WatchItem
import kotlin.math.abs

fun selectVisibleItems(
    items: List<WatchItem>,
    activeGroup: String,
    sort: String,
    quotes: Map<String, Quote>,
): List<WatchItem> {
    val filtered = if (activeGroup == "all") items else items.filter { it.groups.contains(activeGroup) }
    // Rows without a distance sort last, and a missing change counts as 0.0, which places that row
    // between gainers and losers.
    return when (sort) {
        "dist" -> filtered.sortedBy { abs(it.distancePct ?: 9e9) }
        "vol" -> filtered.sortedByDescending { quoteOf(quotes, it)?.volume ?: 0.0 }
        "chg" -> filtered.sortedByDescending { quoteOf(quotes, it)?.changePct ?: 0.0 }
        else -> filtered // custom: keep list order
    }
}

private fun quoteOf(map: Map<String, Quote>, item: WatchItem): Quote? = map[item.symbol] ?: item.quote
