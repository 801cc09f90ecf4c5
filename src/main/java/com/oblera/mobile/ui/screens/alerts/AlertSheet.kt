/*
 * Builds and sends the price-alert form. AlertForm keeps every field as the raw text the user
 * typed. alertPayload checks the fields the chosen condition needs and turns them into the JSON
 * request, or returns null. AlertSheet seeds the form from the chart's price and date or from the
 * live quote. When editing, it replaces those seeds with the stored alert once loaded, then
 * creates or updates through the API and closes only on success. Stepper and SwitchRow are the
 * field widgets, and each edit replaces the whole form through copy.
 */
package com.oblera.mobile.ui.screens.alerts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.AlertCondition
import com.oblera.mobile.ui.theme.LocalRiseColors
import com.oblera.mobile.ui.theme.RiseColors
import com.oblera.mobile.util.priceStep
import com.oblera.mobile.util.trimNumber
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 五種條件的顯示資料（順序即畫面上的順序）。 */
internal fun condMetas(rise: RiseColors, accent: Color, neutral: Color): List<CondMeta> = listOf(
    CondMeta(AlertCondition.PRICE_GTE, "突破價位", "股價 ≥ 目標價時通知", rise.up, Icons.AutoMirrored.Filled.TrendingUp),
    CondMeta(AlertCondition.PRICE_LTE, "跌破價位", "股價 ≤ 目標價時通知", rise.down, Icons.AutoMirrored.Filled.TrendingDown),
    CondMeta(AlertCondition.CHANGE_PCT, "單日漲跌幅", "單日漲幅或跌幅達到指定百分比", accent, Icons.Filled.Percent),
    CondMeta(AlertCondition.VOLUME_SPIKE, "爆量", "成交量達到均量的指定倍數", neutral, Icons.Filled.BarChart),
    CondMeta(AlertCondition.RANGE_BREAK, "區間突破", "股價突破上緣或跌破下緣", accent, Icons.Filled.UnfoldMore),
)

/** 警報表單的欄位值（文字欄位保留使用者輸入的字串）。 */
internal data class AlertForm(
    val condition: String = AlertCondition.PRICE_GTE,
    val target: String = "",
    val pct: String = "3",
    val pctDir: String = "up",
    val volumeMult: String = "2",
    val rangeHigh: String = "",
    val rangeLow: String = "",
    val repeat: String = "once",
    val cooldownMin: String = "30",
    val expiresOn: String? = null, // yyyy-MM-dd；null = 永久有效
    val note: String = "",
    val push: Boolean = true,
    val inApp: Boolean = true,
    val publishToFeed: Boolean = false,
)

/**
 * 表單 → API 請求內容；只送所選條件用得到的數值欄位。數值缺漏或不是正數時回傳 null。
 */
internal fun alertPayload(symbol: String, f: AlertForm): JsonObject? {
    // Values are trimmed and must be positive: " 12.5 " gives 12.5, while "0", "-3", blank and
    // non-numeric input give null.
    fun num(s: String): Double? = s.trim().toDoubleOrNull()?.takeIf { it > 0 }
    // All five fields are parsed, but only those of the chosen condition decide validity or reach
    // the payload.
    val target = num(f.target); val pct = num(f.pct); val mult = num(f.volumeMult)
    val high = num(f.rangeHigh); val low = num(f.rangeLow)
    // A range needs its high strictly above its low, so high 110 with low 110 gives null. Any
    // unknown condition also gives null.
    val ok = when (f.condition) {
        AlertCondition.PRICE_GTE, AlertCondition.PRICE_LTE -> target != null
        AlertCondition.CHANGE_PCT -> pct != null
        AlertCondition.VOLUME_SPIKE -> mult != null
        AlertCondition.RANGE_BREAK -> high != null && low != null && high > low
        else -> false
    }
    if (!ok) return null
    // This point is reached only after the check above, so each value placed here is non-null for
    // its condition.
    return buildJsonObject {
        put("symbol", symbol)
        put("condition", f.condition)
        when (f.condition) {
            AlertCondition.PRICE_GTE, AlertCondition.PRICE_LTE -> put("target", target)
            AlertCondition.CHANGE_PCT -> { put("pct", pct); put("pct_dir", f.pctDir) }
            AlertCondition.VOLUME_SPIKE -> put("volume_mult", mult)
            AlertCondition.RANGE_BREAK -> { put("range_high", high); put("range_low", low) }
        }
        // The cooldown is sent in seconds: "30" minutes becomes 1800. A non-numeric cooldown is
        // omitted instead of failing the check. A null expiry sends an explicit JSON null rather
        // than leaving the key out.
        put("repeat", f.repeat)
        // 冷卻時間只對持續通知有意義。
        if (f.repeat != "once") f.cooldownMin.trim().toDoubleOrNull()?.let { put("cooldown_sec", (it * 60).toInt()) }
        // 指定日期當天結束時到期（台北時間）。
        if (f.expiresOn != null) put("expires_at", "${f.expiresOn}T23:59:59+08:00") else put("expires_at", JsonNull)
        // The note is trimmed, and a blank note sends no key.
        if (f.note.isNotBlank()) put("note", f.note.trim())
        put("publish_to_feed", f.publishToFeed)
        // Both delivery channels are always sent as a nested object, even when both are off.
        put("channels", buildJsonObject { put("push", f.push); put("in_app", f.inApp) })
    }
}

/**
 * 價到通知表單：新增（可由圖表帶入價位與日期）或編輯 [editAlertId]。
 * 儲存成功後以 toast 告知並關閉；失敗時表單保持開啟。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertSheet(
    container: AppContainer,
    symbol: String,
    editAlertId: String? = null,
    targetPrice: Double? = null,
    startDateStr: String? = null,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val rise = LocalRiseColors.current
    // These are rebuilt on every recomposition so they follow theme changes.
    val metas = condMetas(rise, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.tertiary)
    // The price is read from the quote map's current value, not collected, so later ticks do not
    // change the seeds or the price line.
    val current = container.quotes.quotes.value[symbol]?.price
    // The initializer runs once per sheet. With a current price of 100 and a chart price of 95,
    // the form starts as PRICE_LTE with target "95". The range starts ten price steps either side
    // of the current price, and take(10) keeps only the yyyy-MM-dd part of the date.
    var form by remember {
        // 圖表帶入的價位高於現價 → 突破，否則跌破；帶入日期時為單次、到該日為止。
        val cond = if (targetPrice != null && current != null && targetPrice < current) AlertCondition.PRICE_LTE else AlertCondition.PRICE_GTE
        mutableStateOf(AlertForm(
            condition = cond,
            target = (targetPrice ?: current)?.let { trimNumber(it) } ?: "",
            rangeHigh = current?.let { trimNumber(it + priceStep(it) * 10) } ?: "",
            rangeLow = current?.let { trimNumber(it - priceStep(it) * 10) } ?: "",
            expiresOn = startDateStr?.take(10),
        ))
    }
    // This blocks a second save while one is in flight.
    var saving by remember { mutableStateOf(false) }
    var pickingDate by remember { mutableStateOf(false) }

    // 編輯：載入該則警報填入表單。
    LaunchedEffect(editAlertId) {
        // A new alert keeps the seeded form.
        if (editAlertId == null) return@LaunchedEffect
        try {
            // The alert is found among those for this symbol. If none matches, the form is left as
            // seeded.
            val a = container.api.alertsForSymbol(symbol).firstOrNull { it.id == editAlertId } ?: return@LaunchedEffect
            // Fields the stored alert lacks fall back to the current form values, so a price alert
            // still carries the seeded range and percent. The stored cooldown is converted from
            // seconds back to minutes.
            form = AlertForm(
                condition = a.condition,
                target = a.target?.let { trimNumber(it) } ?: form.target,
                pct = a.pct?.let { trimNumber(it) } ?: form.pct,
                pctDir = a.pctDir ?: "up",
                volumeMult = a.volumeMult?.let { trimNumber(it) } ?: form.volumeMult,
                rangeHigh = a.rangeHigh?.let { trimNumber(it) } ?: form.rangeHigh,
                rangeLow = a.rangeLow?.let { trimNumber(it) } ?: form.rangeLow,
                repeat = a.repeat,
                cooldownMin = a.cooldownSec?.let { (it / 60).toString() } ?: form.cooldownMin,
                expiresOn = a.expiresAt?.take(10),
                note = a.note.orEmpty(),
                push = a.channels.push,
                inApp = a.channels.inApp,
                publishToFeed = a.publishToFeed,
            )
        } catch (e: Exception) {
            // On a load failure the seeded form stays editable.
            container.toast.show(e.message ?: "載入價到通知失敗")
        }
    }

    fun save() {
        // A tap during a save is ignored.
        if (saving) return
        // The form is checked before any network call, and an invalid form never sets saving.
        val payload = alertPayload(symbol, form)
        if (payload == null) {
            container.toast.show("請輸入有效的數值")
            return
        }
        // The finally block clears saving whether the call succeeds or throws.
        saving = true
        scope.launch {
            try {
                if (editAlertId != null) {
                    container.api.updateAlert(editAlertId, payload)
                    container.toast.show("價到通知已更新")
                } else {
                    container.api.createAlert(payload)
                    container.toast.show("已建立價到通知")
                }
                // The sheet closes only after the server accepts the alert. On failure the typed
                // values stay in place.
                onDismiss()
            } catch (e: Exception) {
                container.toast.show(e.message ?: "儲存價到通知失敗")
            } finally {
                saving = false
            }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Cancel closes the sheet without saving.
                TextButton(onClick = onDismiss, content = ComposableSingletonsAlertSheetKt.sheetCancelButtonText)
                Text(
                    (if (editAlertId != null) "編輯價到通知 " else "新增價到通知 ") + symbol,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // The button is disabled while saving, matching the guard in save.
                TextButton(onClick = { save() }, enabled = !saving, content = ComposableSingletonsAlertSheetKt.saveButtonText)
            }
            // The price line appears only when a quote for the symbol is loaded.
            current?.let {
                Text("現價 ${trimNumber(it)}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(8.dp))

            // Picking a condition changes only condition, so values typed for other conditions
            // survive a switch back. The selected card gets a 2 dp border in its own tone.
            metas.forEach { m ->
                val sel = form.condition == m.value
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp)
                        .border(if (sel) 2.dp else 1.dp, if (sel) m.tone else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
                        .clickable { form = form.copy(condition = m.value) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(32.dp).background(m.tone.copy(alpha = 0.12f), RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
                        Icon(m.icon, null, tint = m.tone, modifier = Modifier.size(18.dp))
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(m.label, fontWeight = FontWeight.SemiBold)
                        Text(m.desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // Only the chosen condition's inputs are shown. Hidden values stay in the form but are
            // ignored by alertPayload.
            when (form.condition) {
                // The price step depends on the value being stepped, so it can change size as the
                // price moves.
                AlertCondition.PRICE_GTE, AlertCondition.PRICE_LTE -> Stepper(
                    "目標價", form.target, { form = form.copy(target = it) },
                    { v, d -> v + d * priceStep(v) },
                    ComposableSingletonsAlertSheetKt.targetPriceDecreaseIcon, ComposableSingletonsAlertSheetKt.targetPriceIncreaseIcon,
                )
                AlertCondition.CHANGE_PCT -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(form.pctDir == "up", { form = form.copy(pctDir = "up") }, ComposableSingletonsAlertSheetKt.pctUpChipLabel)
                        FilterChip(form.pctDir == "down", { form = form.copy(pctDir = "down") }, ComposableSingletonsAlertSheetKt.pctDownChipLabel)
                    }
                    // The percent moves in 0.5 steps, so "3" becomes "3.5" or "2.5".
                    Stepper(
                        "幅度（%）", form.pct, { form = form.copy(pct = it) }, { v, d -> v + d * 0.5 },
                        ComposableSingletonsAlertSheetKt.pctDecreaseIcon, ComposableSingletonsAlertSheetKt.pctIncreaseIcon,
                    )
                }
                AlertCondition.VOLUME_SPIKE -> Stepper(
                    "均量倍數", form.volumeMult, { form = form.copy(volumeMult = it) }, { v, d -> v + d * 0.5 },
                    ComposableSingletonsAlertSheetKt.smallStepperDecreaseIcon, ComposableSingletonsAlertSheetKt.smallStepperIncreaseIcon,
                )
                AlertCondition.RANGE_BREAK -> {
                    Stepper(
                        "區間上緣", form.rangeHigh, { form = form.copy(rangeHigh = it) }, { v, d -> v + d * priceStep(v) },
                        ComposableSingletonsAlertSheetKt.smallStepperDecreaseIcon, ComposableSingletonsAlertSheetKt.smallStepperIncreaseIcon,
                    )
                    Stepper(
                        "區間下緣", form.rangeLow, { form = form.copy(rangeLow = it) }, { v, d -> v + d * priceStep(v) },
                        ComposableSingletonsAlertSheetKt.smallStepperDecreaseIcon, ComposableSingletonsAlertSheetKt.smallStepperIncreaseIcon,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The second chip counts any value other than "once" as selected, but tapping it
                // stores "always".
                FilterChip(form.repeat == "once", { form = form.copy(repeat = "once") }, ComposableSingletonsAlertSheetKt.repeatOnceChipLabel)
                FilterChip(form.repeat != "once", { form = form.copy(repeat = "always") }, ComposableSingletonsAlertSheetKt.repeatAlwaysChipLabel)
            }
            // The cooldown input shows only for repeating alerts, matching when alertPayload sends
            // it.
            if (form.repeat != "once") {
                Stepper(
                    "冷卻時間（分鐘）", form.cooldownMin, { form = form.copy(cooldownMin = it) }, { v, d -> v + d * 5 },
                    ComposableSingletonsAlertSheetKt.smallStepperDecreaseIcon, ComposableSingletonsAlertSheetKt.smallStepperIncreaseIcon,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Clearing the expiry makes the alert never expire. The date chip only opens the
                // picker, and nothing changes until a date is confirmed.
                FilterChip(form.expiresOn == null, { form = form.copy(expiresOn = null) }, ComposableSingletonsAlertSheetKt.noExpiryChipLabel)
                FilterChip(form.expiresOn != null, { pickingDate = true }, ComposableSingletonsAlertSheetKt.expiryDateChipLabel)
                form.expiresOn?.let { Text("至 $it", style = MaterialTheme.typography.labelMedium) }
            }
            OutlinedTextField(
                form.note, { form = form.copy(note = it) },
                placeholder = ComposableSingletonsAlertSheetKt.notePlaceholder,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            // These three switches map straight to the payload's push, in_app and publish_to_feed.
            SwitchRow("推播通知", form.push) { form = form.copy(push = it) }
            SwitchRow("App 內通知", form.inApp) { form = form.copy(inApp = it) }
            SwitchRow("發布到朋友圈", form.publishToFeed) { form = form.copy(publishToFeed = it) }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (pickingDate) {
        // A stored date that cannot be parsed falls back to a week from today.
        val initial = form.expiresOn?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now().plusDays(7)
        // The picker works in UTC milliseconds at midnight. Converting in UTC both ways keeps the
        // chosen day the same in any device time zone.
        val dateState = rememberDatePickerState(initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { pickingDate = false },
            confirmButton = {
                TextButton(onClick = {
                    dateState.selectedDateMillis?.let {
                        // Confirming without a selection leaves the expiry unchanged but still
                        // closes the dialog.
                        form = form.copy(expiresOn = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString())
                    }
                    pickingDate = false
                }, content = ComposableSingletonsAlertSheetKt.datePickerConfirmButtonText)
            },
            dismissButton = { TextButton(onClick = { pickingDate = false }, content = ComposableSingletonsAlertSheetKt.datePickerCancelButtonText) },
        ) { DatePicker(dateState) }
    }
}

/** 數值欄位兩側各一顆 − / + 按鈕；step(現值, ±1) 給出下一個值，不低於 0。 */
@Composable
private fun Stepper(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    step: (Double, Int) -> Double,
    minus: @Composable () -> Unit,
    plus: @Composable () -> Unit,
) {
    // With a step of 0.5, the value "2" becomes 1.5 on minus. At "0", minus stays 0 because the
    // result is clamped.
    fun bump(d: Int) {
        // Blank or unparsable text counts as 0, so plus on an empty field gives the first step
        // above zero.
        val v = value.trim().toDoubleOrNull() ?: 0.0
        // 四捨五入到分，避免浮點累加出 0.30000000000000004。
        onValue(trimNumber(Math.round(step(v, d).coerceAtLeast(0.0) * 100) / 100.0))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { bump(-1) }, content = minus)
        // Typed text goes to onValue unchanged and is checked only when saving.
        OutlinedTextField(
            value, onValue, label = { Text(label) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = { bump(1) }, content = plus)
    }
}

/**
 * A labelled switch row; the label takes the remaining width, pushing the switch to the end.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked, onChange)
    }
}
