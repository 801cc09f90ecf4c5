package com.oblera.mobile.stock

import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import com.oblera.mobile.data.model.KBar
import com.oblera.mobile.ui.components.ChartAlertLine
import com.oblera.mobile.ui.components.ChartMode
import com.oblera.mobile.ui.components.TradingChart
import com.oblera.mobile.ui.theme.SbTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The candle chart's alert lines: a tap selects one, a drag moves it, the badge's × deletes it. In
 * line mode a tap selects the bar under the finger.
 */
@RunWith(RobolectricTestRunner::class)
class TradingChartTest {
    @get:Rule val rule = createComposeRule()

    @Test fun alertLineIsSelectedDraggedAndDeleted() {
        // Highs 110 and lows 90 give the domain 111.6..88.4 (8% padding), so 100 sits halfway down
        // the 174dp price band, which starts under the 18dp header and the 16dp MA row.
        val bars = List(30) { KBar("2026-01-%02d".format(it % 28 + 1), 100.0, 110.0, 90.0, 100.0, 1000) }
        var moved: Pair<String, Double>? = null
        var deleted: String? = null
        rule.setContent {
            SbTheme("light", "tw") {
                TradingChart(
                    bars, 100.0, ChartMode.CANDLE, Modifier.width(360.dp),
                    alertLines = listOf(ChartAlertLine("a1", 100.0, true)),
                    onAlertMove = { id, p -> moved = id to p },
                    onAlertDelete = { deleted = it },
                )
            }
        }
        val lineY = with(rule.density) { (34 + 87).dp.toPx() }
        val x = with(rule.density) { 60.dp.toPx() }
        rule.onRoot().performTouchInput { click(Offset(x, lineY)) }
        rule.onNodeWithText("突破 100.00").assertExists()
        rule.onRoot().performTouchInput { swipe(Offset(x, lineY), Offset(x, lineY + with(rule.density) { 30.dp.toPx() }), 400) }
        rule.waitUntil(60_000) { moved != null }
        assertEquals("a1", moved!!.first)
        assertTrue(moved!!.second in 94.0..97.0)
        rule.onNodeWithContentDescription("刪除這則價到通知").performClick()
        rule.waitUntil(60_000) { deleted == "a1" }
    }

    @Config(qualifiers = "w411dp")
    @Test fun aTapInLineModeSelectsTheBarUnderTheFinger() {
        // A year of daily bars on a 411dp phone: the plot is 411 - 52dp (price axis) wide.
        val bars = List(250) { KBar("2026-01-01", 1.0, 1000.0, 0.5, 100.0 + it, 1000) }
        rule.setContent { SbTheme("light", "tw") { TradingChart(bars, 100.0, ChartMode.LINE, Modifier.width(411.dp)) } }
        val x = with(rule.density) { (240.5f * (411 - 52) / 250).dp.toPx() }
        rule.onRoot().performTouchInput { click(Offset(x, with(rule.density) { 100.dp.toPx() })) }
        rule.onNodeWithText("340.00").assertExists()
    }
}
