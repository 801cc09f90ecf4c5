// Stand-in for the backend (not the real server): written from the app's callers (ApiClient,
// QuoteFeed) and its models. This part is the market: the stocks of stubs/data/stocks.csv, live
// quotes moved by a seeded random walk inside the daily limits, daily bars from a seeded walk per
// symbol, and the trading session by the Asia/Taipei clock.
package com.oblera.stub

import com.oblera.mobile.data.model.KBar
import com.oblera.mobile.data.model.Quote
import com.oblera.mobile.data.model.Stock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import java.util.Random

val TAIPEI: ZoneId = ZoneId.of("Asia/Taipei")

fun nowIso(): String = OffsetDateTime.now(TAIPEI).truncatedTo(ChronoUnit.SECONDS).toString()

/** "pre" 08:30-09:00, "open" 09:00-13:30, "after" 13:30-14:30 on weekdays, else "closed". */
fun sessionAt(t: OffsetDateTime = OffsetDateTime.now(TAIPEI)): String {
    val local = t.atZoneSameInstant(TAIPEI)
    if (local.dayOfWeek == DayOfWeek.SATURDAY || local.dayOfWeek == DayOfWeek.SUNDAY) return "closed"
    val time = local.toLocalTime()
    return when {
        time < LocalTime.of(8, 30) -> "closed"
        time < LocalTime.of(9, 0) -> "pre"
        time < LocalTime.of(13, 30) -> "open"
        time < LocalTime.of(14, 30) -> "after"
        else -> "closed"
    }
}

/** TWSE price steps. */
fun tickSize(p: Double): Double = when {
    p < 10 -> 0.01
    p < 50 -> 0.05
    p < 100 -> 0.1
    p < 500 -> 0.5
    p < 1000 -> 1.0
    else -> 5.0
}

private fun round2(v: Double) = (v * 100).roundToLong() / 100.0
private fun toTick(p: Double) = round2((p / tickSize(p)).roundToLong() * tickSize(p))

class Market(private val seed: Long) {
    class Entry(val stock: Stock, val prevClose: Double) {
        val limitUp = round2(floor(prevClose * 1.1 / tickSize(prevClose * 1.1)) * tickSize(prevClose * 1.1))
        val limitDown = round2(ceil(prevClose * 0.9 / tickSize(prevClose * 0.9)) * tickSize(prevClose * 0.9))
        var open = prevClose
        var price = prevClose
        var high = prevClose
        var low = prevClose
        var volume = 0.0
        /** This tick's traded volume, and the mean of the ticks before it (for volume_spike). */
        var lastVol = 0.0
        var avgVol = 0.0
        var ticks = 0
        var updatedAt = nowIso()

        fun quote() = Quote(
            symbol = stock.symbol, price = price, prevClose = prevClose, open = open, high = high, low = low,
            volume = volume, change = round2(price - prevClose), changePct = round2((price - prevClose) / prevClose * 100),
            limitUp = limitUp, limitDown = limitDown, updatedAt = updatedAt,
        )
    }

    val entries = LinkedHashMap<String, Entry>()
    // java.util.Random: kotlin.random.Random looks for android.os.Build on the class path, which
    // breaks Robolectric tests that run later in the same JVM.
    private val rnd = Random(seed)

    init {
        val text = Market::class.java.getResourceAsStream("/stocks.csv")!!.bufferedReader(Charsets.UTF_8).readText()
        text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val (symbol, name, industry, market, prev) = line.split(",").map { it.trim() }
            val e = Entry(Stock(symbol, name, industry, market), prev.toDouble())
            // The day opens near the previous close.
            e.open = clamp(e, toTick(e.prevClose * (1 + rnd.nextDouble(-0.01, 0.01))))
            e.price = e.open; e.high = e.open; e.low = e.open
            e.volume = volumeStep(e)
            entries[symbol] = e
        }
    }

    fun stock(symbol: String): Stock? = entries[symbol]?.stock
    fun quote(symbol: String): Quote? = entries[symbol]?.quote()

    private fun clamp(e: Entry, p: Double) = min(e.limitUp, max(e.limitDown, p))

    /** Lots traded in one tick: fewer for dear stocks, now and then a burst several times the usual. */
    private fun volumeStep(e: Entry): Double {
        val base = rnd.nextInt(50, 500) * (100.0 / e.prevClose).coerceIn(0.2, 5.0)
        val burst = if (rnd.nextDouble() < 0.04) rnd.nextDouble(4.0, 8.0) else 1.0
        return (base * burst).roundToLong().toDouble().coerceAtLeast(1.0)
    }

    /** One step of the walk for every stock. */
    fun step() {
        val at = nowIso()
        for (e in entries.values) {
            val move = e.price * rnd.nextDouble(-1.0, 1.0) * 0.004
            // At least one price step now and then, so cheap stocks move too.
            val stepped = if (abs(move) < tickSize(e.price) && rnd.nextDouble() < 0.5) e.price + tickSize(e.price) * (if (move < 0) -1 else 1) else e.price + move
            e.price = clamp(e, toTick(stepped))
            e.high = max(e.high, e.price)
            e.low = min(e.low, e.price)
            if (e.lastVol > 0) { e.avgVol = (e.avgVol * e.ticks + e.lastVol) / (e.ticks + 1); e.ticks++ }
            e.lastVol = volumeStep(e)
            e.volume += e.lastVol
            e.updatedAt = at
        }
    }

    /**
     * Daily bars: 120 weekdays before today from a walk seeded per symbol that ends at the previous
     * close, then today's bar from the live quote. [start] (an ISO date) drops earlier bars.
     */
    fun kbars(symbol: String, start: String?): List<KBar> {
        val e = entries[symbol] ?: return emptyList()
        val r = Random(seed * 31 + symbol.hashCode())
        val today = LocalDate.now(TAIPEI)
        val days = ArrayList<LocalDate>()
        var d = today.minusDays(1)
        while (days.size < 120) {
            if (d.dayOfWeek != DayOfWeek.SATURDAY && d.dayOfWeek != DayOfWeek.SUNDAY) days.add(d)
            d = d.minusDays(1)
        }
        days.reverse()
        val bars = ArrayList<KBar>()
        var close = e.prevClose
        for (day in days.asReversed()) {
            val prev = toTick(close / (1 + r.nextDouble(-0.025, 0.025)))
            val open = toTick(prev * (1 + r.nextDouble(-0.01, 0.01)))
            val high = toTick(max(open, close) * (1 + r.nextDouble(0.0, 0.012)))
            val low = toTick(min(open, close) * (1 - r.nextDouble(0.0, 0.012)))
            val vol = (r.nextInt(5_000, 40_000) * (100.0 / e.prevClose).coerceIn(0.2, 5.0)).roundToLong()
            bars.add(KBar(day.toString(), open, high, low, close, vol))
            close = prev
        }
        bars.reverse()
        bars.add(KBar(today.toString(), e.open, e.high, e.low, e.price, e.volume.roundToLong()))
        val from = start?.take(10)
        return if (from.isNullOrEmpty()) bars else bars.filter { it.date >= from }
    }
}
