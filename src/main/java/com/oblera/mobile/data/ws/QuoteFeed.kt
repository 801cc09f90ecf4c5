/*
 * Keeps one quote WebSocket open and reopens it after it drops. connect() builds the address from
 * the provider plus the token and attaches the shared listener. onOpen resets the retry counter
 * and resends the stored symbol list, and each incoming frame is decoded into quotes or a status
 * for the callbacks. Every close or failure goes through scheduleReconnect, which launches a
 * delayed connect() in the given scope. close() sets the one-way closed flag, so later callbacks
 * and pending jobs stop.
 */
package com.oblera.mobile.data.ws

import com.oblera.mobile.data.model.FeedStatusData
import com.oblera.mobile.data.model.Quote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit

/**
 * Connects with ?token=, subscribes symbols,
 * handles quotes/status messages, auto-reconnects with 1s..10s retry.
 */
class QuoteFeed(
    private val wsUrlProvider: () -> String?,
    private val token: String,
    private val scope: CoroutineScope,
    private val onQuotes: (List<Quote>) -> Unit,
    private val onStatus: (FeedStatusData) -> Unit,
    private val onConnected: () -> Unit = {},
    private val onDisconnected: () -> Unit = {},
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    @Volatile private var ws: WebSocket? = null
    // Counts reconnect attempts since the last successful open, and sets the backoff length.
    @Volatile private var retry = 0
    private var reconnectJob: Job? = null
    // Kept so that each new connection resubscribes in onOpen, not only the one that was open when
    // setSymbols ran.
    @Volatile private var symbols: List<String> = emptyList()
    // Nothing sets this back to false, so a closed feed cannot be reconnected.
    @Volatile private var closed = false

    fun connect() {
        if (closed) return
        // Without an address, or with one the builder can't read (e.g. typed without its scheme),
        // this waits for the next retry instead of throwing.
        val url = "${wsUrlProvider() ?: return scheduleReconnect()}?token=$token"
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            return scheduleReconnect()
        }
        ws = client.newWebSocket(request, listener)
    }

    fun setSymbols(next: List<String>) {
        // Stored before sending, so a socket that opens later still receives the list. Unlike
        // onOpen, this sends even an empty list.
        symbols = next
        ws?.let { sendSubscribe(it, next) }
    }

    fun close() {
        // Set first, so the onClosed callback triggered by the close below returns early in
        // scheduleReconnect.
        closed = true
        reconnectJob?.cancel()
        ws?.close(1000, null)
        ws = null
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A later outage starts the backoff again at one second.
            retry = 0
            onConnected()
            if (symbols.isNotEmpty()) sendSubscribe(webSocket, symbols)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = handleMessage(text)

        // A clean close and a failure both lead to a reconnect and an onDisconnected call.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = scheduleReconnect()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = scheduleReconnect()
    }

    private fun sendSubscribe(socket: WebSocket, list: List<String>) {
        val msg = buildJsonObject {
            put("type", "subscribe")
            putJsonArray("symbols") { list.forEach { add(it) } }
        }
        socket.send(msg.toString())
    }

    private fun handleMessage(text: String) {
        try {
            val root = json.parseToJsonElement(text).jsonObject
            // Frames without a type or data field are dropped.
            val type = root["type"]?.jsonPrimitive?.content ?: return
            val data = root["data"] ?: return
            when (type) {
                "quotes" -> {
                    // The data field may be an array or a single object. The single form is
                    // wrapped, so onQuotes always gets a list.
                    val list = if (data is JsonArray) {
                        json.decodeFromJsonElement(ListSerializer(Quote.serializer()), data)
                    } else {
                        listOf(json.decodeFromJsonElement(Quote.serializer(), data))
                    }
                    onQuotes(list)
                }
                "status" -> onStatus(json.decodeFromJsonElement(FeedStatusData.serializer(), data))
            }
        } catch (e: Exception) {
            // ignore malformed frames
        }
    }

    private fun scheduleReconnect() {
        if (closed) return
        onDisconnected()
        retry += 1
        // retry 1 gives 1000 ms, retry 3 gives 3000 ms, and retry 10 or more stays at 10000 ms.
        val delayMs = (1000L * retry).coerceAtMost(10_000L)
        // Cancels any earlier pending attempt, so at most one delayed connect is waiting.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delayMs)
            // Checked again because close() may run during the delay.
            if (!closed) connect()
        }
    }
}
