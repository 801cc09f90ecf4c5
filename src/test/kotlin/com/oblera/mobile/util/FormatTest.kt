/*
 * Unit tests for the pure formatting helpers in this package: price change and direction, tick
 * bands and snapping, relative time and short dates. No Android runner is needed.
 */
package com.oblera.mobile.util

import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FormatTest {
    @Test
    fun priceChangeRoundsAndFallsBackWithoutPrevClose() {
        // The raw change of 0.123 and 1.23% are expected to come out as 0.12 and 1.2.
        val up = priceChange(10.123, 10.0)
        assertEquals(0.12, up.chg, 1e-9)
        assertEquals(1.2, up.pct, 1e-9)
        assertEquals(Direction.UP, up.dir)
        assertEquals(Direction.DOWN, priceChange(95.0, 100.0).dir)
        // No previous close (null or 0): no change, nothing divided by zero.
        for (prev in listOf(null, 0.0)) {
            val flat = priceChange(50.0, prev)
            assertEquals(0.0, flat.chg, 0.0)
            assertEquals(0.0, flat.pct, 0.0)
            assertEquals(Direction.FLAT, flat.dir)
        }
    }

    @Test
    fun tickSizeBandsAndSnapping() {
        // Each band's threshold belongs to the higher band: 9.99 gets 0.01 but 10.0 gets 0.05.
        assertEquals(0.01, tickSize(9.99), 0.0)
        assertEquals(0.05, tickSize(10.0), 0.0)
        assertEquals(0.1, tickSize(50.0), 0.0)
        assertEquals(0.5, tickSize(100.0), 0.0)
        assertEquals(1.0, tickSize(500.0), 0.0)
        assertEquals(5.0, tickSize(1000.0), 0.0)
        // Prices snap to the nearest tick of their band: 123.37 → 123.5 (0.5 band), 1003 → 1005 (5
        // band), 42.34 → 42.35 (0.05 band).
        assertEquals(123.5, snapToTick(123.37), 0.0)
        assertEquals(1005.0, snapToTick(1003.0), 0.0)
        assertEquals(42.35, snapToTick(42.34), 0.0)
    }

    @Test
    fun relativeTimeSteps() {
        val now = Instant.now()
        assertEquals("剛剛", relativeTime(now.minusSeconds(30).toString()))
        // A time ten minutes in the future also reads as 剛剛.
        assertEquals("剛剛", relativeTime(now.plusSeconds(600).toString()))
        assertEquals("5 分鐘前", relativeTime(now.minusSeconds(5 * 60 + 5).toString()))
        assertEquals("3 小時前", relativeTime(now.minusSeconds(3 * 3600 + 5).toString()))
        // An earlier year shows the year (the day depends on the time zone).
        assertTrue(relativeTime("2019-06-15T12:00:00+08:00").startsWith("2019/06/1"))
        // Unparseable input gives an empty string rather than an exception.
        assertEquals("", relativeTime("not a date"))
    }

    @Test
    fun shortDateTakesPlainDatesAndFallsBack() {
        assertEquals("05/15", shortDate("2026-05-15"))
        val today = LocalDate.now()
        // A full instant is shown as its local month and day, compared here with today's local
        // date.
        assertEquals("%02d/%02d".format(today.monthValue, today.dayOfMonth), shortDate(Instant.now().toString()))
        // With no parseable date, the text after the space is returned.
        assertEquals("x-y-z", shortDate("abc x-y-z"))
    }
}
