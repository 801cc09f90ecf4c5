package com.oblera.mobile.data.store

import com.oblera.mobile.data.model.Quote
import com.oblera.mobile.data.ws.QuoteFeed
import com.oblera.mobile.util.Direction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * QuotesStore — owns a [QuoteFeed] and holds the live-quote state:
 * - [quotes]   → Map<String, Quote> keyed by symbol
 * - [flash]    → Map<String, Direction> for the brief flash on price change direction
 * - [connState]→ "live" | "reconnecting" | "closed" — WS connection lifecycle
 * - [session]  → trading session state taken from the feed's status frames
 *
 * - Incoming quotes are merged per symbol into the existing map.
 * - Flash direction is computed by diff vs the previous price.
 * - Flash clears automatically after [FLASH_MS] ms.
 *
 * Lifecycle: call [start] to open the connection; call [stop] to close it.
 * [setSymbols] stores the symbol list and forwards it to the feed if one is running.
 */
class QuotesStore(
    private val scope: CoroutineScope,
    private val settings: SettingsStore,
) {
    /** Latest quote map, keyed by symbol. */
    private val _quotes = MutableStateFlow<Map<String, Quote>>(emptyMap())
    val quotes: StateFlow<Map<String, Quote>> = _quotes

    // ── 紅/綠 flash ──────────────────────────────────────────────────────────
    //
    // Brief (FLASH_MS) flash keyed by symbol, set ONLY on a tick where newPrice != lastPrice
    // and cleared after FLASH_MS. An empty map unless a price actually moved — a frame with
    // unchanged prices sets nothing. 'same' is represented simply by absence from the map.
    private val _flash = MutableStateFlow<Map<String, Direction>>(emptyMap())
    val flash: StateFlow<Map<String, Direction>> = _flash

    /** WS connection lifecycle. Starts "closed"; transitions to "reconnecting" on start(). */
    private val _connState = MutableStateFlow("closed")
    val connState: StateFlow<String> = _connState

    /**
     * Trading-session state delivered by the feed's status frames.
     * Starts "closed" (no frame yet). Updated only when the frame carries a non-null `session`.
     */
    private val _session = MutableStateFlow("closed")
    val session: StateFlow<String> = _session

    private var feed: QuoteFeed? = null
    private var pendingSymbols: List<String> = emptyList()
    private val flashJobs = mutableListOf<Job>()
    // The batch that set each symbol's current flash, so an earlier batch's timer leaves it alone.
    private val flashOwner = mutableMapOf<String, Any>()

    /** Open the WS feed. Idempotent — no-op if already started. */
    fun start(token: String) {
        // A non-null feed means start() already ran. stop() resets it to null, so start() can be
        // called again later.
        if (feed != null) return
        _connState.value = "reconnecting"
        val f = QuoteFeed(
            wsUrlProvider = { settings.wsUrl() },
            token = token,
            scope = scope,
            onQuotes = { incoming ->
                scope.launch { applyQuotes(incoming) }
            },
            onStatus = { frame ->
                scope.launch {
                    // A non-null state updates the connection lifecycle; a non-null session
                    // updates the trading-session state. Absent field → keep the prior value.
                    frame.state?.let { _connState.value = it }
                    frame.session?.let { _session.value = it }
                }
            },
            onConnected = {
                scope.launch { _connState.value = "live" }
            },
            onDisconnected = {
                scope.launch { _connState.value = "reconnecting" }
            },
        )
        // The feed is stored before connect(), so a setSymbols() call made after start() reaches
        // this feed.
        feed = f
        // Apply any symbols set before start() was called
        f.setSymbols(pendingSymbols)
        f.connect()
    }

    /** Close the WS connection and cancel all pending flash timers. */
    fun stop() {
        feed?.close()
        feed = null
        // The timers are cancelled before the map is reset, so none of them touches _flash after
        // stop().
        flashJobs.toList().forEach { it.cancel() }
        flashJobs.clear()
        flashOwner.clear()
        _flash.value = emptyMap()
        _connState.value = "closed"
    }

    /**
     * Update the symbol list. It is remembered for the next [start] and passed to the running feed, if any.
     */
    fun setSymbols(symbols: List<String>) {
        // The list is stored even with no feed running, so the next start() applies it.
        pendingSymbols = symbols
        feed?.setSymbols(symbols)
    }

    /**
     * applyQuotes — merges a batch of quotes into the current map.
     *
     * 1. Compute direction by diff vs the previous price in the map.
     * 2. Put each incoming quote into the map under its symbol.
     * 3. For symbols whose price moved: set flash; clear after FLASH_MS.
     * 4. Set connState to "live".
     */
    private fun applyQuotes(incoming: List<Quote>) {
        // This is a working copy, and the whole batch is applied in order. If the same symbol
        // appears twice, the second quote is compared against the first and its direction wins in
        // moved.
        val prev = _quotes.value.toMutableMap()
        val moved = mutableMapOf<String, Direction>()
        for (q in incoming) {
            // Flash only where newPrice != lastPrice. No previous quote → no flash.
            val prevQ = prev[q.symbol]
            if (prevQ != null && prevQ.price != q.price) {
                // Equal prices were excluded above, so a price that isn't higher must be lower.
                moved[q.symbol] = if (q.price > prevQ.price) Direction.UP else Direction.DOWN
            }
            prev[q.symbol] = q  // replace in the working map
        }

        // The whole batch is published in one assignment, so collectors see one update per batch
        // rather than one per quote.
        _quotes.value = prev
        _connState.value = "live"

        // Only keys that actually moved; merged with anything not yet expired.
        if (moved.isNotEmpty()) {
            // For a symbol that is still flashing from an earlier batch, the new direction
            // replaces the old one.
            _flash.value = _flash.value + moved
            // The keys are copied so that this timer removes only the symbols from this batch,
            // leaving flashes set by other batches alone, including a later batch's on the same
            // symbol.
            val keys = moved.keys.toList()
            val batch = Any()
            keys.forEach { flashOwner[it] = batch }
            val job = scope.launch {
                delay(FLASH_MS)
                val own = keys.filter { flashOwner[it] === batch }
                own.forEach { flashOwner.remove(it) }
                _flash.value = _flash.value - own.toSet()
            }
            flashJobs.add(job)
            // This also runs on cancellation, so flashJobs only ever holds pending timers.
            job.invokeOnCompletion { flashJobs.remove(job) }
        }
    }

    private companion object {
        /** Flash duration in ms. */
        const val FLASH_MS = 320L
    }
}
