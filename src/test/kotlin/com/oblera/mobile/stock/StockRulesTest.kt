package com.oblera.mobile.stock

import androidx.compose.runtime.mutableStateOf
import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.data.model.Group
import com.oblera.mobile.data.model.KBar
import com.oblera.mobile.ui.components.ChartGestureHandler
import com.oblera.mobile.ui.components.lineIndexAt
import com.oblera.mobile.ui.screens.stock.alertSummary
import com.oblera.mobile.ui.screens.stock.nextGroupColor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the stock page rests on: alert summaries, group colours, the chart's index mapping.
 * Under Robolectric like the rest: a plain JVM run would load android.os.Build for later tests.
 */
@RunWith(RobolectricTestRunner::class)
class StockRulesTest {
    @Test fun alertSummaryPerCondition() {
        assertEquals("股價 ≥ 1,500.00", alertSummary(Alert(condition = "price_gte", target = 1500.0)))
        assertEquals("股價 ≤ 98.50", alertSummary(Alert(condition = "price_lte", target = 98.5)))
        assertEquals("單日跌幅 ≥ 5%", alertSummary(Alert(condition = "change_pct", pct = 5.0, pctDir = "down")))
        assertEquals("單日漲幅 ≥ 2.5%", alertSummary(Alert(condition = "change_pct", pct = 2.5)))
        assertEquals("成交量 ≥ 3 倍均量", alertSummary(Alert(condition = "volume_spike", volumeMult = 3.0)))
        assertEquals("突破 110.00 / 跌破 90.00", alertSummary(Alert(condition = "range_break", rangeHigh = 110.0, rangeLow = 90.0)))
        assertEquals("", alertSummary(Alert(condition = "other")))
    }

    @Test fun nextGroupColorTakesTheFirstUnusedThenCyclesByCount() {
        assertEquals("#2f6ea8", nextGroupColor(emptyList()))
        assertEquals("#a8712f", nextGroupColor(listOf(Group(color = "#2F6EA8"))))
        val palette = listOf("#2f6ea8", "#a8712f", "#7c3aed", "#0d9488", "#db2777", "#65a30d", "#dc2626", "#0891b2")
        assertEquals("#a8712f", nextGroupColor((palette + "#000000").map { Group(color = it) }))
    }

    @Test fun chartIndexMappingClampsToTheBars() {
        // Line mode: each bar is centred in its step of the plot width (500 / 10 = 50).
        assertEquals(1, lineIndexAt(63f, 500f, 10))
        assertEquals(0, lineIndexAt(-50f, 500f, 10))
        assertEquals(9, lineIndexAt(499f, 500f, 10))
        // Candle mode: 20 of 100 bars over 400px end at bar 100, so x = 10 is bar 80.
        val bars = List(100) { KBar() }
        assertEquals(80, ChartGestureHandler.globalIndexAt(400f, bars, mutableStateOf(20f), mutableStateOf(100f), 10f))
        assertEquals(99, ChartGestureHandler.globalIndexAt(400f, bars, mutableStateOf(20f), mutableStateOf(100f), 900f))
    }
}
