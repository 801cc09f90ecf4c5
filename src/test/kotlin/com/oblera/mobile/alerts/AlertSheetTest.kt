/*
 * Drives AlertSheet against an in-process stub server and checks the server's stored alerts rather
 * than the screen. For each condition the test picks it, fills that condition's fields, saves, and
 * waits until the server holds one more alert for 2330 and the sheet has been recreated. It then
 * reads every alert back and compares each one field by field. Last, it enters a bad range and
 * expects the error toast.
 */
package com.oblera.mobile.alerts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.oblera.mobile.TestStub
import com.oblera.mobile.await
import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.ui.screens.alerts.AlertSheet
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AlertSheet's form: each condition sends its own fields; an invalid value is refused (editing: StockDetailScreenTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AlertSheetTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Built as fields, so each test instance gets a fresh stub, and the container is pointed at it
     * before the test body runs.
     */
    private val c = TestStub.container()
    private val stub = TestStub.start(c)
    private val toasts = mutableListOf<String>()

    @After fun tearDown() { c.quotes.stop(); stub.close() }

    /**
     * Reads straight through the app's ApiClient, so the assertions see server state, not the
     * form.
     */
    private fun alerts(): List<Alert> = runBlocking { c.api.alertsForSymbol("2330") }

    @Test fun eachConditionSendsItsFieldsAndAnInvalidOneIsRefused() {
        TestStub.login(c)
        // Collection starts before any save, so the refusal toast at the end is caught in toasts.
        c.scope.launch { c.toast.messages.collect { toasts += it } }
        var round by mutableIntStateOf(0)
        // onDismiss bumps round, and the key change throws away the old sheet and composes a new
        // one. A save therefore shows up as round rising by one, and each round starts from a
        // blank form.
        rule.setContent { key(round) { AlertSheet(c, "2330", onDismiss = { round++ }) } }
        fun save(cond: String, vararg fields: Pair<String, String>, extra: () -> Unit = {}) {
            // Counts taken before the click let the await below demand exactly one new alert and
            // one dismissal.
            val n = alerts().size
            val r = round
            rule.onNodeWithText(cond).performClick()
            // A field is found as an editable node carrying its label text.
            fields.forEach { (label, v) -> rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(v) }
            extra()
            rule.onNodeWithText("儲存").performClick()
            // Saved on the server, and the sheet closed (a new one is shown for the next round).
            rule.await { alerts().size == n + 1 && round == r + 1 }
        }
        save("突破價位", "目標價" to "1500")
        save("跌破價位", "目標價" to "1400")
        // The extra click selects the falling direction, which the server stores as pctDir "down".
        save("單日漲跌幅", "幅度（%）" to "3.5") { rule.onNodeWithText("跌幅").performClick() }
        save("爆量", "均量倍數" to "2.5")
        save("區間突破", "區間上緣" to "1600", "區間下緣" to "1300") {
            // Turning on repeated notification stores repeat "always" with a cooldown of 1800.
            // Every other round keeps "once" and a null cooldown.
            rule.onNodeWithText("持續通知").performScrollTo().performClick()
        }
        // The rows are reversed so they line up with the order of the saves above.
        val got = alerts().reversed().map { listOf(it.condition, it.target, it.pct, it.pctDir, it.volumeMult, it.rangeHigh, it.rangeLow, it.repeat, it.cooldownSec) }
        assertEquals(listOf(
            listOf("price_gte", 1500.0, null, null, null, null, null, "once", null),
            listOf("price_lte", 1400.0, null, null, null, null, null, "once", null),
            listOf("change_pct", null, 3.5, "down", null, null, null, "once", null),
            listOf("volume_spike", null, null, null, 2.5, null, null, "once", null),
            listOf("range_break", null, null, null, null, 1600.0, 1300.0, "always", 1800),
        ), got)

        // A range whose low is above its high is refused and the sheet stays open.
        rule.onNodeWithText("區間突破").performClick()
        rule.onNode(hasSetTextAction() and hasText("區間上緣")).performTextReplacement("1200")
        rule.onNodeWithText("儲存").performClick()
        // The refusal is seen only as this toast text; no alert is added.
        rule.await { toasts.contains("請輸入有效的數值") }
        rule.onNodeWithText("新增價到通知 2330").assertExists()
    }
}
