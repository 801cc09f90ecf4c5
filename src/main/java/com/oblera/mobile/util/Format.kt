/*
 * Formats numbers, dates and prices for display and computes price changes. priceChange rounds the
 * move to two decimals and derives the percent and Direction from it; the Quote overload only
 * unpacks fields into it. parseIsoMillis returns 0 on failure, and relativeTime and shortDate
 * check for that before building text in the system time zone. snapToTick rounds prices using
 * tickSize bands, while priceStep uses its own band edges.
 */
package com.oblera.mobile.util

import com.oblera.mobile.data.model.Quote
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import kotlin.math.roundToLong

/** 數字格式（千分位，d 位小數）。 */
fun fmt(n: Double, d: Int = 2): String = "%,.${d}f".format(Locale.US, n)

/** 帶正號。 */
fun sign(n: Double, d: Int = 2): String = (if (n >= 0) "+" else "") + fmt(n, d)

/** 漲跌標籤。 */
fun changeStr(chg: Double, pct: Double): String = "${sign(chg)}  ${sign(pct)}%"

/** 漲跌方向。 */
fun dirOf(n: Double): Direction = when { n > 0 -> Direction.UP; n < 0 -> Direction.DOWN; else -> Direction.FLAT }

/**
 * 由現價 + 昨收算漲跌。prevClose 無效（null/0）表「無昨收」→ 以現價為基準，漲跌為 0。
 */
fun priceChange(price: Double?, prevClose: Double?): PriceChange {
    val cur = price ?: 0.0
    // A null or zero prevClose falls back to the current price, so chg is 0 and dir is FLAT.
    val prev = prevClose?.takeIf { it != 0.0 } ?: cur
    // Rounds to cents before computing pct, e.g. 101.236 vs 100 gives chg 1.24 and pct 1.24.
    val chg = ((cur - prev) * 100).roundToLong() / 100.0
    // prev is zero only when both inputs are missing or zero, which would otherwise divide by
    // zero.
    val pct = if (prev != 0.0) chg / prev * 100 else 0.0
    return PriceChange(price = cur, chg = chg, pct = pct, dir = dirOf(chg))
}

/** 便利多載：直接吃 [Quote]。 */
fun priceChange(quote: Quote?): PriceChange =
    priceChange(quote?.price, quote?.prevClose)

/**
 * 把 ISO 8601 日期時間字串解析成 epoch 毫秒。
 * 支援 `"2026-05-11T00:00:00+08:00"`、`"2026-05-11T00:00:00Z"`。
 * 失敗回傳 0L。
 */
fun parseIsoMillis(iso: String): Long {
    if (iso.isBlank()) return 0L
    return try {
        // The offset form is tried first; Instant.parse is the fallback for other ISO strings.
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    } catch (e: Exception) {
        try {
            Instant.parse(iso).toEpochMilli()
        } catch (e2: Exception) {
            0L
        }
    }
}

/**
 * 把 ISO 8601 字串轉成「相對時間」顯示（基準 = 當下）。
 * 規則：
 *  - 60 秒內 → "剛剛"
 *  - 60 分內 → "X 分鐘前"
 *  - 24 小時內 → "X 小時前"
 *  - 同年 → "MM/DD"
 *  - 跨年 → "YYYY/MM/DD"
 *  - 解析失敗 → ""（呼叫端要自己 fallback 或直接隱藏）
 */
fun relativeTime(iso: String): String {
    val ms = parseIsoMillis(iso)
    if (ms == 0L) return ""
    val nowMs = System.currentTimeMillis()
    // Future timestamps clamp to 0 and show as 剛剛; 3,700 seconds gives 61 minutes, then 1 小時前.
    val diffSec = ((nowMs - ms) / 1000).coerceAtLeast(0L)
    if (diffSec < 60) return "剛剛"
    val diffMin = diffSec / 60
    if (diffMin < 60) return "$diffMin 分鐘前"
    val diffHr = diffMin / 60
    if (diffHr < 24) return "$diffHr 小時前"
    // Past 24 hours, the date and year come from the system default zone.
    val target = java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
    val today  = java.time.LocalDate.now()
    val mmdd = "%02d/%02d".format(Locale.US, target.monthValue, target.dayOfMonth)
    return if (target.year == today.year) mmdd else "${target.year}/$mmdd"
}

/**
 * 把 ISO 8601 轉成 "MM/DD" 短日期，給圖表軸 / 表格時間欄位用。
 */
fun shortDate(date: String): String {
    val ms = parseIsoMillis(date)
    // 0 means parsing failed; then the first ten characters are tried as a plain date, and the raw
    // last five characters are the last resort.
    val ld = if (ms != 0L) {
        java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
    } else {
        // 不是 datetime 也不是 instant，可能是純日期 "2026-05-15"
        try { java.time.LocalDate.parse(date.take(10)) } catch (e: Exception) { return date.takeLast(5) }
    }
    return "%02d/%02d".format(Locale.US, ld.monthValue, ld.dayOfMonth)
}

/** 圖表 Y 軸刻度標籤。 */
fun axisPrice(v: Double): String = if (v >= 1000) "%.0f".format(Locale.US, v) else "%.2f".format(Locale.US, v)

/** 把價格對齊最近的檔位，保留 2 位小數。 */
fun snapToTick(price: Double): Double {
    val tick = tickSize(price)
    // 123.37 with tick 0.5 gives 246.74, rounded to 247, so 123.5; the cent rounding trims float
    // noise.
    return ((price / tick).roundToLong() * tick * 100).roundToLong() / 100.0
}

/** 數字顯示：整數去小數點，其餘保留。 */
fun trimNumber(v: Double): String =
    if (v == kotlin.math.floor(v) && kotlin.math.abs(v) < 1e15) v.toLong().toString() else v.toString()

/** 股價檔位。 */
fun priceStep(price: Double): Double = when {
    // Bounds are strict, so exactly 1000 gets 1.0 here but 5.0 from tickSize.
    price > 1000 -> 5.0
    price > 500 -> 1.0
    price > 100 -> 0.5
    else -> 0.05
}

/** 計算連續最低價位（Tick Size） */
fun tickSize(price: Double): Double {
    // Lower band edges are inclusive, e.g. 10.0 gets 0.05.
    return when {
        price < 10.0 -> 0.01
        price < 50.0 -> 0.05
        price < 100.0 -> 0.1
        price < 500.0 -> 0.5
        price < 1000.0 -> 1.0
        else -> 5.0
    }
}
