package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of the watchlist: symbol/stock/quote/groups plus the
 * `target` and `distance_pct` values.
 */
@Serializable
data class WatchItem(
    val symbol: String = "",
    val stock: Stock = Stock(),
    val quote: Quote? = null,
    val groups: List<String> = emptyList(),
    val target: Double? = null,
    @SerialName("distance_pct") val distancePct: Double? = null,
    val watchers: List<User> = emptyList(),
    @SerialName("alert_count") val alertCount: Int = 0,
    @SerialName("sort_order") val sortOrder: Int = 0,
)
