package com.oblera.mobile.data.store

import com.oblera.mobile.data.api.ApiClient
import com.oblera.mobile.data.model.Notification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The notifications list (optionally one kind) and the unread count. */
class NotifStore(private val api: ApiClient) {
    private val _items = MutableStateFlow<List<Notification>>(emptyList())
    val items: StateFlow<List<Notification>> = _items

    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    /** Loads the list, only [kind] when given, and the unread count; failures keep the old values. */
    suspend fun refresh(kind: String? = null) {
        _loading.value = true
        try {
            // Both are fetched before either is shown, so the list never shows beside an old count.
            val list = api.notifications(kind)
            val count = api.unreadCount()
            _items.value = list
            _unread.value = count
        } catch (_: Exception) {
        } finally {
            _loading.value = false
        }
    }

    suspend fun markRead(id: String) {
        val n = _items.value.firstOrNull { it.id == id }
        api.markRead(id)
        _items.value = _items.value.map { if (it.id == id) it.copy(read = true) else it }
        if (n != null && !n.read) _unread.value = (_unread.value - 1).coerceAtLeast(0)
    }

    suspend fun markAllRead() {
        api.markAllRead()
        _items.value = _items.value.map { it.copy(read = true) }
        _unread.value = 0
    }
}
