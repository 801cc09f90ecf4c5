package com.oblera.mobile.data.store

import com.oblera.mobile.data.api.ApiClient
import com.oblera.mobile.data.model.KBar
import java.util.concurrent.ConcurrentHashMap

/**
 * SeriesRepo — fetches and caches the server-side OHLC history (kbars) per symbol.
 *
 * On ANY failure → return empty; the result is not cached in that case.
 *
 * Cache: a symbol is fetched once successfully and then served from memory. Two concurrent
 * callers may both see a cache miss and both hit the server — a harmless duplicate fetch.
 */
class SeriesRepo(private val api: ApiClient) {

    // Keyed by symbol. Value: at most 30 OHLC bars fetched from the server. A successful empty
    // response is cached as empty too.
    private val cache = ConcurrentHashMap<String, List<KBar>>()

    /**
     * Returns up to 30 OHLC bars for [symbol].
     * Fetches from the server once and caches; returns empty list on any failure.
     */
    suspend fun series(symbol: String): List<KBar> {
        // An empty list cached from a successful fetch also counts as a hit and is returned
        // without refetching.
        cache[symbol]?.let { return it }
        return try {
            val bars = api.kbars(symbol)  // default resolution
            // Keep at most the last 30 bars.
            val capped = bars.takeLast(30)
            // This is only reached when kbars() returned normally, so failures never enter the
            // cache.
            cache[symbol] = capped
            capped
        } catch (_: Exception) {
            // Return empty without caching so a transient failure doesn't permanently
            // suppress the series. Next call will retry.
            emptyList()
        }
    }
}
