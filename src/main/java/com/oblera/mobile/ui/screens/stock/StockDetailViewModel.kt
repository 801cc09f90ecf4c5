/*
 * Holds the state of one symbol's detail screen: the quote, K bars, price alerts and watchers,
 * each exposed as a read-only StateFlow backed by a private MutableStateFlow. load runs on
 * construction and fetches these four in sequence inside one coroutine. deleteAlert, moveAlert and
 * quickCreateAlert call the API and then refetch the alert list through reloadAlerts. toggleAlert
 * instead edits the local list first and does not refetch. Toasts report each alert outcome.
 */
package com.oblera.mobile.ui.screens.stock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.data.model.KBar
import com.oblera.mobile.data.model.Stock
import com.oblera.mobile.data.model.User
import com.oblera.mobile.util.fmt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 個股詳細頁的 ViewModel。
 */
class StockDetailViewModel(
    private val container: AppContainer,
    private val symbol: String,
) : ViewModel() {

    private val _stock = MutableStateFlow<Stock?>(null)
    val stock: StateFlow<Stock?> = _stock

    private val _kbars = MutableStateFlow<List<KBar>>(emptyList())
    val kbars: StateFlow<List<KBar>> = _kbars

    private val _alerts = MutableStateFlow<List<Alert>>(emptyList())
    val alerts: StateFlow<List<Alert>> = _alerts

    private val _watchers = MutableStateFlow<List<User>>(emptyList())
    val watchers: StateFlow<List<User>> = _watchers

    /**
     * Starts true so the screen shows loading before the first load coroutine runs.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading

    init { load() }

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            try {
                // The calls run one after another; if one throws, the later ones are skipped and
                // earlier flows keep their new values, so a refresh can be partial.
                _stock.value = container.api.stock(symbol)
                _kbars.value = container.api.kbars(symbol)
                _alerts.value = container.api.alertsForSymbol(symbol)
                _watchers.value = container.api.watchers(symbol)
            } catch (e: Exception) {
                // 載入失敗時保留目前資料
            } finally {
                // Cleared on both success and failure.
                _loading.value = false
            }
        }
    }

    /**
     * Set while a quick create request is in flight so a repeated tap cannot send a second
     * request.
     */
    private val _creatingQuickAlert = MutableStateFlow(false)
    val creatingQuickAlert: StateFlow<Boolean> = _creatingQuickAlert

    fun reloadAlerts() {
        viewModelScope.launch {
            // runCatching drops any failure, so the list keeps its previous value.
            runCatching { _alerts.value = container.api.alertsForSymbol(symbol) }
        }
    }

    fun toggleAlert(id: String, enabled: Boolean) {
        // 先在本地更新狀態，再送出請求；失敗時忽略
        _alerts.value = _alerts.value.map {
            // true maps to "active" and false to "paused"; alerts with other ids pass through
            // unchanged.
            if (it.id == id) it.copy(status = if (enabled) "active" else "paused") else it
        }
        viewModelScope.launch {
            runCatching { container.api.setAlertStatus(id, if (enabled) "active" else "paused") }
        }
    }

    fun deleteAlert(id: String) {
        viewModelScope.launch {
            try {
                container.api.deleteAlert(id)
                container.toast.show("價到通知已刪除")
            } catch (e: Exception) {
                container.toast.show(e.message ?: "刪除失敗")
            }
            // Runs after success and failure alike, so the list is resynced with the server either
            // way.
            reloadAlerts()
        }
    }

    fun moveAlert(id: String, target: Double) {
        // An id not in the cached list returns without a request; the body rebuilds every field
        // from the cached alert, and only target changes.
        val a = _alerts.value.find { it.id == id } ?: return
        viewModelScope.launch {
            try {
                container.api.updateAlert(id, buildJsonObject {
                    put("symbol", a.symbol)
                    put("condition", a.condition)
                    put("target", target)
                    // Null optional fields are left out of the body.
                    a.pct?.let { put("pct", it) }
                    a.pctDir?.let { put("pct_dir", it) }
                    a.rangeHigh?.let { put("range_high", it) }
                    a.rangeLow?.let { put("range_low", it) }
                    a.volumeMult?.let { put("volume_mult", it) }
                    put("repeat", a.repeat)
                    a.cooldownSec?.let { put("cooldown_sec", it) }
                    val expiresAt = a.expiresAt
                    // Unlike the other optional fields, a missing expiry is sent as an explicit
                    // JSON null instead of being omitted.
                    if (expiresAt != null) put("expires_at", expiresAt) else put("expires_at", JsonNull)
                    a.note?.let { put("note", it) }
                    put("publish_to_feed", a.publishToFeed)
                    put("channels", buildJsonObject {
                        put("push", a.channels.push)
                        put("in_app", a.channels.inApp)
                    })
                })
                // Any condition other than "price_gte" is labeled 跌破, e.g. "price_lte" with target
                // 100.0 shows 已調整為 跌破 followed by fmt(100.0).
                val dirName = if (a.condition == "price_gte") "突破" else "跌破"
                container.toast.show("已調整為 $dirName ${fmt(target)}")
            } catch (e: Exception) {
                container.toast.show(e.message ?: "調整失敗")
            }
            reloadAlerts()
        }
    }

    fun quickCreateAlert(target: Double, condition: String, onSuccess: () -> Unit) {
        if (_creatingQuickAlert.value) return
        _creatingQuickAlert.value = true
        viewModelScope.launch {
            try {
                val body = buildJsonObject {
                    put("symbol", symbol)
                    put("condition", condition)
                    put("target", target)
                    // Quick alerts fire once, publish to the feed and use both push and in-app
                    // channels.
                    put("repeat", "once")
                    put("publish_to_feed", true)
                    put("channels", buildJsonObject {
                        put("push", true)
                        put("in_app", true)
                    })
                }
                container.api.createAlert(body)
                val dir = if (condition == "price_gte") "突破" else "跌破"
                container.toast.show("已建立 $dir ${fmt(target)}")
                reloadAlerts()
                // Called only after createAlert returns; reloadAlerts starts its own coroutine, so
                // this does not wait for the refreshed list.
                onSuccess()
            } catch (e: Exception) {
                container.toast.show(e.message ?: "建立價到通知失敗")
            } finally {
                // Reset in finally so a failed create does not leave further quick creates
                // blocked.
                _creatingQuickAlert.value = false
            }
        }
    }
}
