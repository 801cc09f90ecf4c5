package com.oblera.mobile.data.store

import com.oblera.mobile.data.api.ApiClient
import com.oblera.mobile.data.model.Group
import com.oblera.mobile.data.model.WatchItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Watchlist + groups. Quotes are delivered separately by QuotesStore, which
 * is told about the watched symbols after each refresh.
 */
class WatchStore(private val api: ApiClient, private val quotesStore: QuotesStore) {
    private val _items = MutableStateFlow<List<WatchItem>>(emptyList())
    val items: StateFlow<List<WatchItem>> = _items

    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    val groups: StateFlow<List<Group>> = _groups

    private val _activeGroup = MutableStateFlow("all")
    val activeGroup: StateFlow<String> = _activeGroup

    private val _sort = MutableStateFlow("custom")
    val sort: StateFlow<String> = _sort

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _loadedOnce = MutableStateFlow(false)
    val loadedOnce: StateFlow<Boolean> = _loadedOnce

    fun setGroup(id: String) { _activeGroup.value = id }
    fun setSort(key: String) { _sort.value = key }

    /** Fetches the watchlist and hands its symbols to QuotesStore; failures are swallowed. */
    suspend fun refresh() {
        _loading.value = true
        try {
            val list = api.watchlist()
            _items.value = list
            quotesStore.setSymbols(list.map { it.symbol })
        } catch (e: Exception) {
            // keep prior state
        } finally {
            _loading.value = false
            // Set even when the fetch fails, so it marks a finished attempt, not a loaded list.
            _loadedOnce.value = true
        }
    }

    suspend fun refreshGroups() {
        try { _groups.value = api.groups() } catch (_: Exception) {}
    }

    /** Reorder with optimistic update + server persist. */
    suspend fun reorder(symbols: List<String>) {
        val bySymbol = _items.value.associateBy { it.symbol }
        val ordered = symbols.mapNotNull { bySymbol[it] }
        // Unlisted items follow in their prior order and unknown symbols are dropped: items A,B,C
        // with symbols [C,X] give C,A,B.
        val rest = _items.value.filter { it.symbol !in symbols }
        _items.value = ordered + rest
        try {
            api.reorderWatch(symbols)
        } catch (e: Exception) {
            // revert on failure
            refresh()
            throw e
        }
    }

    suspend fun addSymbol(symbol: String) {
        // A failed add throws before refresh, leaving local state untouched.
        api.addWatch(symbol)
        refresh()
    }

    suspend fun removeSymbol(symbol: String) {
        api.removeWatch(symbol)
        refresh()
    }

    /** Ticks [symbol] into or out of group [groupId], then reloads the list and the groups' counts. */
    suspend fun setGroupMembership(groupId: String, symbol: String, checked: Boolean) {
        if (checked) api.addGroupItem(groupId, symbol) else api.removeGroupItem(groupId, symbol)
        refresh()
        refreshGroups()
    }
}
