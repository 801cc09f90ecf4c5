package com.oblera.mobile.ui.screens.stock

import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.data.model.Group
import com.oblera.mobile.util.fmt

// 分組顏色候選，新增分組自動配一個還沒用過的
private val GROUP_PALETTE = listOf(
    "#2f6ea8", "#a8712f", "#7c3aed", "#0d9488",
    "#db2777", "#65a30d", "#dc2626", "#0891b2",
)

// 區間選項：標籤與對應數值
private val RANGES = listOf("1日" to 26, "5日" to 30, "1月" to 40, "3月" to 60, "1年" to 120)

fun alertSummary(a: Alert): String = when (a.condition) {
    "price_gte" -> "股價 ≥ ${fmt(a.target ?: 0.0)}"
    "price_lte" -> "股價 ≤ ${fmt(a.target ?: 0.0)}"
    "change_pct" -> {
        // Any pctDir other than "down" reads as a rise.
        val dir = if (a.pctDir == "down") "跌幅" else "漲幅"; "單日$dir ≥ ${trimPct(a.pct ?: 0.0)}%"
    }
    "volume_spike" -> "成交量 ≥ ${trimPct(a.volumeMult ?: 0.0)} 倍均量"
    "range_break" -> "突破 ${fmt(a.rangeHigh ?: 0.0)} / 跌破 ${fmt(a.rangeLow ?: 0.0)}"
    else -> ""
}

/**
 * Whole numbers drop ".0", e.g. 5.0 prints "5" but 2.5 stays "2.5".
 */
private fun trimPct(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

private fun nextGroupColor(groups: List<Group>): String {
    val used = groups.map { it.color.lowercase() }.toSet()
    // Once every color is used, cycle by group count, e.g. 9 groups picks index 1.
    return GROUP_PALETTE.firstOrNull { it !in used } ?: GROUP_PALETTE[groups.size % GROUP_PALETTE.size]
}
